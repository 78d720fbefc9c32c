/*
 * Stand-in for DeviceSupportUtils of the vendor's utility library (not available here): matching a
 * device against a {maker, model} table entry, and the key-frame support of the encoder.
 */
package com.rd.lib.utils;

public class DeviceSupportUtils {

    /**
     * True when the maker equals entry[0] and the model contains entry[1]; a null entry matches nothing.
     */
    public static boolean isExists(String[] entry, String manufacturer, String model) {
        return null != entry && entry.length >= 2 && entry[0].equals(manufacturer) && model.contains(entry[1]);
    }

    /**
     * No device list ships with this stand-in, so every encoder is taken to accept an all-key-frame
     * stream.
     */
    public static boolean checkSupportAllKeyFrame() {
        return true;
    }
}
