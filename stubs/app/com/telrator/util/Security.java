package com.telrator.util;

/**
 * Stand-in for the app's string decoder. The app hides two strings with it (the release time of the install-date
 * check and the billing key); they are not decoded here. Every input gives "0", so no install date falls in the
 * grace period and the billing check always runs.
 */
public class Security {

    public static String XORdecode(String encoded, String key) {
        return "0";
    }
}
