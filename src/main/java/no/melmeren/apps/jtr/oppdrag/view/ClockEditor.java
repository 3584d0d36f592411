/*
 * Touch editor for clock hours that keeps the selection in two forms: the selected array, which
 * onDraw paints, and the clock string, which goes to the callback set through onClockChange.
 * setClock turns a string into the array; select, unselect and toggleAll change the array and
 * rebuild the string. recalculateIsAllSelected must run before recalculateClock, because the
 * all-selected case is written as "12-12". onTouch maps a touch to the center disk or an hour on
 * the ring and calls those methods, with a TouchMode fixed by the first hit so that a drag only
 * selects or only unselects.
 */
package no.melmeren.apps.jtr.oppdrag.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom View for selecting a Time span like "5-12", or "5-6,8-10,12-1".
 * <p>
 * When interacted with, calls a possibly set Consumer with the current selected timespan as string.
 */
public class ClockEditor extends View implements View.OnTouchListener {


    /**
     * Set in onSizeChanged together with radius, and read by onDraw and by onTouch for hit
     * testing.
     */
    private PointF        center;

    /**
     * 1 indexed, so "clock hours" 1-12, with index 0 unused.
     */
    private boolean[] selected = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false };
    private float         radius;
    private RectF         clockBounds;

    private Paint         selectedCirclePaint;
    private Paint         unselectedCirclePaint;
    private Paint         selectedBullseyePaint;
    private Paint         unselectedBullseyePaint;
    private Paint         selectedPosPaint;
    private Paint         unselectedPosPaint;

    /**
     * Selected hours as comma separated ranges, "12-12" meaning all.
     */
    private String clock        = "";
    /**
     * True only when all twelve hours are selected; it picks the center disk's fill and makes
     * recalculateClock write "12-12".
     */
    private boolean isAllSelected = false;

    private static final float HALF_GAP       = 2.f;
    /**
     * Fixed by the first hit of a gesture and reset to null when the gesture ends.
     */
    private TouchMode touchMode = null;
    /**
     * When null, changes are not reported.
     */
    private Consumer<String> clockChangeCallback = null;

    public ClockEditor(Context context) {
        super(context);
        init();
    }

    public ClockEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClockEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void onClockChange(Consumer<String> callback) {
        this.clockChangeCallback = callback;
    }

    public void init() {
        setWillNotDraw(false);

        selectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedCirclePaint.setStyle(Paint.Style.STROKE);
        selectedCirclePaint.setColor(0xff333333);
        selectedCirclePaint.setStrokeCap(Paint.Cap.BUTT);

        unselectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedCirclePaint.setStyle(Paint.Style.STROKE);
        unselectedCirclePaint.setColor(0xffdddddd);
        unselectedCirclePaint.setStrokeCap(Paint.Cap.BUTT);

        selectedBullseyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedBullseyePaint.setStyle(Paint.Style.FILL);
        selectedBullseyePaint.setColor(0xff333333);

        unselectedBullseyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedBullseyePaint.setStyle(Paint.Style.FILL);
        unselectedBullseyePaint.setColor(0xffdddddd);

        selectedPosPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPosPaint.setStyle(Paint.Style.FILL);
        selectedPosPaint.setColor(0xffdddddd);
        selectedPosPaint.setTextAlign(Paint.Align.CENTER);

        unselectedPosPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedPosPaint.setStyle(Paint.Style.FILL);
        unselectedPosPaint.setColor(0xff333333);
        unselectedPosPaint.setTextAlign(Paint.Align.CENTER);

        setOnTouchListener(this);
    }

    /**
     * The argument must not be null, and an equal string does nothing. Parsing matches
     * ClockButton.setClock; afterwards the all-selected flag is updated and the callback gets the
     * string exactly as passed, even when it is not in the form recalculateClock would build.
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
                    // Walks forward from from to to and wraps 12 to 1, so "11-2" marks 11, 12, 1
                    // and 2.
                    int current = from - 1;
                    do {
                        if (++current > 12) {
                            current = 1;
                        }
                        selected[current] = true;
                    } while (current != to);
                }
            }
            recalculateIsAllSelected();
            invalidate();
            triggerCallback();
        }
    }

    /**
     * RxJava's Consumer.accept is declared to throw Throwable, so any failure inside the callback
     * is logged here and swallowed and never reaches the caller or the touch handling.
     */
    private void triggerCallback() {
        if (clockChangeCallback != null) {
            try {
                clockChangeCallback.accept(clock);
            } catch (Throwable e) {
                Log.d("ClockEditor", "Callback threw exception", e);
            }
        }
    }

    private void recalculateIsAllSelected() {
        for (int i = 1; i <= 12; i++) {
            if (!selected[i]) {
                isAllSelected = false;
                return;
            }
        }
        isAllSelected = true;
    }

    /**
     * Collects runs of consecutive selected hours and joins them into the string. For hours 1, 2,
     * 5, 11 and 12 the runs are (1,2), (5,5) and (11,12); the wrap join turns them into "11-2,5".
     * The callback fires only when the result differs from the previous string.
     */
    private void recalculateClock() {
        String prevClock = clock;
        if (isAllSelected) {
            clock = "12-12";
        } else {
            List<Pair<Integer, Integer>> segments = new ArrayList<>();
            for (int i = 1; i <= 12; i++) {
                if (selected[i]) {
                    int end = i;
                    // The end < 12 check keeps index 13 from being read, and setting i to end
                    // skips the rest of the run.
                    while (end < 12 && selected[end + 1]) {
                        end++;
                    }
                    segments.add(new Pair<>(i, end));
                    i = end;
                }
            }
            //	Join a segment ending at 12 with one starting at 1, wrapping around the clock
            if (segments.size() > 1 && segments.get(0).first == 1 && segments.get(segments.size()-1).second == 12) {
                segments.set(0, new Pair<>(segments.get(segments.size()-1).first, segments.get(0).second));
                segments.remove(segments.size() - 1);
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < segments.size(); i++) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                Pair p = segments.get(i);
                if (p.first.equals(p.second)) {
                    sb.append(p.first);
                } else {
                    sb.append(p.first).append("-").append(p.second);
                }
            }
            clock = sb.toString();
        }
        Log.d("ClockEditor", "clock = " + clock);

        if (!clock.equals(prevClock)) {
            triggerCallback();
        }
    }

    public String getClock() {
        return clock;
    }

    /**
     * Replaces the whole array and sets the string directly; unlike select and unselect, it calls
     * the callback every time.
     */
    public void toggleAll() {
        if (isAllSelected) {
            selected = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false };
            isAllSelected = false;
            clock = "";
        } else {
            selected = new boolean[] { false, true, true, true, true, true, true, true, true, true, true, true, true };
            isAllSelected = true;
            clock = "12-12";
        }
        Log.d("ClockEditor", "clock = " + clock);

        invalidate();
        triggerCallback();
    }

    /**
     * Hours outside 1-12 or already selected are ignored, so repeated move events over the same
     * hour change nothing; the callback is reached only through recalculateClock when the string
     * changes.
     */
    public void select(int clockHour) {
        if (clockHour >= 1 && clockHour <= 12 && !selected[clockHour]) {
            selected[clockHour] = true;
            recalculateIsAllSelected();
            recalculateClock();
            invalidate();
        }
    }

    public void unselect(int clockHour) {
        if (clockHour >= 1 && clockHour <= 12 && selected[clockHour]) {
            selected[clockHour] = false;
            recalculateIsAllSelected();
            recalculateClock();
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Radius is 80% of half the smaller side. The selected stroke is slightly narrower than
        // the light ring, so a thin light edge stays visible on both sides of each selected arc.
        radius = (float) Math.min(w,h) * 0.5f * 0.8f;

        selectedCirclePaint.setStrokeWidth(0.38f * radius);
        unselectedCirclePaint.setStrokeWidth(0.4f * radius);

        center = new PointF ( w / 2f, h / 2f);

        PointF topLeft = new PointF (center.x - radius, center.y - radius);
        PointF bottomRight = new PointF (center.x + radius, center.y + radius);

        clockBounds = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        super.onSizeChanged(w, h, oldw, oldh);

        selectedPosPaint.setTextSize(0.2f * radius);
        unselectedPosPaint.setTextSize(0.2f * radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The disk's radius of 0.4 times the ring radius matches the center hit zone in onTouch.
        canvas.drawCircle(center.x, center.y, 0.4f * radius, isAllSelected ? selectedBullseyePaint : unselectedBullseyePaint);
        canvas.drawArc(clockBounds, 0f, 360f, false, unselectedCirclePaint);

        //	Each hour is a 30 degree segment, with a small gap on both sides
        for (int i = 1; i <= 12; i++) {
            // The angle is measured clockwise from 12 o'clock; x adds sin and y subtracts cos
            // because screen y grows downward, so hour 3 lands right of center. The extra 0.07
            // times the radius lowers the baseline so the digits sit roughly centered on the ring
            // line.
            double angle = i * Math.PI / 6;
            if (selected[i]) {
                canvas.drawArc(clockBounds, i * 30f - 105f + HALF_GAP, 30f - 2f * HALF_GAP, false, selectedCirclePaint);
                canvas.drawText(String.valueOf(i), center.x + radius * (float)Math.sin(angle), center.y - radius * (float)Math.cos(angle) + (0.07f * radius), selectedPosPaint);
            } else {
                canvas.drawText(String.valueOf(i), center.x + radius * (float)Math.sin(angle), center.y - radius * (float)Math.cos(angle) + (0.07f * radius), unselectedPosPaint);
            }
        }
    }

    /**
     * Only SELECT and UNSELECT affect the move events that follow the first hit.
     */
    private enum TouchMode {
        SELECT_ALL, UNSEELCT_ALL, SELECT, UNSELECT
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Under 0.4 times the radius counts as the center disk and between 0.6 and 1.4
                // times as the ring; a touch in the gap or farther out hits neither.
                double distanceFromCenter = (float) Math.hypot(event.getX() - center.x, event.getY() - center.y);
                boolean bullseye = distanceFromCenter < radius * 0.4;
                boolean ring = distanceFromCenter > radius * 0.6 && distanceFromCenter < radius * 1.4;
                int clock = 0;
                if (ring) {
                    double angle = (float) Math.atan2(event.getY() - center.y, event.getX() - center.x);
                    // atan2 measures from 3 o'clock with y pointing down, so the angle divided by
                    // pi and times 6 counts hours from 3, and adding 3 gives the clock hour, with
                    // values of 0 or less wrapped by 12. Straight below gives pi/2, then 3+3 = 6;
                    // straight above gives -3+3 = 0, which becomes 12; straight left gives 9.
                    clock = (int)Math.round(angle / Math.PI * 6.0) + 3;
                    if (clock < 1) {
                        clock += 12;
                    }
                }
                // If the first touch hits nothing, the mode stays null and a later move onto the
                // disk or ring starts the gesture. After a toggle on the disk, further moves
                // change nothing.
                if (touchMode == null) {
                    if (bullseye) {
                        touchMode = isAllSelected ? TouchMode.UNSEELCT_ALL : TouchMode.SELECT_ALL;
                        toggleAll();
                    } else if (ring) {
                        if (selected[clock]) {
                            touchMode = TouchMode.UNSELECT;
                            unselect(clock);
                        } else {
                            touchMode = TouchMode.SELECT;
                            select(clock);
                        }
                    }
                } else if (touchMode == TouchMode.SELECT && ring && !selected[clock]) {
                    select(clock);
                } else if (touchMode == TouchMode.UNSELECT && ring && selected[clock]) {
                    unselect(clock);
                }
                // Returning true for every action keeps the rest of the gesture coming to this
                // listener.
                return true;
            case MotionEvent.ACTION_UP:
                touchMode = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchMode = null;
                return true;
            default:
                return true;
        }
    }
}
