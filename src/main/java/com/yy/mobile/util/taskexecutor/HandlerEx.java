/*
 * Binds a Handler to the given looper; the name argument is neither stored nor passed to Handler.
 */
package com.yy.mobile.util.taskexecutor;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the given looper. The name only tells its callers' handlers apart in the code.
 */
public class HandlerEx extends Handler {

    public HandlerEx(String name, Looper looper) {
        super(looper);
    }
}
