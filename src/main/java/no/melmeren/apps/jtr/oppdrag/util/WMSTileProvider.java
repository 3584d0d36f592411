/*
 * Supplies map tiles by building a WMS 1.3.0 GetMap URL per tile in Web Mercator (EPSG:3857).
 * getTileUrl turns column, row and zoom into a projected box with getBoundingBox, merges fixed
 * parameters with the caller's and formats the box through WMSUtil. The 256-pixel tile size given
 * to the superclass matches the requested WIDTH and HEIGHT.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WMSTileProvider extends UrlTileProvider {
    /**
     * Full width and height of the square projected world in metres; TILE_ORIGIN is its top-left
     * corner.
     */
    private static final double MAP_SIZE = 20037508.34789244 * 2;
    private static final double TILE_ORIGIN[] = {-MAP_SIZE / 2, MAP_SIZE / 2};

    private static final int ORIG_X = 0;
    private static final int ORIG_Y = 1;

    private final String wmsUrl;
    private final Map<String, String> wmsParams;

    private static final Map<String, String> WMS_GET_IMAGE_BASE_PARAMS = new HashMap<>();
    static {
	WMS_GET_IMAGE_BASE_PARAMS.put("SERVICE", "WMS");
	WMS_GET_IMAGE_BASE_PARAMS.put("VERSION", "1.3.0");
	WMS_GET_IMAGE_BASE_PARAMS.put("REQUEST", "GetMap");
	WMS_GET_IMAGE_BASE_PARAMS.put("FORMAT", "image/png");
	WMS_GET_IMAGE_BASE_PARAMS.put("TRANSPARENT", "true");
	WMS_GET_IMAGE_BASE_PARAMS.put("LAYERS", "");
	WMS_GET_IMAGE_BASE_PARAMS.put("WIDTH", "256");
	WMS_GET_IMAGE_BASE_PARAMS.put("HEIGHT", "256");
	WMS_GET_IMAGE_BASE_PARAMS.put("CRS", "EPSG:3857");
	WMS_GET_IMAGE_BASE_PARAMS.put("STYLES", "");
    }

    public WMSTileProvider(String wmsUrl, Map<String, String> wmsParams) {
	super(256, 256);
	this.wmsUrl = wmsUrl;
	this.wmsParams = wmsParams;
    }

    @Override
    public synchronized URL getTileUrl(int x, int y, int z) {
	double[] bbox = getBoundingBox(x, y, z);
	// Caller parameters override defaults such as the empty LAYERS, and BBOX is written last so it
	// always wins; wmsParams must not be null. Keys and values are URL-encoded, e.g. image/png
	// becomes image%2Fpng.
	Map<String, String> basicParams = new HashMap<>(WMS_GET_IMAGE_BASE_PARAMS);
	basicParams.putAll(wmsParams);
	basicParams.put("BBOX", WMSUtil.getFormattedBoundingBox(bbox));
	StringBuilder url = new StringBuilder(wmsUrl);
	// If wmsUrl already has a query string, every parameter is joined with &.
	boolean firstParam = !wmsUrl.contains("?");
	for(Map.Entry<String, String> param : basicParams.entrySet()) {
	    url.append(firstParam ? '?' : '&');
	    url.append(URLEncoder.encode(param.getKey()));
	    url.append('=');
	    url.append(URLEncoder.encode(param.getValue()));
	    firstParam = false;
	}
        try {
            return new URL(url.toString());
        } catch (MalformedURLException e) {
            // Thrown when wmsUrl cannot be parsed as a URL, e.g. one lacking a protocol.
            throw new AssertionError(e);
        }
    }

    private String cqlString = "";

    protected String getCql() {
	return URLEncoder.encode(cqlString);
    }

    public void setCql(String cqlString) {
	 this.cqlString = cqlString;
    }


    protected double[] getBoundingBox(int x, int y, int zoom) {
	// Each zoom has 2^zoom tiles per side and rows count down from the top. At zoom 1, tile (0,0)
	// spans x -20037508.35 to 0 and y 0 to 20037508.35, the north-west quadrant.
	double tileSize = MAP_SIZE / Math.pow(2, zoom);

	double[] origin = TILE_ORIGIN;
	double minx = origin[ORIG_X] + x * tileSize;
	double maxx = origin[ORIG_X] + (x + 1) * tileSize;
	double miny = origin[ORIG_Y] - (y + 1) * tileSize;
	double maxy = origin[ORIG_Y] - y * tileSize;

	return new double[]{minx, maxx, miny, maxy};
    }
}
