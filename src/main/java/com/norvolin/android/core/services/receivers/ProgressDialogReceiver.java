/*
 * Turns the result codes a service sends into the life of one progress dialog. START opens an
 * indeterminate dialog with the start text, and UPDATE changes its message. FINISH closes it, and
 * ERROR closes it and shows the error text in a long toast. After each of these states it calls
 * the matching Listener method when a listener is set. Codes other than 0 to 3 fall through the
 * switch and do nothing.
 */
package com.norvolin.android.core.services.receivers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

/**
 * Shows a service's progress in a dialog: 0 start, 1 update, 2 finish, 3 error. The bundle holds
 * the text under the state's name (START, UPDATE, FINISH, ERROR).
 */
public class ProgressDialogReceiver extends ResultReceiver {
    public static final int START = 0;
    public static final int UPDATE = 1;
    public static final int FINISH = 2;
    public static final int ERROR = 3;

    private final Context context;
    private ProgressDialog dialog;
    private Listener listener;

    /**
     * Each method does nothing unless overridden.
     */
    public interface Listener {
        default void onStart() {
        }

        default void onFinish() {
        }

        default void onFailure() {
        }

        default void onSuccess() {
        }

        default void onError() {
        }

        default void onUpdate() {
        }
    }

    public ProgressDialogReceiver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case START:
                // Any dialog still open is closed first, so a second START cannot leave the
                // earlier dialog on screen with nothing left to dismiss it.
                dismiss();
                dialog = ProgressDialog.show(context, null, resultData.getString("START"), true);
                if (listener != null) listener.onStart();
                break;
            case UPDATE:
                // An UPDATE that comes before any START, or after FINISH, only reaches the
                // listener, because there is no dialog to change.
                if (dialog != null) dialog.setMessage(resultData.getString("UPDATE"));
                if (listener != null) listener.onUpdate();
                break;
            case FINISH:
                dismiss();
                if (listener != null) listener.onFinish();
                break;
            case ERROR:
                dismiss();
                Toast.makeText(context, resultData.getString("ERROR"), Toast.LENGTH_LONG).show();
                if (listener != null) listener.onError();
                break;
        }
    }
}
