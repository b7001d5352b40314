package com.telrator.Images;

/**
 * One saved result: its Uri (a content URI on Q and later, a file path before), display name and date taken.
 */
public class ResultImage {
    private String Uri;
    private String Display_name;
    private String Date_taken;

    public String GetUri() {
        return Uri;
    }

    public void SetUri(String uri) {
        Uri = uri;
    }

    public String GetDisplay_name() {
        return Display_name;
    }

    public void SetDisplay_name(String display_name) {
        Display_name = display_name;
    }

    /**
     * Holds the text that StringFunctions.MillisecondsToDatetime makes, such as "yyyy-MM-dd
     * HH:mm:ss".
     */
    public void SetDate_taken(String date_taken) {
        Date_taken = date_taken;
    }
}
