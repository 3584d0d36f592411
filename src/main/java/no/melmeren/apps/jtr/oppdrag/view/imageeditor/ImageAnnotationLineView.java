/*
 * Draws a straight line annotation between an anchor and a target point, both stored as fractions
 * of the image size, and lets the user drag either end. The view spans the whole image, so its
 * anchor point is the parent origin and drawing happens in image pixels. A touch start picks the
 * nearer endpoint within a fixed relative radius, records which one it is and saves its old
 * position. Later updates move that endpoint straight to the finger, and a cancel puts it back.
 */
package no.melmeren.apps.jtr.oppdrag.view.imageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;

public class ImageAnnotationLineView extends ImageAnnotationView {

    /**
     * Stroke width as a fraction of the longer image side; a 2000-pixel side gives ceil(10.0) = 10
     * pixels.
     */
    public final static double LINE_STROKE_WIDTH_FACTOR = 0.005;

    /**
     * Chosen at touch start and read by update and cancel, so one gesture always moves the same
     * endpoint.
     */
    protected boolean touchEventsAreMovingLineTargetInsteadOfAnchor;
    /**
     * Target position at touch start, restored on cancel.
     */
    protected double touchEventInitialSavedTargetX;
    protected double touchEventInitialSavedTargetY;

    public ImageAnnotationLineView(Context context, ImageAnnotated.ImageAnnotationLine imageAnnotation, double imWidth, double imHeight) {
        super(context, imageAnnotation, imWidth, imHeight);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((int) Math.ceil(imMaxLength * LINE_STROKE_WIDTH_FACTOR));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds corners with a radius equal to the stroke width.
        paint.setPathEffect(new CornerPathEffect(paint.getStrokeWidth()));

        // Dash lengths are given in stroke widths, so {2, 1} at a 10-pixel stroke becomes 20
        // pixels on and 10 off; composing keeps the corner effect instead of replacing it.
        if (imageAnnotation.dashed) {
            float[] scaledDashLengths = new float[imageAnnotation.dashLengths.length];
            for (int i = 0; i < imageAnnotation.dashLengths.length; i++)
                scaledDashLengths[i] = (float) imageAnnotation.dashLengths[i] * paint.getStrokeWidth();
            DashPathEffect dashPathEffect = new DashPathEffect(scaledDashLengths,0);
            paint.setPathEffect(new ComposePathEffect(paint.getPathEffect(), dashPathEffect));
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Fractions become pixels, e.g. anchorX 0.25 on an 800-pixel-wide image gives x 200.
        double anchorX = imageAnnotation.anchorX * imWidth;
        double anchorY = imageAnnotation.anchorY * imHeight;
        double targetX = ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetX * imWidth;
        double targetY = ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetY * imHeight;

        Path path = new Path();
        path.moveTo((float) anchorX, (float) anchorY);
        path.lineTo((float) targetX, (float) targetY);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sized to the full image so the line can run anywhere on it without being clipped.
        setMeasuredDimension((int) imWidth, (int) imHeight);
    }

    @Override
    public Point getAnchorPoint() {
        return new Point(0, 0);  // Anchor for line is 0,0 in parent coordinates
    }

    @Override
    protected boolean onTouchEventStart(PointF touchPoint) {
        // Distances are in relative units, so x and y are weighted by the image width and height
        // separately.
        double distanceFromAnchorSq = (((touchPoint.x - imageAnnotation.anchorX) * (touchPoint.x - imageAnnotation.anchorX))
                + ((touchPoint.y - imageAnnotation.anchorY) * (touchPoint.y - imageAnnotation.anchorY)));
        double distanceFromTargetSq = ((touchPoint.x - ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetX) * (touchPoint.x - ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetX)
                + (touchPoint.y - ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetY) * (touchPoint.y - ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetY));

        // Ties go to the anchor.
        touchEventsAreMovingLineTargetInsteadOfAnchor =
                distanceFromTargetSq < distanceFromAnchorSq;

        // Squared touch distance (0.1 in relative coordinates)
        if (Math.min(distanceFromAnchorSq, distanceFromTargetSq) < (0.1 * 0.1)) {
            if (touchEventsAreMovingLineTargetInsteadOfAnchor) {
                touchEventInitialSavedTargetX = ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetX;
                touchEventInitialSavedTargetY = ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetY;
            } else {
                touchEventInitialSavedAnchorX = imageAnnotation.anchorX;
                touchEventInitialSavedAnchorY = imageAnnotation.anchorY;
            }
            // Accepted when the nearer end is within 0.1; e.g. a touch at (0.5, 0.5) with the
            // anchor at (0.45, 0.5) gives 0.0025, under 0.01.
            return true;
        } else {
            // Rejecting the down event means Android sends no more of this gesture to the view.
            return false;
        }

    }

    @Override
    protected void onTouchEventUpdate(PointF touchPoint) {
        // Unlike the base class, no grab offset is kept: the chosen endpoint jumps to the finger,
        // clamped to 0..1 so it stays on the image.
        if (touchEventsAreMovingLineTargetInsteadOfAnchor) {
            ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetX = (float) Math.max(0.0, Math.min(1.0, touchPoint.x));
            ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetY = (float) Math.max(0.0, Math.min(1.0, touchPoint.y));
        } else {
            imageAnnotation.anchorX = (float) Math.max(0.0, Math.min(1.0, touchPoint.x));
            imageAnnotation.anchorY = (float) Math.max(0.0, Math.min(1.0, touchPoint.y));
        }
    }

    @Override
    protected void onTouchEventCancel() {
        // Restores whichever endpoint the start step saved; the other one was never changed.
        if (touchEventsAreMovingLineTargetInsteadOfAnchor) {
            ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetX = touchEventInitialSavedTargetX;
            ((ImageAnnotated.ImageAnnotationLine) imageAnnotation).targetY = touchEventInitialSavedTargetY;
        } else {
            imageAnnotation.anchorX = touchEventInitialSavedAnchorX;
            imageAnnotation.anchorY = touchEventInitialSavedAnchorY;
        }
    }

}
