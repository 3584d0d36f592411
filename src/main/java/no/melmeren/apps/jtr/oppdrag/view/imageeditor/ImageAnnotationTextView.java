/*
 * Draws multi-line text in a filled, outlined box centred on the annotation's anchor. The
 * constructor splits the text into lines, measures each line's box stacked one line height apart,
 * then unions the boxes and adds padding to size the view. onDraw and onMeasure both read these
 * stored boxes, and dragging is left to the base view.
 */
package no.melmeren.apps.jtr.oppdrag.view.imageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;

public class ImageAnnotationTextView extends ImageAnnotationView {

    /**
     * Text size as a fraction of the longer image side; 1000 pixels gives 20.
     */
    public final static double FONT_SIZE_FACTOR = 0.02;

    /**
     * Equals the text size and is added on every side of the text block.
     */
    int textPadding;
    Paint boundingBoxFillPaint;
    Paint boundingBoxStrokePaint;
    String[] textLines;
    Rect[] textLinesBounds;
    Rect viewBounds;

    public ImageAnnotationTextView(Context context, ImageAnnotated.ImageAnnotationText imageAnnotation, double imWidth, double imHeight) {
        super(context, imageAnnotation, imWidth, imHeight);

        paint.setTextSize((int) Math.ceil(imMaxLength * FONT_SIZE_FACTOR));
        textPadding = (int) paint.getTextSize();
        boundingBoxFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boundingBoxFillPaint.setStyle(Paint.Style.FILL);
        boundingBoxFillPaint.setColor(imageAnnotation.colorBackgroundRGB);
        boundingBoxStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boundingBoxStrokePaint.setStyle(Paint.Style.STROKE);
        boundingBoxStrokePaint.setStrokeWidth(2.0f);
        boundingBoxStrokePaint.setColor(imageAnnotation.colorForegroundRGB);

        // String.split drops trailing empty strings, so blank lines at the end are not measured or
        // drawn.
        textLines = imageAnnotation.text.split("\n");
        textLinesBounds = getTextBoundingBoxes();
        // Note: Not the same as text line bounds above
        viewBounds = new Rect(0, 0, 0, 0);
        // Every line box starts at x 0 and the first at y 0, so the union gives the block's size;
        // padding is then added on both sides with the origin kept at 0, 0.
        for (Rect curLineBound : textLinesBounds)
            viewBounds.union(curLineBound);
        viewBounds.set(0, 0, viewBounds.width() + textPadding * 2, viewBounds.height() + textPadding * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill first, then the outline on top, over the same rectangle.
        canvas.drawRect(0, 0, viewBounds.width(), viewBounds.height(), boundingBoxFillPaint);
        canvas.drawRect(0, 0, viewBounds.width(), viewBounds.height(), boundingBoxStrokePaint);
        for (int i = 0; i < textLines.length; i++) {
            String curLine = textLines[i];
            Rect curLineBounds = textLinesBounds[i];
            // Each line's baseline is the bottom of its stacked box plus the padding.
            canvas.drawText(curLine, textPadding, curLineBounds.bottom + textPadding, paint);
        }
    }

    protected Rect[] getTextBoundingBoxes() {
        Rect[] rectArray = new Rect[textLines.length];
        // Starts at -1 because it is incremented before use, so the first line gets index 0.
        int lineNumber = -1;
        float lineHeightPx = paint.descent() - paint.ascent();
        for (String curTextLine : textLines) {
            lineNumber++;
            Rect curLineBoundingRect = new Rect();
            paint.getTextBounds(curTextLine, 0, curTextLine.length(), curLineBoundingRect);
            // Moves the box so its top-left is 0, 0, then drops it by the line index times the
            // font line height; with a line height of 24, the third line's box starts at y 48.
            curLineBoundingRect.offset(-curLineBoundingRect.left, -curLineBoundingRect.top);
            curLineBoundingRect.offset(0, Math.round(lineNumber * lineHeightPx));
            rectArray[lineNumber] = curLineBoundingRect;
        }
        return rectArray;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewBounds.width(), viewBounds.height());
    }

    @Override
    public Point getAnchorPoint() {
        Point point = super.getAnchorPoint();
        // Half the box size, e.g. (-100, -30) for a 200 by 60 view, centres the box on the anchor.
        point.offset(-viewBounds.width()/2, -viewBounds.height()/2);
        return point;
    }
}
