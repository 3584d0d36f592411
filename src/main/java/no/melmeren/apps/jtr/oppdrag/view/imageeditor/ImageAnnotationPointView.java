/*
 * Draws a filled circle whose centre sits on the annotation's anchor, with a radius scaled to the
 * image; dragging comes unchanged from the base view.
 */
package no.melmeren.apps.jtr.oppdrag.view.imageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;

public class ImageAnnotationPointView extends ImageAnnotationView {

    /**
     * Radius is pointSizePct percent of the longer image side, e.g. 1.5 on 2000 pixels gives 30.
     */
    protected int pointCircleRadiusPx;

    public ImageAnnotationPointView(Context context, ImageAnnotated.ImageAnnotationPoint imageAnnotation, double imWidth, double imHeight) {
        super(context, imageAnnotation, imWidth, imHeight);

        paint.setStyle(Paint.Style.FILL);
        pointCircleRadiusPx = (int) Math.ceil(imageAnnotation.pointSizePct * 0.01 * imMaxLength);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Centre at (r, r) in a view exactly 2r square, so the circle touches all four edges.
        canvas.drawCircle(pointCircleRadiusPx, pointCircleRadiusPx, pointCircleRadiusPx, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(pointCircleRadiusPx * 2, pointCircleRadiusPx * 2);
    }

    @Override
    public Point getAnchorPoint() {
        Point point = super.getAnchorPoint();
        // Shifting the anchor back by the radius makes the view's centre, and so the circle's,
        // land on the anchor.
        point.offset(-pointCircleRadiusPx, -pointCircleRadiusPx);
        return point;
    }
}
