/*
 * Base view for one image annotation: it keeps the image size, a foreground paint and the
 * annotation, and turns raw touches into drags of the annotation's relative position. onTouchEvent
 * converts each touch into fractions of the parent's size, then calls the start, update and cancel
 * hooks that subclasses override. After each accepted step it notifies the optional listener.
 * Subclasses draw and size themselves and shift getAnchorPoint so their shape lines up with the
 * anchor.
 */
package no.melmeren.apps.jtr.oppdrag.view.imageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;

public abstract class ImageAnnotationView extends View {

    protected double imWidth;
    protected double imHeight;
    /**
     * Longer image side; subclasses scale stroke, text and point sizes by it so annotations keep
     * their size relative to the image in either orientation.
     */
    protected double imMaxLength;
    protected Paint paint;
    protected ImageAnnotated.ImageAnnotation imageAnnotation;
    /**
     * Optional; dispatchUpdateEvent skips it when null.
     */
    protected ImageAnnotationViewUpdateEventListener updateEventListener;

    // Touch handling variables

    protected boolean touchEventIsDragging = false;
    /**
     * Finger position minus anchor at touch start, kept so the anchor follows the finger without
     * jumping to it.
     */
    protected double touchEventInitialAnchorOffsetX;
    protected double touchEventInitialAnchorOffsetY;
    /**
     * Anchor at touch start, restored on cancel.
     */
    protected double touchEventInitialSavedAnchorX;
    protected double touchEventInitialSavedAnchorY;

    public ImageAnnotationView(Context context, ImageAnnotated.ImageAnnotation annotation, double imWidth, double imHeight) {
        super(context);

        this.imageAnnotation = annotation;

        this.imWidth = imWidth;
        this.imHeight = imHeight;
        this.imMaxLength = Math.max(imWidth, imHeight);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(annotation.colorForegroundRGB);
    }

    public void setUpdateEventListener(ImageAnnotationViewUpdateEventListener eventListener) {
        this.updateEventListener = eventListener;
    }

    protected void dispatchUpdateEvent(boolean isStart) {
        if (updateEventListener != null)
            updateEventListener.OnImageAnnotationViewUpdate(this, isStart);
    }

    // Get the anchor point of the annotation in parent (not view) coordinates
    public Point getAnchorPoint() {
        // Fractions times image size, rounded, so 0.5 of 801 pixels gives 401.
        return new Point((int) Math.round(imageAnnotation.anchorX * imWidth), (int) Math.round(imageAnnotation.anchorY * imHeight));
    }

    protected PointF convertTouchPointToParentRelative(PointF touchPoint) {
        // Needs the view to be attached to a ViewGroup parent with nonzero width and height.
        ViewGroup parent = (ViewGroup) getParent();
        float viewLeft = getLeft();
        float viewTop = getTop();
        float parentWidth = parent.getWidth();
        float parentHeight = parent.getHeight();

        // Adds the view's offset in the parent, then divides by the parent size; touch x 20 in a
        // view at left 100 inside a 480-wide parent gives 0.25.
        return new PointF((touchPoint.x + viewLeft) / parentWidth, (touchPoint.y + viewTop) / parentHeight);
    }

    protected boolean onTouchEventStart(PointF touchPoint) {
        touchEventInitialSavedAnchorX = imageAnnotation.anchorX;
        touchEventInitialSavedAnchorY = imageAnnotation.anchorY;
        // E.g. anchor 0.40 and touch 0.42 give offset 0.02; moving the finger to 0.60 later puts
        // the anchor at 0.58.
        touchEventInitialAnchorOffsetX = touchPoint.x - imageAnnotation.anchorX;
        touchEventInitialAnchorOffsetY = touchPoint.y - imageAnnotation.anchorY;

        return true;
    }

    protected void onTouchEventUpdate(PointF touchPoint) {
        // Clamped to 0..1 so the anchor cannot leave the image.
        imageAnnotation.anchorX = (float) Math.max(0.0, Math.min(1.0, touchPoint.x - touchEventInitialAnchorOffsetX));
        imageAnnotation.anchorY = (float) Math.max(0.0, Math.min(1.0, touchPoint.y - touchEventInitialAnchorOffsetY));
    }

    protected void onTouchEventCancel() {
        imageAnnotation.anchorX = touchEventInitialSavedAnchorX;
        imageAnnotation.anchorY = touchEventInitialSavedAnchorY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        PointF convertedToParentCoordinatesTouchPoint;
        boolean handled = false;
        int maskedAction = motionEvent.getActionMasked();
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                // Dragging is flagged even when the start hook rejects the touch. Only an accepted
                // start sends the listener an isStart true event, and a false return leaves the
                // down unhandled, so Android sends no more of the gesture here.
                touchEventIsDragging = true;
                convertedToParentCoordinatesTouchPoint = convertTouchPointToParentRelative(new PointF(motionEvent.getX(), motionEvent.getY()));
                handled = onTouchEventStart(convertedToParentCoordinatesTouchPoint);
                if (handled) {
                    dispatchUpdateEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchEventIsDragging) {
                    convertedToParentCoordinatesTouchPoint = convertTouchPointToParentRelative(new PointF(motionEvent.getX(), motionEvent.getY()));
                    onTouchEventUpdate(convertedToParentCoordinatesTouchPoint);
                    handled = true;
                    dispatchUpdateEvent(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchEventIsDragging) {
                    touchEventIsDragging = false;
                    // Cancel restores the saved position instead of using the last touch.
                    onTouchEventCancel();
                    handled = true;
                    dispatchUpdateEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchEventIsDragging) {
                    // The lift position is applied as a final update before the drag ends.
                    convertedToParentCoordinatesTouchPoint = convertTouchPointToParentRelative(new PointF(motionEvent.getX(), motionEvent.getY()));
                    onTouchEventUpdate(convertedToParentCoordinatesTouchPoint);
                    touchEventIsDragging = false;
                    handled = true;
                    dispatchUpdateEvent(false);
                }
                break;
        }

        // Any other action, such as an extra pointer, leaves this false and goes unhandled.
        return handled;
    }

    @Override
    protected abstract void onDraw(Canvas canvas);

    /**
     * Called with isStart true once per accepted touch down, and with false after each move, lift
     * or cancel.
     */
    public interface ImageAnnotationViewUpdateEventListener {
        public void OnImageAnnotationViewUpdate(ImageAnnotationView source, boolean isStart);
    }
}
