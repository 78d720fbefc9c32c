package com.rd.recorder;

import android.os.RemoteException;

/**
 * A recorder operation refused in the current state, with the result code reported to the app.
 */
class RecorderStateException extends RemoteException {
    private final int result;

    RecorderStateException(String message) {
        // The result is -1 when none is given.
        this(-1, message);
    }

    RecorderStateException(int result, String message) {
        super(message);
        this.result = result;
    }

    RecorderStateException(int result, String message, Exception cause) {
        this(result, message);
        // initCause may be called only once per exception, and this is its only call.
        initCause(cause);
    }

    int getResult() {
        return result;
    }
}
