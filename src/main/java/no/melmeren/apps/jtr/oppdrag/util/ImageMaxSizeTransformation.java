/*
 * Picasso transformation that shrinks a bitmap to fit inside maxW × maxH while keeping its aspect
 * ratio. Images that already fit are returned unchanged. from() caches one instance per size in a
 * static map. key() gives Picasso a cache key that differs for each size.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.graphics.Bitmap;
import android.util.ArrayMap;

import com.squareup.picasso.Transformation;

import java.util.Map;

/**
 * Picasso transformation that scales images down to fit within a maximum size.
 *
 * One instance is kept per image-size.
 */
public class ImageMaxSizeTransformation implements Transformation {
    private static Map<String, ImageMaxSizeTransformation> instances = new ArrayMap<>();
    private final int maxW;
    private final int maxH;

    public static ImageMaxSizeTransformation from(int maxW, int maxH) {
        final String key = maxW + "x" + maxH;
        if (!instances.containsKey(key)) {
            instances.put(key, new ImageMaxSizeTransformation(maxW, maxH));
        }
        return instances.get(key);
    }

    private ImageMaxSizeTransformation(int maxW, int maxH) {
        this.maxW = maxW;
        this.maxH = maxH;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();

        if (w > maxW || h > maxH) {
            // Using the smaller of the two ratios makes both sides fit. For example, 4000×3000
            // scaled into 1000×1000 gives ratio 0.25 and a result of 1000×750.
            float ratio = Math.min((float) maxW / w, (float) maxH / h);
            w = (int) (w * ratio);
            h = (int) (h * ratio);
            boolean filter = true;
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(source, Math.min(maxW, w), Math.min(maxH, h), filter);
            // The source is recycled only when a new bitmap came back, because createScaledBitmap
            // can return the same object.
            if (scaleBitmap != source) {
                source.recycle();
                source = scaleBitmap;
            }
        }
        return source;
    }

    @Override
    public String key() {
        return "imageMaxSizeTransformation(" + maxW + "x" + maxH + ")";
    }
}
