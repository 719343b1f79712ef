// Stand-in for Glide: Glide.with(context).asBitmap().load(url).into(target) (Glide is served only as
// an AAR).
package com.bumptech.glide;

import android.content.Context;

public final class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
