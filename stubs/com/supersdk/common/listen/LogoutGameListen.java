/*
 * Stand-in for the channel SDK's callback of the same name (the channel SDK is not here).
 */
package com.supersdk.common.listen;

public interface LogoutGameListen {
    void confirm();

    void cancel();
}
