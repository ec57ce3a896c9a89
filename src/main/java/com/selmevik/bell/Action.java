/*
 * Holds an integer action code and a name as mutable fields, logging each value at debug level
 * when a setter stores it.
 */
package com.selmevik.bell;

import android.util.Log;

public class Action {
    private final String TAG = "Action";
    /**
     * Stays 0, and name stays null, until the matching setter is called.
     */
    private int action;
    private String name;

    public Action() {
        Log.d(TAG, "+++++++++ Initializing " + TAG + "...");
    }

    public void setAction(int pAction) {
        action = pAction;
        Log.d(TAG, "action: " + action);
    }

    public void setName(String pName) {
        name = pName;
        Log.d(TAG, "name: " + name);
    }

    public int getAction() {
        return action;
    }

    public String getName() {
        return name;
    }
}
