/*
 * Checks how value mutations merge plain maps into the model objects:
 * UpdateAssignmentValuesMutation into a full Assignment and into the list's LightweightAssignment,
 * and the work log and driving list mutations into WorkLog and LightweightWorkLog. A nested map
 * reaches into parts, observations, checklist fields and work rows by key, updating entries that
 * exist and creating those that do not. Each apply returns whether anything changed. The full
 * objects count changes in local revision fields that start at 1 and are kept apart from the
 * server revision read from JSON. Mutations are tested both fresh and after a write and read with
 * the app's Gson, as a stored queue is.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateValuesMutationTest {

    /**
     * The app's own Gson, which picks the part and mutation classes from their type fields.
     */
    private static final Gson GSON = JtrApplication.createGson();

    /** An assignment as the server's state sends it: an inspection with its start observation, and a pumping. */
    private static final String ASSIGNMENT_JSON = "{\"uuid\":\"a1\",\"revision\":5,\"type\":\"inspection\",\"status\":\"in_progress\","
            + "\"address1\":\"Storgata 1\",\"email\":\"\",\"parts\":{"
            + "\"i1\":{\"type\":\"inspection\",\"uuid\":\"i1\",\"from\":\"K1\",\"observations\":{\"o1\":{\"uuid\":\"o1\",\"type\":\"SI\",\"position\":0}}},"
            + "\"p1\":{\"type\":\"pumping\",\"uuid\":\"p1\",\"checklist_id\":7,\"checklist_fields\":{\"oil\":{\"label\":\"Olje\",\"value\":\"\"}}}}}";

    /**
     * Builds a HashMap from alternating keys and values, so the argument count must be even and
     * the entry order is not kept.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The screens' mutations: a new observation (AssignmentPartPagerAdapter) and a new pumping part (AssignmentActivity). */
    private static UpdateAssignmentValuesMutation newObservationAndPart() {
        ChecklistField checklistField = new ChecklistField();
        checklistField.key = "volume_ok";
        checklistField.label = "Volum kontrollert";
        checklistField.default_value = "nei";
        Map<String, WasteDisposalsContainingAssignmentPart.Field> fields = new LinkedHashMap<>();
        // The part's checklist field is built from a ChecklistField definition, so it takes its
        // label and its default value "nei".
        fields.put(checklistField.key, new WasteDisposalsContainingAssignmentPart.Field(checklistField));
        Map<String, Object> observation = map("uuid", "o2", "type", "RB", "grade", "3", "position", 12.5f,
                "positionEnd", 14f, "remark", "Sprekk", "clock", "0312");
        // A single mutation of the parts key: under i1 it adds observation o2 to the existing
        // inspection, and n1 is a part the assignment does not have yet, typed pumping so that a
        // Pumping is made.
        return new UpdateAssignmentValuesMutation("a1", "parts", map(
                "i1", map("observations", map("o2", observation)),
                "n1", map("type", AssignmentPart.Type.pumping, "uuid", "n1", "title", "Tank 2",
                        "checklist_id", 7, "checklist_description", "Fettutskiller", "checklist_fields", fields)));
    }

    private static void assertObservationAndPartApplied(Assignment assignment) {
        Inspection inspection = (Inspection) assignment.parts.get("i1");
        // o1 from the JSON is kept beside the new o2: observations are merged, not replaced.
        assertEquals(2, inspection.observations.size());
        assertEquals("SI", inspection.observations.get("o1").type);
        Observation observation = inspection.observations.get("o2");
        assertEquals("RB", observation.type);
        assertEquals(12.5f, observation.position, 0f);
        assertEquals(Float.valueOf(14f), observation.positionEnd);
        assertEquals("0312", observation.clock);
        // The counters start at 1, so one change makes 2 for the inspection and for its
        // observations.
        assertEquals(2, inspection.revision);
        assertEquals(2, inspection.observationsRevision);

        Pumping pumping = (Pumping) assignment.parts.get("n1");
        assertEquals(AssignmentPart.Type.pumping, pumping.type);
        assertEquals("Tank 2", pumping.title);
        assertEquals(Integer.valueOf(7), pumping.checklist_id);
        assertEquals("nei", pumping.checklist_fields.get("volume_ok").value);
        assertEquals("Volum kontrollert", pumping.checklist_fields.get("volume_ok").label);
        // The unit is not given in the mutation, so m3 is what the new Pumping starts with.
        assertEquals("m3", pumping.volume_unit);

        assertEquals(2, assignment.revision);
        assertEquals(2, assignment.partsRevision);
        // Assignment has its own revision field, which hides the inherited one. Read through the
        // LightweightAssignment type, the server's 5 is untouched.
        assertEquals(5, ((LightweightAssignment) assignment).revision);
    }

    @Test
    public void valuesAreMergedIntoTheAssignmentGraph() {
        Assignment assignment = GSON.fromJson(ASSIGNMENT_JSON, Assignment.class);

        // email and date each change the assignment, taking revision from 1 to 3, while
        // partsRevision stays at 1 because no part changed.
        assertTrue(new UpdateAssignmentValuesMutation("a1", "email", "post@firma.no").applyToAssignment(assignment));
        assertTrue(new UpdateAssignmentValuesMutation("a1", "date", 1700049600L).applyToAssignment(assignment));
        assertEquals("post@firma.no", assignment.email);
        assertEquals(1700049600L, assignment.date);
        assertEquals(3, assignment.revision);
        assertEquals(1, assignment.partsRevision);
        // the same value again is no change
        assertFalse(new UpdateAssignmentValuesMutation("a1", "email", "post@firma.no").applyToAssignment(assignment));
        assertEquals(3, assignment.revision);

        // a field of a part, and a checklist value of another
        assertTrue(new UpdateAssignmentValuesMutation("a1", "parts", map(
                "i1", map("from", "K2", "remark", "Rør ok"),
                "p1", map("checklist_fields", map("oil", map("value", "ja"))))).applyToAssignment(assignment));
        Inspection inspection = (Inspection) assignment.parts.get("i1");
        assertEquals("K2", inspection.from);
        assertEquals("Rør ok", inspection.remark);
        assertTrue(inspection.revision > 1);
        // Only i1's own fields changed, so its observations counter stays at 1.
        assertEquals(1, inspection.observationsRevision);
        Pumping pumping = (Pumping) assignment.parts.get("p1");
        assertEquals("ja", pumping.checklist_fields.get("oil").value);
        // The label from the JSON survives, because only value was given for oil.
        assertEquals("Olje", pumping.checklist_fields.get("oil").label);
        assertEquals(2, pumping.revision);
        assertEquals(2, pumping.checklistFieldsRevision);
        // The whole nested change counts once: revision goes from 3 to 4, and partsRevision from 1
        // to 2.
        assertEquals(4, assignment.revision);
        assertEquals(2, assignment.partsRevision);
        assertEquals(5, ((LightweightAssignment) assignment).revision);
    }

    @Test
    public void newObservationAndPartApplyLiveAndAfterTheQueue() {
        Assignment live = GSON.fromJson(ASSIGNMENT_JSON, Assignment.class);
        assertTrue(newObservationAndPart().applyToAssignment(live));
        assertObservationAndPartApplied(live);

        // the stored queue: written with the app's Gson and read back before it is applied
        String stored = GSON.toJson(newObservationAndPart(), Mutation.class);
        Mutation restored = GSON.fromJson(stored, Mutation.class);
        Assignment queued = GSON.fromJson(ASSIGNMENT_JSON, Assignment.class);
        // After the round trip the values are what Gson read from JSON, not the enum, Field and
        // float objects built above, and the result must be the same.
        assertTrue(((UpdateAssignmentValuesMutation) restored).applyToAssignment(queued));
        assertObservationAndPartApplied(queued);
    }

    @Test
    public void theListEntryIsUpdatedWithoutItsServerRevision() {
        // The list entry is read from the same JSON, so its revision is the server's 5.
        LightweightAssignment entry = GSON.fromJson(ASSIGNMENT_JSON, LightweightAssignment.class);
        // The map constructor sets several values in one mutation.
        UpdateAssignmentValuesMutation address = new UpdateAssignmentValuesMutation("a1",
                map("address1", "Kirkeveien 3", "address2", "0350 Oslo"));
        assertTrue(address.applyToLightweightAssignment(entry));
        assertEquals("Kirkeveien 3", entry.address1);
        assertEquals("0350 Oslo", entry.address2);
        // Applying to a list entry does not move its revision.
        assertEquals(5, entry.revision);
        // the list entry has no parts or email: nothing to change there
        assertFalse(newObservationAndPart().applyToLightweightAssignment(entry));
        assertFalse(new UpdateAssignmentValuesMutation("a1", "email", "post@firma.no").applyToLightweightAssignment(entry));
        assertEquals(5, entry.revision);
    }

    @Test
    public void workLogAndDrivingListValuesAreMergedIntoTheWorkLog() {
        String json = "{\"uuid\":\"w1\",\"revision\":9,\"status\":\"in_progress\",\"address1\":\"Gårdsvei 2\","
                + "\"work_rows\":{\"r0\":{\"date\":\"2024-05-02\",\"hours_1\":\"4\",\"note\":\"\"}}}";
        WorkLog workLog = GSON.fromJson(json, WorkLog.class);
        Map<String, Object> newRow = map("date", "2024-05-03", "hours_1", "7,5", "waste_amounts", map("12", "3"));
        assertTrue(new UpdateWorkLogValuesMutation("w1", "work_rows", map(
                "r0", map("note", "Spyling"), "r1", newRow)).applyToWorkLog(workLog));
        assertEquals("Spyling", workLog.work_rows.get("r0").note);
        // hours_1 of r0 was not in the map and keeps "4".
        assertEquals("4", workLog.work_rows.get("r0").hours_1);
        WorkLog.WorkRow row = workLog.work_rows.get("r1");
        assertEquals("7,5", row.hours_1);
        // waste_amounts is merged by key, and the key is kept as the string "12".
        assertEquals("3", row.waste_amounts.get("12"));
        // A new row leaves the fields it was not given at null.
        assertNull(row.hours_2);
        assertEquals(2, workLog.revision);
        assertEquals(2, workLog.workRowsRevision);
        // As with assignments, the server revision 9 sits in the inherited field and stays.
        assertEquals(9, ((LightweightWorkLog) workLog).revision);

        // The driving list values go through the stored-queue round trip, so the integer 2 comes
        // back from JSON before it is set on the int field.
        String stored = GSON.toJson(new UpdateDrivingListValuesMutation("w1", map("note", "Tømt", "additional_operator_count", 2)), Mutation.class);
        UpdateDrivingListValuesMutation restored = (UpdateDrivingListValuesMutation) GSON.fromJson(stored, Mutation.class);
        assertTrue(restored.applyToWorkLog(workLog));
        assertEquals("Tømt", workLog.note);
        assertEquals(2, workLog.additional_operator_count);
        // A further change raises the revision past 2.
        assertTrue(workLog.revision > 2);

        LightweightWorkLog entry = GSON.fromJson(json, LightweightWorkLog.class);
        // The list entry takes the value but keeps its server revision 9.
        assertTrue(new UpdateWorkLogValuesMutation("w1", "has_seen_info", true).applyToLightweightWorkLog(entry));
        assertTrue(entry.has_seen_info);
        assertEquals(9, entry.revision);
    }
}
