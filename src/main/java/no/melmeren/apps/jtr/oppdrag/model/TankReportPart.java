/*
 * Tank report variant of a waste-disposal part: it holds measurements, tank and address data, a
 * copy of the agreement's fields and a set of checklist-style answers kept as nullable strings.
 * When no checklist is selected, the base class's isCompleted calls the override below to decide
 * completeness.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class TankReportPart extends WasteDisposalPart {
    public String measure_time;
    public String temperature;
    public String remark = "";
    public boolean deviation = false;
    public String volume = "";
    public String volume_unit = "m3";
    public int tank_id;
    public String tank_code = "";
    public String tank_type = "";
    public String address1 = "";
    public String address2 = "";

    /**
     * These answers start null; isCompletedNoChecklist treats both null and "" as unanswered.
     */
    public String entry_ok = null;
    public String exit_ok = null;
    public String separators_ok = null;
    public String sensor_cleaned = null;
    public String filter_cleaned = null;
    public String water_level_at_arrival = null;
    public String fat_level_at_arrival = null;
    public String alarm_ok = null;
    public String testing_access = null;
    public String sample_acquired = null;
    public String fat_out = null;
    public String cleaned = null;
    public String fat_layer = null;

    /**
     * These mirror a TankAgreement's id, name, description, phone, customer and active range; the
     * ints default to 0.
     */
    public int agreement_id;
    public String agreement_name;
    public String agreement_description;
    public String agreement_phone;
    public int agreement_customer_id;
    public int agreement_active_from;
    public int agreement_active_to;

    public String tank_volume;

    /**
     * Runs after the WasteDisposalPart constructor has set type to waste_disposal, so tank_report
     * is the value that remains.
     */
    public TankReportPart() {
        type = Type.tank_report;
    }

    /**
     * Requires nine answers, entry_ok through sample_acquired, to be non-null and non-empty.
     * filter_cleaned, fat_out, cleaned and fat_layer are not checked, so the report passes even
     * when all four are null.
     */
    @Override
    public boolean isCompletedNoChecklist() {
        return entry_ok != null && !"".equals(entry_ok)
                && exit_ok != null && !"".equals(exit_ok)
                && separators_ok != null && !"".equals(separators_ok)
                && sensor_cleaned != null && !"".equals(sensor_cleaned)
                && water_level_at_arrival != null && !"".equals(water_level_at_arrival)
                && fat_level_at_arrival != null && !"".equals(fat_level_at_arrival)
                && alarm_ok != null && !"".equals(alarm_ok)
                && testing_access != null && !"".equals(testing_access)
                && sample_acquired != null && !"".equals(sample_acquired);
    }
}
