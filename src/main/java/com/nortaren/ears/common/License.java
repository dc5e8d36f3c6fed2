/*
 * Provides a Java facade over native licensing functions for the library. Each public operation
 * forwards its arguments to a private native method and returns that method's error code or
 * response string unchanged. getLicenseString reads a whole stream into one string, which callers
 * can then pass to register or replace. register passes the application context rather than the
 * caller's context. ComponentInfo pairs a component id with its registration code for the
 * list-based registration and replace calls.
 */
package com.nortaren.ears.common;

import android.content.Context;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * This class serves to control licensing status of the EARS library.
 * The library requires a valid activated license in order to perform operations.
 */
public class License {

    private static final String version = "1.3.1";

    public static String getLicenseString(InputStream inputStream){
        String inputStreamString = "";
        Scanner scanner = null;
        try {
            // The "\\A" delimiter matches only at the start of input, so a single next() returns
            // everything that remains in the stream as one token.
            scanner = new Scanner(inputStream).useDelimiter("\\A");
            // An empty stream has no token, so hasNext() is false and the result stays the empty
            // string instead of next() throwing.
            inputStreamString = scanner.hasNext() ? scanner.next() : "";
        } finally {
            if (scanner != null) {
                // Closing the Scanner also closes the caller's InputStream, because Scanner closes
                // a Closeable source.
                scanner.close();
            }
        }

        return inputStreamString;
    }

    public static int register(Context context, String licenseString, String deviceId) throws LicenseException {
        Object applicationContext = null;
        // A null context is accepted, and the native Register call then receives null for the
        // application context.
        if(context != null) {
            // Passes the application-wide context rather than the given one, so an Activity
            // context is not handed to native code.
            applicationContext = context.getApplicationContext();
        }
        int errorCode = Register(licenseString, deviceId, applicationContext);
        return errorCode;
    }

    public static void deregister() {
        Deregister();
    }

    public static int registerComponent(int component, String regCode) throws LicenseException {
        int errorCode = RegisterComponent(component, regCode);
        return errorCode;
    }

    public static int registerComponents(List<ComponentInfo> componentInfoList) throws LicenseException {
        int errorCode = RegisterComponents(componentInfoList);
        return errorCode;
    }

    public static int deregisterComponent(int component) throws LicenseException {
        int errorCode = DeregisterComponent(component);
        return errorCode;
    }

    public static int replace(String licenseStringToReplace, String licenseStringToReplaceWith, List<ComponentInfo> componenInfoList) throws LicenseException {
        int errorCode = Replace(licenseStringToReplace, licenseStringToReplaceWith, componenInfoList);
        return errorCode;
    }

    public static String check(String apikey) {
        String licenseCheckResponseString = Check(apikey);
        return licenseCheckResponseString;
    }

    public static int licenseKeyValuePairs(int requestedRights, Map<String, String> outMap) {
        int errorCode = LicenseKeyValuePairs(requestedRights, outMap);
        return errorCode;
    }

    public static class ComponentInfo {

        private final int id;
        private final String regcode;

        public ComponentInfo(int id, String regcode) {
            this.id = id;
            this.regcode = regcode;
        }
    }

    // Native calls
    private static native String VersionJNI();
    private static native int Register(String licenseString, String deviceId, Object applicationContext);
    private static native void Deregister();
    private static native int RegisterComponent(int component, String regCode);
    private static native int RegisterComponents(List<ComponentInfo> componentInfoList);
    private static native int DeregisterComponent(int component);
    private static native int Replace(String licenseStringToReplace, String licenseStringToReplaceWith, List<ComponentInfo> componenInfoList);
    private static native String Check(String apikey);
    private static native int LicenseKeyValuePairs(int requestedRights, Map<String, String> outMap);
}
