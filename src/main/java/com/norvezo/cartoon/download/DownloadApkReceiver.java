package com.norvezo.cartoon.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/** Hands what DownloadApkService sends on to the Receiver set here, on the given Handler's thread. */
public class DownloadApkReceiver extends ResultReceiver {
    private Receiver mReceiver;

    /**
     * A null Handler makes results run on the thread that sends them.
     */
    public DownloadApkReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that come before setReceiver, or after setReceiver(null), are dropped, not
        // queued.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
