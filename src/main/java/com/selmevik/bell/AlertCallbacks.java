package com.selmevik.bell;

import java.util.List;

/**
 * Provides the native interface for alert callbacks.
 */
public class AlertCallbacks {

    /**
     * These are implemented in native code. Calling them before their native library is loaded
     * throws UnsatisfiedLinkError.
     */
    public static native void buttonClicked(int pViewTabID, int pButtonIndex);

    public static native void valueSelected(int pViewTabID, Object pValue);

    public static native void textfieldTexts(int pViewTabID, List<String> pTexts);
}
