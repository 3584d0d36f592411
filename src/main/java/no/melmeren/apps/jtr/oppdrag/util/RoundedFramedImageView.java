/*
 * Shows an image scaled to fill the view and clipped to rounded corners, with a border drawable
 * drawn on top. Bitmaps, given directly or through a BitmapDrawable or resource, are kept in the
 * bitmap field and painted through a BitmapShader; other drawables fall back to the superclass
 * drawing. init reads the styleable attribute that picks the border and prepares the paint, matrix
 * and 7 dp corner radius. onDraw recomputes the shader matrix from the canvas size on every pass.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import no.melmeren.apps.jtr.oppdrag.R;

public class RoundedFramedImageView extends AppCompatImageView {
    private boolean darkBackground = true;
    private Paint paint;
    private RectF rect;
    private float radius;
    private Bitmap bitmap;
    private Drawable borderDrawable;
    private Matrix shaderMatrix;
    BitmapShader bitmapShader;

    public RoundedFramedImageView(Context context) {
        super(context);
        init(null);
    }

    public RoundedFramedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RoundedFramedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.RoundedFramedImageView, 0, 0);
        try {
            // A missing attribute defaults to 1, meaning a dark background; any other value means
            // a light one.
            darkBackground = attributes.getInteger(R.styleable.RoundedFramedImageView_roundedFrameBackground, 1) == 1;
        } finally {
            attributes.recycle();
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        // An image source in the layout is set by the superclass constructor before this runs,
        // so its shader is taken over here.
        paint.setShader(bitmapShader);
        rect = new RectF();
        // A dark background gets the light border and a light background the dark one.
        borderDrawable = getResources().getDrawable(
                darkBackground
                        ? R.drawable.bg_rounded_border_light
                        : R.drawable.bg_rounded_border_dark);
        shaderMatrix = new Matrix();
        radius = 7 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // paint is still null when the superclass constructor sets an image from layout
        // attributes, because init has not run yet; init attaches the shader then.
        if (paint != null) {
            paint.setShader(bitmapShader);
        }
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        // Routed through setImageDrawable so bitmap resources take the rounded shader path.
        setImageDrawable(getResources().getDrawable(resId));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            setImageBitmap(((BitmapDrawable)drawable).getBitmap());
        } else {
            // The bitmap shown before is dropped, so onDraw draws this drawable or nothing.
            bitmap = null;
            super.setImageDrawable(drawable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // Centre-crop: the larger ratio makes the bitmap cover the whole canvas. For a 200x100
            // canvas and a 100x100 bitmap the scale is 2, the scaled image is 200x200, and the
            // translation is (0, -50), trimming 50 px top and bottom.
            float scale = Math.max((float) canvas.getWidth() / (float) bitmap.getWidth(), (float) canvas.getHeight() / (float) bitmap.getHeight());
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate((canvas.getWidth() - (bitmap.getWidth() * scale)) / 2f, (canvas.getHeight() - (bitmap.getHeight() * scale)) / 2f);
            bitmapShader.setLocalMatrix(shaderMatrix);
            rect.set(0,0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else {
            super.onDraw(canvas);
        }
        // Drawn after either branch, so the border frames plain drawables as well as bitmaps.
        borderDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        borderDrawable.draw(canvas);
    }
}
