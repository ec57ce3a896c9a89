package com.selmevik.bell;

/**
 * Provides the native interface for audio input related callback functions.
 *
 *       These classes are used internally for communication from the native audio input layer
 *       to the Java interface.
 *
 */
public class AudioCallbacks {
    /**
     * The overloads let native code pass audio input as either a byte buffer or a short buffer.
     */
    public static native void dataRead(long pNativeObject, byte[] pByteArray, int pLength);

    public static native void dataRead(long pNativeObject, short[] pShortArray, int pLength);

}
