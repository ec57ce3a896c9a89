/*
 * Holds a text field's current value, hint and hidden flag, with plain getters and setters.
 */
package com.selmevik.bell;

public class TextfieldDetails {
    private String currentValue = "";
    private String hint = "";
    private boolean hidden = false;

    public TextfieldDetails(String currentValue, String hint, boolean hidden) {
        this.currentValue = currentValue;
        this.hint = hint;
        this.hidden = hidden;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public String getHint() {
        return hint;
    }

    public boolean getHidden() {
        return hidden;
    }

    /**
     * XOR makes the hash symmetric, so swapping value and hint gives the same result. Setting
     * either string to null makes this throw NullPointerException.
     */
    @Override
    public int hashCode() {
        return this.currentValue.hashCode() ^
                this.hint.hashCode() ^
                Boolean.valueOf(this.hidden).hashCode();
    }
};
