/*
 * Holds app-wide fixed values: switches for debug logging and test ads, record count limits, and
 * the entry cap for the export date spinner.
 */
package com.talmera.whatsdeleted;

public class Constants {
    public static final String VERSION = "1";
    public static final String SOURCE = "1";

    public static final boolean DEBUG_LOGS = false;
    public static final boolean TEST_ADS = false;

    public static final int MAX_RECORDS = 1000;
    public static final int MAX_RECORDS_SHOWN = 400;
    public static final int MAX_ENTRY_IN_DATE_COMBO = 60;
}
