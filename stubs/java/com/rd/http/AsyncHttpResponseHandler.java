/*
 * Stand-in for the response handler of the vendor's HTTP library (not available here): it keeps the
 * looper its answers would be delivered on; the backend stand-in never answers.
 */
package com.rd.http;

import android.os.Looper;

public class AsyncHttpResponseHandler {
    private final Looper looper;

    public AsyncHttpResponseHandler(Looper looper) {
        this.looper = looper;
    }

    public void onSuccess(String content) {
    }
}
