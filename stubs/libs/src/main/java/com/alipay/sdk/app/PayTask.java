// Stand-in for Alipay's PayTask: billing, so every payment stays unpaid unless a test sets the next result.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus (e.g. "9000") that the next pay() answers once. */
    public static void forTests(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    public String pay(String orderInfo) {
        String status = nextResultStatus;
        nextResultStatus = null;
        // orderInfo is ignored and no Alipay payment runs; an unset status answers 4000.
        if (status == null) {
            return "resultStatus={4000};memo={支付未完成};result={}";
        }
        return "resultStatus={" + status + "};memo={};result={}";
    }

    public boolean checkAccountIfExist() {
        return false;
    }
}
