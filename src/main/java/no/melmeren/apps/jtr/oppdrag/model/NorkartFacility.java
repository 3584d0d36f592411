/*
 * Gson binding for a facility record with its area, a nested sub-area, and a longitude and
 * latitude position.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import com.google.gson.annotations.SerializedName;

public class NorkartFacility {
    public Area area;
    public int id;
    public String facilityName;
    public Position position;

    public static class Position {
        public double longitude;
        public double latitude;
    }

    public static class Area {
        public int id;
        public String name;

        /**
         * The JSON key "fdv-area" contains a hyphen, which a Java name cannot hold, so
         * SerializedName maps it here.
         */
        @SerializedName("fdv-area")
        public FdvArea fdv_area;
    }

    public static class FdvArea {
        public int id;
        public String name;
        public int fdvAreaId;
        public int virksomhetId;
    }
}
