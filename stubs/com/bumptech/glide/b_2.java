// Stand-in for Glide (obfuscated names kept as called): with(context).asBitmap().load(url).into(target).
// Fetches the URL with java.net.URL on a worker thread, decodes it with BitmapFactory and hands the
// bitmap to the target on the main looper.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public final class b_2 {
    private String url;

    /** Glide.with(context). */
    public static b_2 t(Context context) {
        return new b_2();
    }

    /** asBitmap(). */
    public b_2 j() {
        return this;
    }

    /** load(url). */
    public b_2 g0(String url) {
        this.url = url;
        return this;
    }

    /** into(target). */
    public U2.a_2 b0(final U2.a_2 target) {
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
                            target.b(loaded, null);
                        }
                    });
                }
            }
        }, "glide-load").start();
        return target;
    }
}
