/*
 * Checks how a checklist field's condition is evaluated against a pumping part, and how the part's
 * completeness depends on its required visible fields. The part comes from the app's Gson reading
 * JSON whose type is pumping, so it is a Pumping. Each condition is wrapped in a throwaway field
 * and evaluated with the part's own variable resolver.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.eval.Expression;

@RunWith(RobolectricTestRunner.class)
public class ChecklistFieldTest {

    private static final String PUMPING_JSON = "{\"type\":\"pumping\",\"uuid\":\"p1\",\"volume\":\"12\",\"checklist_id\":7,"
            + "\"checklist_fields\":{\"oil\":{\"label\":\"Olje\",\"value\":\"ja\"},\"note\":{\"label\":\"Merknad\",\"value\":\"\"}}}";

    private static ChecklistField field(String key, boolean required, String condition) {
        ChecklistField field = new ChecklistField();
        field.key = key;
        field.required = required;
        field.condition = condition;
        return field;
    }

    private static boolean visible(WasteDisposalsContainingAssignmentPart part, String condition) {
        // The key does not matter here; only the condition is evaluated.
        return field("x", false, condition).isVisible(part.getVariableResolver());
    }

    @Test
    public void conditionsAreEvaluatedAgainstThePartsValues() {
        Pumping part = (Pumping) JtrApplication.createGson().fromJson(PUMPING_JSON, AssignmentPart.class);

        assertTrue(visible(part, "checklist_fields.oil.value == \"ja\""));
        assertFalse(visible(part, "checklist_fields.oil.value != \"ja\""));
        // Spaces around the condition are ignored, and =~ tests a regex given between slashes.
        assertTrue(visible(part, " checklist_fields.oil.value =~ /^j/ "));
        // "ja" contains "a", so !~ is false.
        assertFalse(visible(part, "checklist_fields.oil.value !~ /a/"));
        // The Java escape leaves the regex ^1\d$, which the volume "12" matches.
        assertTrue(visible(part, "volume =~ /^1\\d$/"));
        // a key the part has no entry for reads as the empty string
        assertTrue(visible(part, "checklist_fields.missing.value == \"\""));
        // The literals true and false are read without regard to case, and a null condition shows
        // the field.
        assertTrue(visible(part, "TRUE"));
        assertFalse(visible(part, "false"));
        assertTrue(visible(part, null));
    }

    @Test
    public void anInvalidConditionIsRefusedByTheBuilderAndLeavesTheFieldVisible() {
        Pumping part = (Pumping) JtrApplication.createGson().fromJson(PUMPING_JSON, AssignmentPart.class);
        try {
            // A single = is not a comparator the builder accepts.
            Expression.Builder.buildComparator("checklist_fields.oil.value = ja");
            fail("invalid comparator accepted");
        } catch (RuntimeException e) {
            assertEquals("Invalid comparator expression: checklist_fields.oil.value = ja", e.getMessage());
        }
        // isVisible does not pass the builder's refusal on. A condition it cannot use, here a bad
        // operator or a regex that does not compile, shows the field.
        assertTrue(visible(part, "checklist_fields.oil.value = ja"));
        assertTrue(visible(part, "checklist_fields.oil.value =~ /[/"));
    }

    @Test
    public void onlyRequiredVisibleFieldsDecideCompleteness() {
        Pumping part = (Pumping) JtrApplication.createGson().fromJson(PUMPING_JSON, AssignmentPart.class);
        Checklist checklist = new Checklist();
        checklist.id = 7;
        checklist.fields = new ChecklistField[]{
                field("oil", true, null),
                field("note", true, "checklist_fields.oil.value == \"ja\""),
        };

        // "note" is shown because oil is "ja", and it is empty
        assertFalse(part.isCompleted(Collections.singletonList(checklist)));
        // the same evaluator follows the value as it changes: "note" is hidden now
        part.checklist_fields.get("oil").value = "nei";
        // note is hidden now, so only oil counts, and oil is filled.
        assertTrue(part.isCompleted(Collections.singletonList(checklist)));
        part.checklist_fields.get("oil").value = "";
        // One empty required visible field is enough to make the part incomplete.
        assertFalse(part.isCompleted(Collections.singletonList(checklist)));
        // a part whose checklist is unknown falls back to complete
        part.checklist_id = 8;
        // The part's checklist_id is looked up in the given list; with no match the part counts as
        // complete.
        assertTrue(part.isCompleted(Collections.singletonList(checklist)));
    }
}
