/*
 * Base for a channel that MidSdk drives. MidSdk calls setApiHandlers before init, so the handlers
 * exist when the channel reports back. The channel passes results to the handlers it gets from the
 * getters, and registers its lifecycle object with setLifeCycle.
 */
package com.tellelix.common;

import android.content.Context;

import com.tellelix.entity.MidEventParams;
import com.tellelix.entity.result.MidOrderResult;
import com.tellelix.entity.result.MidResult;

/**
 * A channel under MidSdk. The channel answers through the api handlers that MidSdk sets, and
 * names the object that takes the activity lifecycle with setLifeCycle.
 */
public abstract class MidBaseChannelApi {
    public interface ApiHandler {
        void onResult(MidResult result);
    }

    /**
     * Null until the channel calls setLifeCycle; MidSdk.LifeCycle calls methods on it directly.
     */
    private IMidLifeCycle lifeCycle;
    private ApiHandler initApiHandler;
    private ApiHandler loginApiHandler;
    private ApiHandler logoutApiHandler;
    private ApiHandler payApiHandler;

    public abstract void init(Context context);

    public abstract void onLogin();

    /**
     * The order holds the game's order id and the payment parameters. The pay handler answers with
     * a MidResult.
     */
    public abstract void onPay(MidOrderResult payResult);

    public abstract void onEvent(MidEventParams params);

    public abstract void onLogout();

    public abstract void onExit();

    /**
     * Each call replaces all four handlers. A handler read before the first call is null.
     */
    public void setApiHandlers(ApiHandler init, ApiHandler login, ApiHandler logout, ApiHandler pay) {
        initApiHandler = init;
        loginApiHandler = login;
        logoutApiHandler = logout;
        payApiHandler = pay;
    }

    public void setLifeCycle(IMidLifeCycle lifeCycle) {
        this.lifeCycle = lifeCycle;
    }

    public IMidLifeCycle getLifeCycle() {
        return lifeCycle;
    }

    public ApiHandler getInitApiHandler() {
        return initApiHandler;
    }

    public ApiHandler getLoginApiHandler() {
        return loginApiHandler;
    }

    public ApiHandler getLogoutApiHandler() {
        return logoutApiHandler;
    }

    public ApiHandler getPayApiHandler() {
        return payApiHandler;
    }
}
