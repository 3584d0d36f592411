/*
 * Full work log model that extends LightweightWorkLog with order and sub-order details, staffing
 * and PO data, and keyed maps of waste types, work rows, work types, descriptions, order lines,
 * signatures, images and videos. The nested classes are plain field holders without logic, and
 * values such as amounts, prices and hours are kept as strings. Each top-level map is a
 * LinkedHashMap, so iteration follows insertion order. A transient revision counter goes with the
 * object itself and with every top-level map except videos.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkLog extends LightweightWorkLog {

    /**
     * Sub-order details made of text fields, yes/no flags and five attachment maps; those maps
     * have no initializer and start null, unlike the work log's own maps.
     */
    public static class SubOrder {
        public String access_instructions;
        public String additional_information;
        public String address;
        public String altitude_meters;
        public String amount;
        public String amount_unit;
        public String date;
        public String date_end;
        public String disposal_location;
        public String dimension;
        public String execution_period;
        public String hose_dimension;
        public String hose_laying;
        public String length;
        public String map_instructions;
        public String mapping_of;
        public String mapping_other_description;
        public String order_uuid;
        public String price_type;
        public String repeat;
        public String repeat_weekdays;
        public String sub_category;
        public String sub_category_2;
        public String sub_category_2_other_description;
        public String sub_category_other_description;
        public String type_id;
        public String urgency;
        public String uuid;
        public String waste_type;
        public int revision;
        public boolean declared;
        public boolean digging_declaration;
        public boolean gap_measurement;
        public boolean is_access_instructions_unknown;
        public boolean is_dimension_unknown;
        public boolean is_length_unknown;
        public boolean has_map;
        public boolean blowing;
        public boolean analyzed;
        public boolean dry_mass;
        public boolean tower_car;
        public boolean flushing;
        public String flushing_instructions;
        public String equipment;
        public String equipment_other_description;
        public Map<String, OrderAttachment> map_files;
        public Map<String, OrderAttachment> access_instructions_files;
        public Map<String, OrderAttachment> digging_declaration_files;
        public Map<String, OrderAttachment> analyzed_files;
        public Map<String, OrderAttachment> additional_files;
        public boolean should_send_report;
        public String estimated_duration;
    }

    public static class OrderCustomer {
        public int id;
        public String name;
    }

    public static class OrderContact {
        public String uuid;
        public String name;
        public String phone;
        public String email;
    }

    public static class OrderAttachment {
        public String name;
        public String ext;
        public String sha1;
        public String role;
        public String original_filename;
    }

    /**
     * has_separate_assignment_address is stored beside assignment_address; this class does not tie
     * them together.
     */
    public static class Order {
        public String uuid;
        public OrderCustomer customer;
        public boolean has_separate_assignment_address;
        public String assignment_address;
        public OrderContact invoice_contact;
        public Map<String, OrderContact> assignment_contacts;
        public int revision;
        public String assignment_comment;
        public String po_number;
        public Map<String, OrderAttachment> attachments;
    }

    /**
     * Defaults to 0, and updated_by, po_number and operator default to "", so none of them is null
     * on a new object.
     */
    public int additional_operator_count = 0;
    public String updated_by = "";
    public String po_number = "";

    public String operator = "";

    public Map<String, WasteTypeDesc> waste_types = new LinkedHashMap<>();
    public Map<String, WorkRow> work_rows = new LinkedHashMap<>();
    public Map<String, Boolean> work_types = new LinkedHashMap<>();
    public Map<String, WorkDescription> work_descriptions = new LinkedHashMap<>();
    public Map<String, OrderLine> order_lines = new LinkedHashMap<>();
    public Map<String, Signature> signatures = new LinkedHashMap<>();
    public Map<String, ImageAnnotated> images = new LinkedHashMap<>();
    public Map<String, Video> videos = new LinkedHashMap<>();
    /**
     * The sub-order, order, tank, agreement and department start null, and note has no
     * initializer, so readers must null-check them.
     */
    public SubOrder sub_order = null;
    public Order order = null;
    public TankAgreement.Tank tank = null;
    public TankAgreement tank_agreement = null;
    public String note;
    public boolean fixed_price;
    public boolean customer_no_report;
    public Department department = null;

    /**
     * These counters start at 1 on construction and are left out of Java serialization; nothing in
     * this class changes them.
     */
    transient public int revision = 1;
    transient public int wasteTypesRevision = 1;
    transient public int workRowsRevision = 1;
    transient public int workTypesRevision = 1;
    transient public int workDescriptionsRevision = 1;
    transient public int orderLinesRevision = 1;
    transient public int signaturesRevision = 1;
    transient public int imagesRevision = 1;

    /**
     * A signature points to its image by SHA-1 rather than holding the data.
     */
    public static class Signature {
        public String uuid;
        public int user_id;
        public String signature_file_sha1;
        public boolean signed_before_completed;
        public boolean signed_by_operator;
        public int signed_revision;
    }

    /**
     * amount, price and total are separate strings; total is not computed from the other two here.
     */
    public static class OrderLine {
        public String uuid;
        public String name;
        public String amount;
        public String unit;
        public String price;
        public String total;
        public Product product;
    }

    public static class WorkDescription {
        public String type = "";
        public String material = "";
        public String dimension = "";
        public String length = "";
        public String from = "";
        public String to = "";
        public boolean extra = false;
        public boolean deviation = false;
        public String note = "";
    }

    /**
     * Five hour slots, each with a plain, a _100pct and a _50pct variant, make fifteen nullable
     * strings. date, note and product_no default to "", and waste_amounts maps string keys to
     * amount strings.
     */
    public static class WorkRow {
        public String date = "";
        public String note = "";
        public String hours_1;
        public String hours_2;
        public String hours_3;
        public String hours_4;
        public String hours_5;
        public String hours_1_100pct;
        public String hours_2_100pct;
        public String hours_3_100pct;
        public String hours_4_100pct;
        public String hours_5_100pct;
        public String hours_1_50pct;
        public String hours_2_50pct;
        public String hours_3_50pct;
        public String hours_4_50pct;
        public String hours_5_50pct;
        public String product_no = "";
        public Map<String, String> waste_amounts = new LinkedHashMap<>();
    }

    /**
     * Only the id and name of a waste type, the form that the waste_types map holds.
     */
    public static class WasteTypeDesc {
        public int id;
        public String name;
    }
}
