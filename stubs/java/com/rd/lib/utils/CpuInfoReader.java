/*
 * Stand-in for CpuInfoReader of the vendor's utility library (not available here): reads and keeps
 * /proc/cpuinfo.
 */
package com.rd.lib.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CpuInfoReader {
    private static String cpuInfo;

    public static String readCpuAllInfo() {
        if (null == cpuInfo) {
            try {
                cpuInfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
            } catch (IOException e) {
                cpuInfo = "";
            }
        }
        return cpuInfo;
    }
}
