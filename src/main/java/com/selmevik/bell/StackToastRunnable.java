/*
 * Shows a long toast on the main thread, built from the method names of four stack frames captured
 * by the caller, followed by the given text.
 */
package com.selmevik.bell;

import android.widget.Toast;

final class StackToastRunnable implements Runnable {
    final StackTraceElement[] stackTraceElements;
    final String text;

    StackToastRunnable(StackTraceElement[] ste, String text) {
        this.stackTraceElements = ste;
        this.text = text;
    }

    @Override
    public void run() {
        // Frames are read by fixed index in this order, each name followed by " - ".
        int[] request = {6, 5, 4, 3};
        String resString = "";
        for (int i = 0; i < request.length; ++i) {
            resString += (stackTraceElements[request[i]].getMethodName() + " - ");
        }
        resString += text;
        Toast.makeText(MyFirebaseMessagingService.sContext, resString, Toast.LENGTH_LONG).show();
    }
}
