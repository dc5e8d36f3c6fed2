/*
 * Stand-in for Umeng push's registration callback (com.umeng.message.IUmengRegisterCallback),
 * which is not served: PushAgent.enable hands it the device token.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
