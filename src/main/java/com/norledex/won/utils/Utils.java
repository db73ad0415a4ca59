package com.norledex.won.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class Utils {
    /**
     * A random UUID as text, 36 characters with hyphens.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    // PNG bytes of the bitmap, as WeChat takes its thumbnails
    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
}
