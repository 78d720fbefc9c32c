/*
 * Stand-in for the vendor's licence client, which checks the app key against the vendor's licence
 * server. That server cannot be reached here, so this stand-in always refuses: no live feature is
 * ever enabled, whatever key, secret, setting or date is given.
 */
package com.rd.auth;

import android.content.Context;

public class RdAuth {

    public static void init(Context context, String appKey, String appSecret) {
    }

    /**
     * @return 0 enabled, 1 expired, anything else not enabled; here always -1
     */
    public static int enableLiveBase() {
        return -1;
    }

    /**
     * @return 0 enabled, 1 expired, anything else not enabled; here always -1
     */
    public static int enableLiveYun() {
        return -1;
    }

    /**
     * Would ask the server for a push address; without a licence nothing is asked.
     */
    public static void getUidRtmp(String params) {
    }
}
