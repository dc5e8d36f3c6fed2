/*
 * Stand-in for the EARS SDK's component numbers (com.nortaren.ears.common.ComponentIds), which
 * licences register one by one. Loading it loads libears-common-jni, so that License's natives
 * are bound whichever of License's callers runs first.
 */
package com.nortaren.ears.common;

public class ComponentIds {
    static {
        System.loadLibrary("ears-common-jni");
    }

    public static int getExtractorId() {
        return 1;
    }

    public static int getRefdbId() {
        return 2;
    }

    public static int getPredatorId() {
        return 3;
    }
}
