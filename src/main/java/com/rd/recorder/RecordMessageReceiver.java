/*
 * Base receiver for recorder status broadcasts. It ignores intents without the RECORDER_MESSAGE
 * action, reads the message type, result and result-info extras, and dispatches to abstract
 * callbacks that a subclass implements. The static factories build intents with the same action
 * and extra keys, so senders and this receiver share one set of constants. For prepare, stop and
 * error types, the recorder-type extra (1 live, 2 file) picks the live or file callback.
 * Exceptions thrown during dispatch are logged and not rethrown.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rd.recorder.LogHelper.LogWriter;

@SuppressWarnings("unused")
abstract class RecordMessageReceiver extends BroadcastReceiver {
    private static final String TAG = RecordMessageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent, or one with any other action, is dropped before any extra is read.
            if (intent == null || !RECORDER_MESSAGE.equals(intent.getAction())) {
                return;
            }

            // A missing message type reads as 0, which matches no case and reaches the default
            // log. A missing result reads as -1, and a missing result info reads as null.
            int messageType = intent.getIntExtra(RECORDER_INTENT_EXTRA_MESSAGE_TYPE, 0);
            int result = intent.getIntExtra(RECORDER_INTENT_EXTRA_RESULT, -1);
            String resultInfo = intent.getStringExtra(RECORDER_INTENT_EXTRA_RESULT_INFO);
            switch (messageType) {
                // Type 1 and type 2 (START) are both delivered as a start.
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_HARD_FORCEDOWNT:
                    onPrepared(context);
                    break;

                // Progress messages are accepted but do nothing, so they do not reach the
                // unknown-type log.
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_PROGRESS:
                    break;

                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_PREPARE:
                    // A recorder type other than 1 or 2, including a missing extra read as 0,
                    // matches neither branch and fires no callback.
                    int recordType = intent.getIntExtra(RECORDER_INTENT_EXTRA_RECORDER_TYPE, 0);
                    if (recordType == RECORDER_TYPE_RECORD) {
                        onFileRecordPrepared(context, result, resultInfo);
                    } else if (recordType == RECORDER_TYPE_LIVE) {
                        onLiveRecordFailed(context, result, resultInfo);
                    }
                    break;

                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_START:
                    // createStartIntent produces this type and sets no result, so it is not taken
                    // for a failed live begin.
                    onPrepared(context);
                    break;

                // createStopIntent never produces this type. It writes type 7, which the ERROR
                // case below handles.
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_STOP:
                    int type2 = intent.getIntExtra(RECORDER_INTENT_EXTRA_RECORDER_TYPE, 0);
                    if (type2 == RECORDER_TYPE_RECORD) {
                        onFileRecordStop(context, result, resultInfo);
                    } else if (type2 == RECORDER_TYPE_LIVE) {
                        onLiveRecordEnd(context, result, resultInfo);
                    }
                    break;

                // Recorder's stop and start paths broadcast this type through createStopIntent,
                // with status 1 or 4 after a clean stop or a mapped error code, so both success
                // and failure arrive here.
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_ERROR:
                    int type = intent.getIntExtra(RECORDER_INTENT_EXTRA_RECORDER_TYPE, 0);
                    if (type == RECORDER_TYPE_RECORD) {
                        onFileRecordEnd(context, result, resultInfo);
                    } else if (type == RECORDER_TYPE_LIVE) {
                        onLiveRecordError(context, result, resultInfo);
                    }
                    break;
                // Types 11 and 9 share one callback. createResultIntent produces type 9 and passes
                // its status and message straight through.
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_FINISH:
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_RESULT:
                    onScreenShot(context, result, resultInfo);
                    break;
                // createBindResultIntent produces this type with result -2.
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_WARNING:
                    onCameraSwitchCompleted(result, resultInfo);
                    break;
                // createStateIntent sets no result or info, so onError receives -1 and null.
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_FAILED:
                    onError(result, resultInfo);
                    break;
                // Types 13 and 14 both reach onStatusChanged. createMessageIntent sends result -23
                // and createFailureIntent sends 2, so the result value is the only way a subclass
                // can tell them apart.
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_HAND_RESULT:
                    onStatusChanged(result, resultInfo);
                    break;
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_PLAER_STATUS:
                    onStatusChanged(result, resultInfo);
                    break;
                case RECORDER_INTENT_EXTRA_MESSAGE_TYPE_RESET:
                    onReset();
                    break;
                default:
                    Log.e(TAG, "Unknown message type：" + messageType);
                    break;
            }
        } catch (Exception e) {
            LogWriter.writeThrowable(e);
            e.printStackTrace();
        }
    }

    public abstract void onCameraSwitchCompleted(int result, String resultInfo);

    public abstract void onError(int result, String resultInfo);

    public abstract void onLiveRecordBegin(Context context, int result, String resultInfo);

    public abstract void onPrepared(Context context);

    public abstract void onLiveRecordEnd(Context context, int result, String resultInfo);

    public abstract void onLiveRecordError(Context context, int result, String resultInfo);

    public abstract void onRecordStatus(Context context, int count, int err);

    public abstract void onFileRecordStop(Context context, int result, String resultInfo);

    public abstract void onFileRecordEnd(Context context, int result, String resultInfo);

    public abstract void onLiveRecordFailed(Context context, int result, String resultInfo);

    public abstract void onFileRecordPrepared(Context context, int result, String resultInfo);

    public abstract void onScreenShot(Context context, int status, String error_message);

    public abstract void onStatusChanged(int result, String resultInfo);

    public abstract void onReset();


    /**
     * Every factory intent carries this action, so it passes the check at the top of onReceive.
     */
    private static final String RECORDER_MESSAGE = "com.rd.recorder.RECORDER_MESSAGE";
    private static final String RECORDER_INTENT_EXTRA_MESSAGE_TYPE = "com.rd.recorder.messageType";
    private static final String RECORDER_INTENT_EXTRA_RECORDER_TYPE = "recordType";
    private static final String RECORDER_INTENT_EXTRA_RESULT = "result";
    private static final String RECORDER_INTENT_EXTRA_RESULT_INFO = "result_info";
    private static final String RECORDER_INTENT_EXTRA_SOURCE_TYPE = "recorderSourceType";
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_START = 2;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_PREPARE = 3;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_ERROR = 7;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_STOP = 6;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_RESULT = 9;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_WARNING = 10;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_FINISH = 11;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_HARD_FORCEDOWNT = 1;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_FAILED = 12;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_RESET = 15;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_PROGRESS = 4;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_HAND_RESULT = 13;
    private static final int RECORDER_INTENT_EXTRA_MESSAGE_TYPE_PLAER_STATUS = 14;
    /**
     * These values match Recorder's recordType field, where 2 is a local file and 1 is live.
     */
    private static final int RECORDER_TYPE_RECORD = 2;
    private static final int RECORDER_TYPE_LIVE = 1;

    /**
     * Sets only the action and the message type. Each factory below adds its own extras on top.
     */
    private static Intent buildIntent(int messageType) {
        Intent intent = new Intent(RECORDER_MESSAGE);
        intent.putExtra(RECORDER_INTENT_EXTRA_MESSAGE_TYPE, messageType);
        return intent;
    }

    /**
     * Carries no result extra, so the START case needs only the context.
     */
    static Intent createStartIntent() {
        return buildIntent(RECORDER_INTENT_EXTRA_MESSAGE_TYPE_START);
    }

    static Intent createStateIntent() {
        return buildIntent(RECORDER_INTENT_EXTRA_MESSAGE_TYPE_FAILED);
    }

    /**
     * A prepare intent's result extra is set separately by the caller; without it, the receiver
     * reads -1.
     */
    static Intent createPrepareIntent(int sourceType, int recorderType) {
        // Message type 3. Recorder.onEncodeResult adds result and result_info to this intent after
        // a failed encode.
        Intent intent = buildIntent(RECORDER_INTENT_EXTRA_MESSAGE_TYPE_PREPARE);
        intent.putExtra(RECORDER_INTENT_EXTRA_SOURCE_TYPE, sourceType);
        intent.putExtra(RECORDER_INTENT_EXTRA_RECORDER_TYPE, recorderType);
        return intent;
    }

    /**
     * Status and message arrive unchanged as the status and error_message arguments of
     * onScreenShot.
     */
    static Intent createResultIntent(int status, String error_message) {
        Intent intent = buildIntent(RECORDER_INTENT_EXTRA_MESSAGE_TYPE_RESULT);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT, status);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT_INFO, error_message);
        return intent;
    }

    /**
     * Built with message type 7. onReceive therefore routes it to onFileRecordEnd for type 2 or
     * onLiveRecordError for type 1, with status and message as result and resultInfo.
     */
    static Intent createStopIntent(int sourceType, int type, int status, String error_message) {
        Intent intent = buildIntent(RECORDER_INTENT_EXTRA_MESSAGE_TYPE_ERROR);
        intent.putExtra(RECORDER_INTENT_EXTRA_SOURCE_TYPE, sourceType);
        intent.putExtra(RECORDER_INTENT_EXTRA_RECORDER_TYPE, type);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT, status);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT_INFO, error_message);
        return intent;
    }

    /**
     * The fixed result -2 is what onCameraSwitchCompleted receives. Only the message varies.
     */
    static Intent createBindResultIntent(String error_message) {
        Intent intent = buildIntent(RECORDER_INTENT_EXTRA_MESSAGE_TYPE_WARNING);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT, -2);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT_INFO, error_message);
        return intent;
    }

    static Intent createMessageIntent(String info) {
        Intent intent = buildIntent(RECORDER_INTENT_EXTRA_MESSAGE_TYPE_HAND_RESULT);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT, -23);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT_INFO, info);
        return intent;
    }

    /**
     * Message type 14 with fixed result 2. It reaches onStatusChanged like createMessageIntent,
     * but with a different result.
     */
    static Intent createFailureIntent(String info) {
        Intent intent = buildIntent(RECORDER_INTENT_EXTRA_MESSAGE_TYPE_PLAER_STATUS);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT, 2);
        intent.putExtra(RECORDER_INTENT_EXTRA_RESULT_INFO, info);
        return intent;
    }
}
