/*
 * Handler bound to the main looper that forwards every message to one receiver, so results posted
 * from other threads are handled on the UI thread.
 */
package com.Lansatec.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A handler on the main looper that hands each message to its receiver, so worker threads can
 * report to the UI.
 */
public class MyHandler extends Handler {

    private final MyHandelerInterface receiver;

    public MyHandler(MyHandelerInterface receiver) {
        super(Looper.getMainLooper());
        this.receiver = receiver;
    }

    @Override
    public void handleMessage(Message message) {
        receiver.handleMessage(message);
    }
}
