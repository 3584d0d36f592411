/*
 * Plain data model for a tank agreement: customer and contact details, a PO number, an active
 * range and the tanks it covers. Each tank carries its own contact data, position and optional
 * norkart_ fields. Only Tank.getTypeString holds logic, mapping the stored type code to a display
 * label.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;

public class TankAgreement {
    public int id = 0;
    public int customer_id = 0;
    public String customer_name = "";
    public String name = "";
    public String description = "";
    public String contact = "";
    public String email = "";
    public String phone = "";
    public String extra_recipients = "";
    public String po_number = "";
    /**
     * These have no initializer, so a new agreement has 0 in both.
     */
    public int active_from;
    public int active_to;
    public List<Tank> tanks = new ArrayList<>();

    public static class Tank {
        public int id = 0;
        public String code = "";
        public String name = "";
        public String type = ""; // "oil_separator", "fat_separator", "other"
        public String description = "";
        public String address = "";
        public String contact = "";
        public String email = "";
        public String phone = "";
        public String extra_recipients = "";
        public String po_number = "";
        /**
         * Unlike the other text fields, volume, lat and lon have no initializer and start as null.
         */
        public String volume;
        public String lat;
        public String lon;
        /**
         * All norkart_ fields start null, so any reader must handle null.
         */
        public Integer norkart_facility_id = null;
        public String norkart_facility_name = null;
        public String norkart_fdv_area = null;
        public String norkart_fdv_subarea = null;
        public String norkart_local_id = null;
        public String norkart_lat = null;
        public String norkart_lon = null;
        public String norkart_type = null;
        public String norkart_owner = null;
        public String norkart_usage = null;

        /**
         * Returns a fixed label for null, one label for each of the three known codes, and a
         * fallback label for any other value, including the field's default empty string.
         */
        public String getTypeString() {
            if (type == null) {
                return "Ikke satt";
            }
            switch (type) {
                case "oil_separator":
                    return "Oljeutskiller";
                case "fat_separator":
                    return "Fettutskiller";
                case "other":
                    return "Annet";
                default:
                    return "Ukjent";
            }
        }
    }
}
