/*
 * Stand-in for Google Maps' MapView (play-services-maps), not the real library: the map renderer
 * lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A plain view in place of the map: a solid background (one colour for the normal map, another for
 * satellite), the markers, and the open info window as a child view. A tap (touch up) reaches the
 * map-click listener with the position under it.
 */
public class MapView extends FrameLayout {
    private static final int COLOR_NORMAL = 0xFFE8E4D8;
    private static final int COLOR_SATELLITE = 0xFF3E4F3A;

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Like the real view, the map is handed over later on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // The stand-in has no renderer to start, stop or save, so the forwarded lifecycle does nothing.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? COLOR_SATELLITE : COLOR_NORMAL);
        map.drawMarkers(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }

    /** Adds an info window with its bottom centre at (anchorX, anchorY). */
    void showInfoWindow(View window, int anchorX, int anchorY) {
        window.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = anchorX - window.getMeasuredWidth() / 2;
        params.topMargin = anchorY - window.getMeasuredHeight();
        addView(window, params);
    }
}
