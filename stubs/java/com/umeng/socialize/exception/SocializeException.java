/*
 * Stand-in for Umeng social's error type (com.umeng.socialize.exception.SocializeException),
 * which is not served; the sign-in stand-in never fails, so none is made.
 */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
}
