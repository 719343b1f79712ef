// Stand-in for Glide's RequestBuilder: load(url).into(target). Fetches the URL with java.net.URL on
// a worker thread, decodes it with BitmapFactory and hands the bitmap to the target on the main
// looper.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.target.CustomTarget;

import java.io.InputStream;
import java.net.URL;

public final class RequestBuilder<TranscodeType> {
    private String url;

    RequestBuilder() {
    }

    public RequestBuilder<TranscodeType> load(String url) {
        this.url = url;
        return this;
    }

    /** Only bitmap requests (RequestManager.asBitmap) are made, so the decoded bitmap is the resource. */
    @SuppressWarnings("unchecked")
    public <Y extends CustomTarget<TranscodeType>> Y into(final Y target) {
        final String source = url;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(source).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                }
                if (bitmap != null) {
                    final Bitmap loaded = bitmap;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            target.onResourceReady((TranscodeType) loaded, null);
                        }
                    });
                }
            }
        }, "glide-load").start();
        return target;
    }
}
