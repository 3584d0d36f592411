package no.melmeren.apps.jtr.oppdrag.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    public static final int THUMBNAIL_SIZE_PX = 96;
    public static final int JPEG_QUALITY = 85;

    private BitmapUtil() {
    }

    public static void writeBitmapThumbnailToFile(Bitmap bitmap, File destination) throws IOException {
        // No bitmap, as from a file that could not be decoded, fails before the destination is
        // opened, so no empty file is left behind.
        if (bitmap == null) {
            throw new IOException("No bitmap for thumbnail " + destination);
        }
        try (
                FileOutputStream out = new FileOutputStream(destination)
        ) {
            // Scales so the longer side becomes 96 px: 4000×3000 gives 96×72. Smaller images are
            // enlarged.
            double scale = (double) THUMBNAIL_SIZE_PX / (double) Math.max(bitmap.getWidth(), bitmap.getHeight());

            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) Math.ceil(bitmap.getWidth() * scale),
                    (int) Math.ceil(bitmap.getHeight() * scale),
                    true);
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            // The source may come back unchanged when no resize is needed. Only a new copy is
            // recycled; the caller's bitmap is left alone.
            if (thumbnailBitmap != bitmap) {
                thumbnailBitmap.recycle();
            }
        }
    }

    public static void writeFileThumbnailToFile(File original, File destination) throws IOException {
        // Already bounded to 96 px and oriented by EXIF.
        Bitmap bitmap = getBitmapFromFile(original, THUMBNAIL_SIZE_PX);
        // A null, missing or undecodable original gives no bitmap; that fails before the
        // destination is opened, so no empty file is left behind.
        if (bitmap == null) {
            throw new IOException("Cannot read image " + original);
        }
        try (
                FileOutputStream out = new FileOutputStream(destination)
        ) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        }
    }

    /**
     * Get a Bitmap from an image file, rotated according to its EXIF orientation.
     * If maxProportion is above zero, the Bitmap is scaled down so that neither
     * side exceeds maxProportion.
     */
    public static Bitmap getBitmapFromFile(File f, int maxProportion) {
        Bitmap mBitmap = null;
        // A null or missing file yields null, and so does one that cannot be decoded.
        if (f != null && f.exists()) {
            mBitmap = BitmapFactory.decodeFile(f.toString());
            if (mBitmap == null) {
                return null;
            }

            if (maxProportion > 0) {
                float s = (float) maxProportion;
                // Capped at 1.0, so images are only shrunk. With a limit of 96, 4000×3000 becomes
                // 96×72, truncated toward zero.
                float scale = Math.min(1.0f, Math.min(s / mBitmap.getWidth(), s / mBitmap.getHeight()));

                Bitmap smallBitmap = Bitmap.createScaledBitmap(mBitmap,
                        (int) (mBitmap.getWidth() * scale),
                        (int) (mBitmap.getHeight() * scale),
                        true);
                if (smallBitmap != mBitmap) {
                    mBitmap.recycle();
                    mBitmap = smallBitmap;
                }
            }

            // Orientation is applied after scaling, so the rotation works on the smaller bitmap.
            try {
                ExifInterface ei = new ExifInterface(f.toString());
                int orientationType = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);


                Matrix m = new Matrix();
                switch (orientationType) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        m.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        m.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // -90 is the same as a 270° clockwise turn.
                        m.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        m.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        // A vertical flip is a 180° turn followed by a horizontal mirror.
                        m.setRotate(180);
                        m.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        m.setRotate(90);
                        m.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        m.setRotate(-90);
                        m.postScale(-1, 1);
                        break;
                    // A normal, undefined or unknown orientation returns the bitmap as decoded.
                    default:
                        // Unchanged
                        return mBitmap;
                }
                Bitmap rotatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
                // If a new bitmap was created
                if (rotatedBitmap != mBitmap) {
                    mBitmap.recycle();
                    mBitmap = rotatedBitmap;
                }
            } catch (IOException e) {
                // Do nothing, just return the bitmap
            }
        }

        return mBitmap;
    }

}
