/*
 * Callback through which MyHandler passes each message on the main thread.
 */
package com.Lansatec.lib.util;

import android.os.Message;

/**
 * Receives the messages that a MyHandler hands on.
 */
public interface MyHandelerInterface {
    void handleMessage(Message message);
}
