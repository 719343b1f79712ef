// Stand-in for Glide's RequestManager: asBitmap() only.
package com.bumptech.glide;

import android.graphics.Bitmap;

public final class RequestManager {
    RequestManager() {
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>();
    }
}
