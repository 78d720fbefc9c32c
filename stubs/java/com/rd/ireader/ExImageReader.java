/*
 * Stand-in for the vendor's image reader library, whose native part cannot be had here: its one-time
 * initialisation has nothing to set up.
 */
package com.rd.ireader;

public class ExImageReader {

    public static void native_init() {
    }
}
