/*
 * Receives results from the Mid layer. MidSdk.init routes the channel's init, login, logout and
 * pay results here, and login results arrive with the token taken from the message.
 */
package com.tellelix.common;

import com.tellelix.entity.result.MidLoginResult;
import com.tellelix.entity.result.MidRealNameResult;
import com.tellelix.entity.result.MidResult;

/**
 * The game's receiver of the Mid layer results.
 */
public interface IMidHandler {
    void onInit(MidResult result);

    void onLogin(MidLoginResult result);

    void onLogout(MidResult result);

    void onPay(MidResult result);

    void onExit(MidResult result);

    void onRealName(MidRealNameResult result);
}
