/*
 * Stand-in for the channel SDK's callback of the same name (the channel SDK is not here).
 */
package com.supersdk.common.listen;

public interface GameInforListen {
    void game_info_success(String data);

    void game_info_defeat(String data);

    void defeat(String data);
}
