package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import no.melmeren.apps.jtr.oppdrag.R;

public class ObservationContainer extends LinearLayout {

    private Paint paint;
    private float density;

    public ObservationContainer(Context context) {
        super(context);
        init(context);
    }

    public ObservationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ObservationContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ObservationContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // ViewGroups skip onDraw by default, so without this the dashed line would never be drawn.
        setWillNotDraw(false);
        density = context.getResources().getDisplayMetrics().density;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.dark_grey));
        paint.setStrokeWidth(2 * density);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With zero or one child there is no span to join, so nothing is drawn.
        if (getChildCount() > 1) {
            View firstView = getChildAt(0);
            View lastView = getChildAt(getChildCount() - 1);

            float locationX = 28 * density;
            float firstLocationY = firstView.getY() + firstView.getHeight() / 2;
            float lastLocationY = lastView.getY() + lastView.getHeight() / 2;

            // Each dash is 2 dp long and starts 6 dp after the previous one, leaving 4 dp gaps; at
            // density 2 with centres at 40 and 100 px, dashes start at 40, 52, 64, 76 and 88 px.
            for (float y = firstLocationY; y < lastLocationY; y += (6 * density)) {
                canvas.drawLine(locationX, y, locationX, y + (2 * density), paint);
            }
        }
    }
}
