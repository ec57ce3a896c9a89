package com.selmevik.bell;

/**
 * Defines values to be used by all other classes.
 */
public class Common {

    /**
     * The configuration file used internally.
     */
    public final static int kSettingsFileCustom = R.xml.mx_bell_settings_custom1;
    /**
     * The configuration file used internally.
     */
    public final static int kSettingsFileCustom2 = R.xml.mx_bell_settings_custom2;

    /**
     * Bit mask for import settings from app specific folder.
     */
    public final static int sMxBellSettingsInAppImport = 1;

    /**
     * Bit mask for writing settings to the downloads folder.
     */
    public final static int sMxBellSettingsWriteToDownloads = (1 << 1);

    /**
     * This xml file may contain some other elements to boot the library customized.
     */
    public final static int kSettingsFileXML = R.xml.mx_bell_settings;

    /**
     * The configuration file used internally.
     */
    public final static int kSettingsFile = R.xml.mx_bell_settings_custom2;
}
