/*
 * Stand-in for Umeng push's unregistration callback (com.umeng.message.IUmengUnregisterCallback),
 * which is not served: PushAgent.disable hands it the token it dropped.
 */
package com.umeng.message;

public interface IUmengUnregisterCallback {
    void onUnregistered(String registrationId);
}
