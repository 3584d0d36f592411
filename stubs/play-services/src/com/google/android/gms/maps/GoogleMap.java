/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps), not the real library: the map renderer
 * lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map shown by a {@link MapView}. It keeps the camera, map type, markers, tile overlays and
 * listeners, draws the markers, and shows a marker's info window as a child view of the map view;
 * clicking that view reaches the info-window click listener, and a tap elsewhere on the map closes
 * it and reaches the map-click listener. Tiles are kept but not fetched or drawn.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    /** Size of the plain dot drawn for a marker without an icon, in dp. */
    private static final float DEFAULT_MARKER_SIZE = 16;

    private final MapView view;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        view.invalidate();
    }

    /** The stand-in does not animate: the camera jumps to the new position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(cameraTarget, cameraZoom, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this::removeMarker, this::showInfoWindow);
        markers.put(marker, options);
        view.invalidate();
        return marker;
    }

    public void addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    /** A tap on the map view at (x, y) in its pixels. */
    void onTap(float x, float y) {
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** Draws each marker's icon (or a plain dot) with its bottom centre at the marker's position. */
    void drawMarkers(Canvas canvas) {
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (MarkerOptions options : markers.values()) {
            if (options.getPosition() == null) continue;
            Point point = projection.toScreenLocation(options.getPosition());
            paint.setAlpha(Math.round(options.getAlpha() * 255));
            if (options.getIcon() != null) {
                Bitmap bitmap = options.getIcon().getBitmap();
                canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), paint);
            } else {
                float radius = defaultMarkerSize() / 2;
                paint.setColor(0xFFD32F2F);
                paint.setAlpha(Math.round(options.getAlpha() * 255));
                canvas.drawCircle(point.x, point.y - radius, radius, paint);
            }
        }
    }

    private void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
        markers.remove(marker);
        view.invalidate();
    }

    /**
     * The adapter's window, else its contents, is shown; with neither there is no window (these
     * markers have no title for a default one).
     */
    private void showInfoWindow(Marker marker) {
        MarkerOptions options = markers.get(marker);
        if (options == null || options.getPosition() == null) return;
        hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) return;
        window.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindowMarker = marker;
        infoWindow = window;
        // The window's bottom centre sits at the info-window anchor, a point on the marker's icon
        // given as fractions of its width and height.
        Point point = getProjection().toScreenLocation(options.getPosition());
        float iconWidth = options.getIcon() != null ? options.getIcon().getBitmap().getWidth() : defaultMarkerSize();
        float iconHeight = options.getIcon() != null ? options.getIcon().getBitmap().getHeight() : defaultMarkerSize();
        view.showInfoWindow(window,
                Math.round(point.x + (options.getInfoWindowAnchorU() - 0.5f) * iconWidth),
                Math.round(point.y - (1 - options.getInfoWindowAnchorV()) * iconHeight));
    }

    private void hideInfoWindow() {
        if (infoWindow == null) return;
        Marker marker = infoWindowMarker;
        view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
        if (onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    private float defaultMarkerSize() {
        return DEFAULT_MARKER_SIZE * view.getResources().getDisplayMetrics().density;
    }
}
