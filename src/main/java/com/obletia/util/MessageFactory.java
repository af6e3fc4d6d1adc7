/*
 * Creates Messages from the platform pool. copy duplicates every public field and the data Bundle,
 * so the source and the copy can be queued separately.
 */
package com.obletia.util;

import android.os.Bundle;
import android.os.Message;

public final class MessageFactory {
    private MessageFactory() {
    }

    public static Message create(int what) {
        // Takes a Message from the global pool rather than allocating one.
        Message message = Message.obtain();
        message.what = what;
        return message;
    }

    /**
     * A new message with the same what, args, obj, replyTo and its own copy of the data, so the
     * original can be sent or recycled independently.
     */
    public static Message copy(Message source) {
        Message message = create(source.what);
        message.arg1 = source.arg1;
        message.arg2 = source.arg2;
        // obj and replyTo are shared references; only the Bundle is new.
        message.obj = source.obj;
        message.replyTo = source.replyTo;
        // The Bundle copy is shallow, so mutable values inside it stay shared.
        message.setData(new Bundle(source.getData()));
        return message;
    }
}
