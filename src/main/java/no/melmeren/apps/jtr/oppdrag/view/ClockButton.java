/*
 * Draws a compact ring that shows which of the twelve clock hours are selected, and handles no
 * touch input. setClock parses a comma separated list of single hours and from-to ranges into the
 * selected array, then asks for a redraw. onSizeChanged derives the ring's box and stroke width
 * from the view size. onDraw paints a light full ring and then a dark arc over each selected hour,
 * so the box from onSizeChanged has to exist before the first draw.
 */
package no.melmeren.apps.jtr.oppdrag.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small version of a {@link ClockEditor} only showing the clock selections.
 */
public class ClockButton extends View {

    /**
     * 1 indexed, so "clock hours" 1-12, with index 0 unused.
     */
    private boolean[] selected = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false };
    /**
     * Square box of the ring, centered in the view and rebuilt on every size change; both the full
     * ring and the hour arcs are drawn in it.
     */
    private RectF         clockBounds;
    private Paint         selectedPaint;
    private Paint         unselectedPaint;
    /**
     * Holds the last string passed to setClock, at first the empty clock that no selected hour
     * shows. setClock compares against it before parsing anything.
     */
    private String        clock        = "";

    private static final float HALF_GAP = 2.f;

    public ClockButton(Context context) {
        super(context);
        init();
    }

    public ClockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClockButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        // Makes sure the framework calls onDraw for this view.
        setWillNotDraw(false);
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(0xff333333);
        selectedPaint.setStrokeCap(Paint.Cap.BUTT);

        unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedPaint.setStyle(Paint.Style.STROKE);
        unselectedPaint.setColor(0xffdddddd);
        unselectedPaint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * The argument must not be null. An equal string returns at once, so repeated calls with the
     * same value neither reparse nor redraw. Each comma part is either "h" or "from-to"; parts
     * with an hour outside 1-12 are skipped, and a part that isn't a number makes Integer.parseInt
     * throw NumberFormatException.
     */
    public void setClock(String clock) {
        if (!clock.equals(this.clock)) {
            this.clock = clock;
            for (int i = 1; i <= 12; i++) {
                selected[i] = false;
            }
            if (clock.length() > 0) {
                String[] splits = clock.split(",");
                for (String s : splits) {
                    //	Clock "12-12" means the reverse of normal, since the normal from 12 back to 12 is empty but should mean all
                    if ("12-12".equals(s)) {
                        s = "1-12";
                    }
                    int from, to;
                    if (s.contains("-")) {
                        String[] ft = s.split("-");
                        from = Integer.parseInt(ft[0]);
                        to = Integer.parseInt(ft[1]);
                    } else {
                        from = to = Integer.parseInt(s);
                    }
                    if (from < 1 || from > 12 || to < 1 || to > 12) {
                        continue;
                    }
                    // Starting one before from lets the first increment land on from; passing 12
                    // wraps to 1, so "11-2" marks 11, 12, 1 and 2, and "5" marks only 5.
                    int current = from - 1;
                    do {
                        if (++current > 12) {
                            current = 1;
                        }
                        selected[current] = true;
                    } while (current != to);
                }
            }
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The ring takes 80% of half the smaller side: a 200 by 100 view gives radius 40 and a
        // stroke of 12.
        float radius = (float) Math.min(w,h) * 0.5f * 0.8f;

        selectedPaint.setStrokeWidth(0.3f * radius);
        unselectedPaint.setStrokeWidth(0.3f * radius);

        PointF center = new PointF(w / 2f, h / 2f);

        PointF topLeft = new PointF(center.x - radius, center.y - radius);
        PointF bottomRight = new PointF(center.x + radius, center.y + radius);

        clockBounds = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawArc(clockBounds, 0f, 360f, false, unselectedPaint);

        //	Each hour is a 30 degree segment, with a small gap on both sides
        for (int i = 1; i <= 12; i++) {
            if (selected[i]) {
                // Arc angles start at 3 o'clock and grow clockwise, so 12 o'clock is -90 and hour
                // i is centered at i*30-90, covering 15 degrees each way less the gaps; hour 1
                // starts at -73 and sweeps 26 degrees.
                canvas.drawArc(clockBounds, i * 30f - 105f + HALF_GAP, 30f - 2f * HALF_GAP, false, selectedPaint);
            }
        }
    }

}
