/*
 * Base assignment part for work that records waste disposals. It carries tank position and
 * norkart_ data, maps of disposals and missing-tank reports, and answers to a selected checklist.
 * isCompleted finds the checklist whose id equals checklist_id and checks that checklist's
 * required, visible fields; with no match it defers to isCompletedNoChecklist, which subclasses
 * override. Visibility is evaluated through a resolver that is built lazily once per instance and
 * walks dotted names through this object.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.eval.VariableResolver;

public abstract class WasteDisposalsContainingAssignmentPart extends AssignmentPart {
    public Integer norkart_facility_id;
    public String norkart_facility_name;
    public String norkart_fdv_area;
    public String norkart_fdv_subarea;
    public String norkart_local_id;
    public String norkart_lat;
    public String norkart_lon;
    public String norkart_type;
    public String norkart_owner;
    public String norkart_usage;
    public String tank_lat;
    public String tank_lon;

    public Integer checklist_id = null;
    public String checklist_description = "";

    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    public Map<String, WasteDisposal> waste_disposals = new LinkedHashMap<>();
    public Map<String, NorkartMissingTankReport> norkart_missing_tank_reports = new LinkedHashMap<>();
    /**
     * Starts with sent false; its fields are package-private, so only code in this package can
     * read them.
     */
    public static class NorkartMissingTankReport {
        String uuid;
        String lat;
        String lon;
        String address;
        String type;
        String description;
        boolean sent;

        public NorkartMissingTankReport(
                String _uuid,
                String _lat,
                String _lon,
                String _address,
                String _type,
                String _description
        ) {
            uuid = _uuid;
            lat = _lat;
            lon = _lon;
            address = _address;
            type = _type;
            description = _description;
            sent = false;
        }
    }

    public Map<String, Field> checklist_fields = new LinkedHashMap<>();
    public static class Field {
        public String label;
        public String group_label = "";
        public String value;
        public String condition;

        /**
         * group_label's "" initializer is overwritten here and may become null, while value falls
         * back to "" when the checklist field has no default.
         */
        public Field(ChecklistField checklistField) {
            this.group_label = checklistField.group_label;
            this.label = checklistField.label;
            this.condition = checklistField.condition;
            this.value = (checklistField.default_value != null) ? checklistField.default_value : "";
        }
    }

    transient public int wasteDisposalsRevision = 1; // Not stored or synced with client or server
    transient public int norkartMissingTankReportsRevision = 1; // Not stored or synced with client or server
    /**
     * After the object is recreated this is null, and getVariableResolver rebuilds it on first
     * use.
     */
    transient public VariableResolver variableResolver = null;

    /**
     * Returns false at the first required, visible field whose key is missing, maps to null, or
     * holds an empty value. Optional and hidden fields are skipped, so a checklist with no
     * required fields yields true even if checklist_fields is null.
     */
    public boolean isCompletedWithChecklist(Checklist checklist) {
        for (ChecklistField field : checklist.fields) {
            if (field.required && field.isVisible(getVariableResolver())) {
                String key = field.key;
                if (checklist_fields == null || !checklist_fields.containsKey(key)) {
                    return false;
                }
                Field assigned_field = checklist_fields.get(key);
                if (assigned_field == null || assigned_field.value == null || assigned_field.value.length() == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Example: checklist_id 7 with checklists holding ids 3 and 7 checks against checklist 7. A
     * null checklist_id, a null list or no matching id each fall back to isCompletedNoChecklist.
     */
    public boolean isCompleted(List<Checklist> checklists) {
        Checklist selectedChecklist = null;
        if (checklists != null) {
            for (Checklist checklist : checklists) {
                if (checklist_id != null && checklist.id == checklist_id) {
                    selectedChecklist = checklist;
                    break;
                }
            }
        }
        if (selectedChecklist == null) {
            return isCompletedNoChecklist();
        } else {
            return isCompletedWithChecklist(selectedChecklist);
        }
    }

    /**
     * Default for parts without a checklist is always complete; subclasses such as TankReportPart
     * tighten this.
     */
    public boolean isCompletedNoChecklist() {
        return true;
    }

    /**
     * Example: "waste_disposals.abc.amount" reads this part's waste_disposals field, then the map
     * entry "abc", then that WasteDisposal's amount field. A null at any step stays null to the
     * end, and only public fields, including inherited ones, are reached through getFields.
     */
    public VariableResolver getVariableResolver() {
        if (variableResolver == null) {
            // Resolves dotted paths through map entries and public fields of this part
            variableResolver = (name) -> {
                Object context = this;
                for(String child_name : name.split("\\.")) {
                    if (context instanceof Map) {
                        context = ((Map) context).get(child_name);
                    } else if (context != null) {
                        for (java.lang.reflect.Field field : context.getClass().getFields()) {
                            if (field.getName().equals(child_name)) {
                                try {
                                    context = field.get(context);
                                } catch (IllegalAccessException e) {
                                    // An access failure is logged and yields null for the rest of
                                    // the path.
                                    Log.e("Mutation", "Failed to set field", e);
                                    context = null;
                                }
                                break;
                            }
                        }

                    }
                }
                return context;
            };
        }
        return variableResolver;
    }
}
