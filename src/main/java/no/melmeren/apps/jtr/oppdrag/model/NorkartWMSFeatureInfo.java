/*
 * Gson binding for a feature-info response shaped like a GeoJSON feature collection, where each
 * feature may also carry facility records.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class NorkartWMSFeatureInfo {
    public String type;
    public int numberReturned;
    public Feature[] features;

    public static class Feature {
        public String type;
        public String id;
        public Geometry geometry;
        public Properties properties;
        public NorkartFacility[] facilities;

        public static class Geometry {
            public String type;
            public double[] coordinates;
        }

        public static class Properties {
            /**
             * Field names match the upper-case JSON keys exactly, since Gson maps these fields by
             * name with no SerializedName.
             */
            public String KOPL_NAV;
            public String KOPL_TYP;
            public String KOPL_BRU;
            public String EIERNAVN;
            public String OBJEKTTYPE;
            public int featureid;
            public String LOKALID;
        }
    }
}
