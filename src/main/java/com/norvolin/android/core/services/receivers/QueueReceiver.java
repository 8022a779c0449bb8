/*
 * Forwards each result a service sends to the Receiver set on it. Results that arrive while no
 * receiver is set are dropped, not kept for later.
 */
package com.norvolin.android.core.services.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands a service's results on to its Receiver.
 */
public class QueueReceiver extends ResultReceiver {
    private Receiver receiver;

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public QueueReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
