/*
 * Web Mercator helpers shared with the tile provider: a GetFeatureInfo URL builder, bounding-box
 * formatting, and conversions between degrees and EPSG:3857 metres. Boxes are double arrays
 * indexed by MINX, MAXX, MINY and MAXY; getBoundingBox fills one from the map's visible region and
 * getFormattedBoundingBox writes it out in minx,miny,maxx,maxy order.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WMSUtil {
    private static final Map<String, String> WMS_GET_FEATURE_INFO_BASE_PARAMS;

    static {
        WMS_GET_FEATURE_INFO_BASE_PARAMS = new HashMap<>();
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("SERVICE", "WMS");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("VERSION", "1.3.0");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("REQUEST", "GetFeatureInfo");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("LAYERS", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("STYLES", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("CRS", "EPSG:3857");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("BBOX", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("WIDTH", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("HEIGHT", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("QUERY_LAYERS", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("INFO_FORMAT", "application/json");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("I", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("J", "");
    }

    public static String getFeatureInfoUrl(final String wmsUrl, final Map<String, String> wmsParams) {
        Map<String, String> basicParams = new HashMap<>(WMS_GET_FEATURE_INFO_BASE_PARAMS);
        basicParams.putAll(wmsParams);
        StringBuilder url = new StringBuilder(wmsUrl);
        boolean firstParam = !wmsUrl.contains("?");
        for(Map.Entry<String, String> param : basicParams.entrySet()) {
            url.append(firstParam ? '?' : '&');
            url.append(URLEncoder.encode(param.getKey()));
            url.append('=');
            url.append(URLEncoder.encode(param.getValue()));
            firstParam = false;
        }
        return url.toString();
    }


    static String getFormattedBoundingBox(double[] bbox) {
        // Locale.US forces a dot as decimal separator, so a comma locale cannot corrupt the
        // comma-separated list; %f gives six decimals, e.g. -20037508.347892.
        return String.format(Locale.US, "%f,%f,%f,%f", bbox[WMSUtil.MINX], bbox[WMSUtil.MINY], bbox[WMSUtil.MAXX], bbox[WMSUtil.MAXY]);
    }


    protected static final int MINX = 0;
    protected static final int MAXX = 1;
    protected static final int MINY = 2;
    protected static final int MAXY = 3;

    public static double[] getBoundingBox(GoogleMap map) {
        final double minx;
        final double maxx;
        final double miny;
        final double maxy;
        // The south-west corner supplies the minimums and the north-east corner the maximums.
        LatLng northeast = map.getProjection().getVisibleRegion().latLngBounds.northeast;
        LatLng southwest = map.getProjection().getVisibleRegion().latLngBounds.southwest;

        minx = convertLonToWebMercatorX(southwest.longitude);
        maxx = convertLonToWebMercatorX(northeast.longitude);
        miny = convertLatToWebMercatorY(southwest.latitude);
        maxy = convertLatToWebMercatorY(northeast.latitude);
        return new double[]{minx, maxx, miny, maxy};
    }

    public static double convertLatToWebMercatorY(double lat) {
        // Latitude 0 maps to 0 and latitude 45 to about 5621521 m.
        return Math.log(Math.tan((lat + 90) * Math.PI / 360)) / Math.PI * 20037508.34;
    }

    public static double convertWebMercatorYToLat(double y) {
        // Inverse of convertLatToWebMercatorY: y 0 gives atan(1) = π/4, hence 90 - 90 = 0 degrees.
        return Math.atan(Math.pow(Math.E, y * Math.PI / 20037508.34)) * 360 / Math.PI - 90;
    }

    public static double convertLonToWebMercatorX(double lon) {
        // Linear scaling: longitude 180 gives 20037508.34 m, the half-width of the projected
        // world.
        return lon * 20037508.34 / 180;
    }

    public static double convertWebMercatorXToLon(double x) {
        return x * 180 / 20037508.34;
    }
}
