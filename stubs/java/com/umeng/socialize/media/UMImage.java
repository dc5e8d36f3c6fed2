/*
 * Stand-in for Umeng social's image (com.umeng.socialize.media.UMImage), which is not served: it
 * keeps the image's URL for the post.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
