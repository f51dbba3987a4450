package com.supersdk.presenter;

import com.supersdk.common.bean.SupersdkPay;
import com.supersdk.common.listen.PayListen;

/** A channel helper whose billing answers paid: for the test of a paid order only. */
public class PaidSuperHelper extends SuperHelper {
    @Override
    public void pay(SupersdkPay pay, PayListen listen) {
        listen.pay_success("{\"msg\":\"paid\"}");
    }

    public static void install() {
        api = new PaidSuperHelper();
    }

    public static void uninstall() {
        api = new SuperHelper();
    }
}
