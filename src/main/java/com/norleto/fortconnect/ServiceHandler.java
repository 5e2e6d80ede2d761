/*
 * Handler that runs posted work on the thread of the Looper it is given.
 */
package com.norleto.fortconnect;

import android.os.Handler;
import android.os.Looper;

public class ServiceHandler extends Handler {

    public ServiceHandler(Looper looper) {
        super(looper);
    }
}
