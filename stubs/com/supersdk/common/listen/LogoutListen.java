/*
 * Stand-in for the channel SDK's callback of the same name (the channel SDK is not here).
 */
package com.supersdk.common.listen;

public interface LogoutListen {
    void logout_success(String data);

    void logout_defeat(String data);

    void defeat(String data);
}
