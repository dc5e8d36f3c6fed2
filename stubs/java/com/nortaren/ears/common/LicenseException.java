/*
 * Stand-in for the EARS SDK's licence error (com.nortaren.ears.common.LicenseException), thrown
 * when the SDK refuses an operation for want of a licence.
 */
package com.nortaren.ears.common;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
