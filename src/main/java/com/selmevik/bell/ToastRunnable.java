/*
 * Shows a long toast on the main thread. Its text is the names of up to four calling methods,
 * taken from a stack trace captured when the toast was posted, followed by the message.
 */
package com.selmevik.bell;

import android.widget.Toast;

final class ToastRunnable implements Runnable
{
    final StackTraceElement[] stackTraceElements;
    final String text;

    ToastRunnable(StackTraceElement[] stackTraceElements, String text)
    {
        this.stackTraceElements = stackTraceElements;
        this.text = text;
    }

    @Override
    public void run()
    {
        String traceElements = "";
        // Outermost caller first; callers past the end of a short trace are left out.
        int[] indColls = new int[] {6,5,4,3};
        for(int i : indColls)
        {
            if (i < stackTraceElements.length)
                traceElements += stackTraceElements[i].getMethodName() + " - ";
        }
        traceElements += text;
        // Reads the service's static context at run time, which may have been replaced since the
        // toast was posted.
        Toast.makeText(MyFirebaseInstanceIdService.sContext, traceElements, Toast.LENGTH_LONG).show();
    }
}
