/*
 * Stand-in for Umeng social's listener interfaces
 * (com.umeng.socialize.controller.listener.SocializeListeners), which are not served.
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.exception.SocializeException;

/**
 * Holds the three callbacks the social service calls; sign-in, post and sign-out each get onStart
 * and then onComplete.
 */
public class SocializeListeners {
    public interface UMAuthListener {
        void onStart(SHARE_MEDIA platform);
        void onError(SocializeException e, SHARE_MEDIA platform);
        void onComplete(Bundle value, SHARE_MEDIA platform);
        void onCancel(SHARE_MEDIA platform);
    }

    public interface SnsPostListener {
        void onStart();
        void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
    }

    public interface SocializeClientListener {
        void onStart();
        void onComplete(int status, SocializeEntity entity);
    }
}
