/*
 * Drives the assignment screen's part pages under Robolectric through their own views and dialogs,
 * then reads the same part back from tenant 1 of the backend stub. Each test starts with open,
 * which logs in, builds AssignmentActivity for one assignment and type, and returns the pager's
 * current page. The helpers click, press and tap each idle the main looper afterwards, so posted
 * work and newly shown dialogs exist before the next step. Results are read through serverPart,
 * and most checks sit inside waitFor before any assert, so a test does not depend on exactly when
 * an edit reaches the backend.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.util.MultiSpinner;

/**
 * The part pages of the assignment screen (AssignmentPartPagerAdapter), driven as a person does,
 * on the assignments of stubs/backend/data.json.
 */
public class PartPagesTest extends BackendTest {
    /**
     * Uuids from the backend data, each assignment paired with the part the tests read back;
     * START_OBSERVATION and PUMPING_DISPOSAL name rows that already exist there, since the tests
     * edit them without adding them first.
     */
    static final String INSPECTION = "00000000-0000-4000-8000-0000000000c9";
    static final String INSPECTION_PART = "00000000-0000-4000-8000-0000000000d3";
    static final String START_OBSERVATION = "00000000-0000-4000-8000-0000000000d4";
    static final String PUMPING = "00000000-0000-4000-8000-0000000000ca";
    static final String PUMPING_PART = "00000000-0000-4000-8000-0000000000dd";
    static final String PUMPING_DISPOSAL = "00000000-0000-4000-8000-0000000000de";
    static final String TANK_REPORT = "00000000-0000-4000-8000-0000000000cb";
    static final String TANK_REPORT_PART = "00000000-0000-4000-8000-0000000000e7";

    /**
     * The activity built by the latest open call.
     */
    private AssignmentActivity activity;

    /**
     * Logs in, then builds AssignmentActivity with the uuid and type as the intent extras
     * assignmentUuid and assignmentType, and runs it through setup to the resumed state.
     */
    private View open(String uuid, int type) throws Exception {
        JtrApplication app = loggedIn(app(), "ola@example.no", "ola123");
        Intent intent = new Intent(app, AssignmentActivity.class).putExtra("assignmentUuid", uuid).putExtra("assignmentType", type);
        activity = Robolectric.buildActivity(AssignmentActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.assignments_parts_pager);
        // The pager adds its page views after setup, so the wait is needed; without it getChildAt
        // would return null and every later findViewById would fail.
        waitFor(() -> pager.getChildCount() > 0);
        return pager.getChildAt(pager.getCurrentItem());
    }

    /**
     * Holds the tenant object's monitor while reading, so the read does not overlap other code
     * synchronized on it. The cast is unchecked: the caller picks T for the part it expects, as in
     * this.<Inspection>serverPart, and a wrong T fails only where the result is used as T. An
     * unknown assignment uuid throws NullPointerException, and an unknown part gives null.
     */
    private <T extends AssignmentPart> T serverPart(String assignment, String part) {
        synchronized (backend.tenant(1)) {
            return (T) backend.tenant(1).assignments.get(assignment).parts.get(part);
        }
    }

    /**
     * Idles first so that a dialog opened by a just-posted action has been shown, then casts the
     * latest recorded dialog to the AppCompat AlertDialog; the platform dialog of the multi-select
     * spinner is therefore read directly in its own test.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Looks the button up by its DialogInterface constant on the latest dialog, then idles again
     * so that the click's effects, such as a dismissed form or a following dialog, run before the
     * test goes on.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A missing id under root gives a NullPointerException rather than a failed assertion.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * No idle is needed here, because TextWatcher callbacks run inside setText itself; the cast
     * means the id must name a TextView or one of its subclasses.
     */
    private static void setText(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The view of a checklist field, tagged with its definition. */
    private static View checklistField(View root, String key) {
        // Depth-first search in child order, so if two views carry the same key the first one in
        // layout order wins; returns null when nothing matches, and callers use the result without
        // a null check.
        if (root.getTag() instanceof ChecklistField && key.equals(((ChecklistField) root.getTag()).key)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = checklistField(((ViewGroup) root).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A down and an up at the same view-local point and the same timestamp, which the view sees as
     * a tap with no movement; the idle afterwards lets any click the view posts run.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void inspectionFieldsReachTheBackend() throws Exception {
        // Waits only on the conclusion, the later of the two edits, then asserts the weather at
        // once, so the weather must reach the backend no later than the conclusion.
        View page = open(INSPECTION, 0);
        setText(page, R.id.weather_edittext, "Regn");
        setText(page, R.id.conclusion_edittext, "Ledningen er i god stand");
        waitFor(() -> "Ledningen er i god stand".equals(this.<Inspection>serverPart(INSPECTION, INSPECTION_PART).conclusion));
        assertEquals("Regn", this.<Inspection>serverPart(INSPECTION, INSPECTION_PART).weather);
    }

    @Test
    public void observationsAreAddedEditedAndDeletedWithGrades() throws Exception {
        View page = open(INSPECTION, 0);
        click(page, R.id.add_observation_button);
        AlertDialog form = dialog();
        setText(form.getWindow().getDecorView(), R.id.type_edittext, "Tilstopping (TL)");
        // The position is typed with a decimal comma and stored as 12.5f, so the form accepts a
        // comma as the decimal separator.
        setText(form.getWindow().getDecorView(), R.id.position_edittext, "12,5");
        // Type and position alone leave the save button disabled; only entering the grade enables
        // it.
        assertFalse(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        setText(form.getWindow().getDecorView(), R.id.grade_edittext, "3");
        press(DialogInterface.BUTTON_POSITIVE);
        // The type typed as "Tilstopping (TL)" is stored as code TL. With grade 3 the remark is
        // built as "Tilstopping, Gradering 3", and the row heading below shows "Tilstopping
        // (TL3)".
        Predicate<Observation> blocked = o -> "TL".equals(o.type);
        waitFor(() -> find(blocked) != null && "3".equals(find(blocked).grade));
        assertEquals(12.5f, find(blocked).position, 0.001);
        assertEquals("Tilstopping, Gradering 3", find(blocked).remark);

        // The new row, tapped, opens the form on it
        ViewGroup rows = page.findViewById(R.id.observations_container);
        // One add gives three rows. The new observation sits at index 1, while index 0 is the row
        // that opens the start-inspection form, as the next test shows.
        waitFor(() -> rows.getChildCount() == 3);
        View row = rows.getChildAt(1);
        assertEquals("Tilstopping (TL3)", ((TextView) row.findViewById(R.id.heading_textview)).getText().toString());
        click(row, R.id.background_container);
        // Reopening the row's form and changing only the grade to 4 updates the same observation
        // rather than adding one; find(blocked) still returns it.
        setText(dialog().getWindow().getDecorView(), R.id.grade_edittext, "4");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "4".equals(find(blocked).grade));

        // Deleting asks for confirmation first, and only the positive button removes the
        // observation.
        click(rows.getChildAt(1), R.id.delete_observation_button);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> find(blocked) == null);
    }

    /**
     * Rereads the part on every call and returns the first observation the predicate accepts, in
     * map iteration order, or null. Inside a waitFor condition two calls can therefore see
     * different states of the backend.
     */
    private Observation find(Predicate<Observation> which) {
        for (Observation o : this.<Inspection>serverPart(INSPECTION, INSPECTION_PART).observations.values()) {
            if (which.test(o)) return o;
        }
        return null;
    }

    @Test
    public void theStartInspectionDialogSavesTheStartObservation() throws Exception {
        View page = open(INSPECTION, 0);
        ViewGroup rows = page.findViewById(R.id.observations_container);
        click(rows.getChildAt(0), R.id.background_container);
        View form = dialog().getWindow().getDecorView();
        setText(form, R.id.remark_edittext, "Kum 12A");
        // "Vann" is typed, but it is stored as the secondary code "VA", as asserted below.
        setText(form, R.id.secondary_edittext, "Vann");
        setText(form, R.id.position_edittext, "1,5");
        press(DialogInterface.BUTTON_POSITIVE);
        // The remark typed in the start form also becomes the part's title, so waiting on the
        // title shows that the save has arrived.
        waitFor(() -> "Kum 12A".equals(this.<Inspection>serverPart(INSPECTION, INSPECTION_PART).title));
        Observation start = this.<Inspection>serverPart(INSPECTION, INSPECTION_PART).observations.get(START_OBSERVATION);
        assertEquals("SI", start.type);
        assertEquals("Kum 12A", start.remark);
        assertEquals("VA", start.secondary);
        assertEquals(1.5f, start.position, 0.001);
        // Saved over the start observation, under its own uuid
        assertEquals(2, this.<Inspection>serverPart(INSPECTION, INSPECTION_PART).observations.size());
    }

    @Test
    public void aGuaranteeCertificateIsGenerated() throws Exception {
        View page = open(INSPECTION, 0);
        View button = page.findViewById(R.id.add_guarantee_certificate_button);
        // The button is visible while the part has no certificate yet.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AlertDialog form = dialog();
        // Setting the label on the spinner's id chooses the certificate type; the attachment
        // awaited below carries certificate id "1" for this label.
        setText(form.getWindow().getDecorView(), R.id.guarantee_certificate_spinner, "Garantibevis tetthetsprøving");
        setText(form.getWindow().getDecorView(), R.id.gnr_edittext, "38");
        setText(form.getWindow().getDecorView(), R.id.bnr_edittext, "112");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> {
            for (Attachment a : this.<Inspection>serverPart(INSPECTION, INSPECTION_PART).attachments.values()) {
                if ("1".equals(a.guarantee_certificate_id)) return true;
            }
            return false;
        });
        // The bnr typed in the certificate form is also written onto the part itself.
        assertEquals("112", this.<Inspection>serverPart(INSPECTION, INSPECTION_PART).bnr);
        // The certificate comes back to the page, which then offers no second one
        waitFor(() -> button.getVisibility() == View.GONE);
    }

    @Test
    public void pumpingChecklistFieldsFollowTheirConditionsAndManholeType() throws Exception {
        View page = open(PUMPING, 3);
        View description = checklistField(page, "avvik_beskrivelse");
        // The description field starts hidden, because its condition depends on the avvik answer,
        // which is not "Ja" yet.
        assertEquals(View.GONE, description.getVisibility());
        Spinner deviation = checklistField(page, "avvik").findViewById(R.id.checklist_item_spinner);
        // Selects "Ja" by its position in the spinner's ArrayAdapter; getPosition returns -1 for a
        // label the adapter lacks.
        deviation.setSelection(((android.widget.ArrayAdapter<String>) deviation.getAdapter()).getPosition("Ja"));
        waitFor(() -> description.getVisibility() == View.VISIBLE);
        ((EditText) description.findViewById(R.id.checklist_item_text)).setText("Lekkasje i lokk");
        // The text edit and the manhole choice are both awaited on the backend after this click,
        // so neither depends on the other's timing.
        click(page, R.id.manhole_oilseparator);
        waitFor(() -> "Lekkasje i lokk".equals(this.<Pumping>serverPart(PUMPING, PUMPING_PART).checklist_fields.get("avvik_beskrivelse").value));
        assertEquals("Ja", this.<Pumping>serverPart(PUMPING, PUMPING_PART).checklist_fields.get("avvik").value);
        waitFor(() -> this.<Pumping>serverPart(PUMPING, PUMPING_PART).manhole_type == Pumping.ManholeType.oilSeparator);
    }

    @Test
    public void aMultiSelectChangedOnAnotherDeviceCanBeChosenBack() throws Exception {
        // A second device, logged in as another user on tenant 1, watches the assignment until it
        // has loaded, so its mutation applies to a known assignment.
        View page = open(PUMPING, 3);
        MultiSpinner equipment = checklistField(page, "utstyr").findViewById(R.id.checklist_item_spinner);
        JtrApplication tablet = loggedIn(newDevice("tablet"), "kari@example.no", "kari123");
        tablet.setTenantId(1);
        AtomicReference<Assignment> onTablet = watch(tablet.getModelSyncManager().getAssignmentObservable(PUMPING));
        waitFor(() -> onTablet.get() != null);
        // The values nest as part uuid, then checklist_fields, then field key, then value, so only
        // the utstyr value changes, to "Kamera".
        tablet.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(PUMPING, "parts",
                Map.of(PUMPING_PART, Map.of("checklist_fields", Map.of("utstyr", Map.of("value", "Kamera"))))));
        waitFor(() -> "Kamera".equals(this.<Pumping>serverPart(PUMPING, PUMPING_PART).checklist_fields.get("utstyr").value));
        // The first device only picks up the tablet's change after this sync request; its spinner
        // then shows Kamera as the selected item.
        app().getModelSyncManager().requestSync();
        waitFor(() -> "Kamera".equals(equipment.getSelectedItem()));
        // The person takes the camera off again
        equipment.performClick();
        ShadowLooper.idleMainLooper();
        // The multi-select opens a platform AlertDialog, not the AppCompat one that dialog() casts
        // to.
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Kamera is choice 2 and checked. Clicking it unchecks it, and confirming with nothing
        // checked saves the value as an empty string.
        assertTrue(choices.isItemChecked(2));
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "".equals(this.<Pumping>serverPart(PUMPING, PUMPING_PART).checklist_fields.get("utstyr").value));
    }

    @Test
    public void tankReportChecklistFieldsFollowTheirConditions() throws Exception {
        View page = open(TANK_REPORT, 5);
        View description = checklistField(page, "avvik_beskrivelse");
        Spinner deviation = checklistField(page, "avvik").findViewById(R.id.checklist_item_spinner);
        deviation.setSelection(((android.widget.ArrayAdapter<String>) deviation.getAdapter()).getPosition("Ja"));
        waitFor(() -> description.getVisibility() == View.VISIBLE);
        ((Spinner) page.findViewById(R.id.entry_ok_spinner)).setSelection(2);
        waitFor(() -> "Ikke OK".equals(this.<TankReportPart>serverPart(TANK_REPORT, TANK_REPORT_PART).entry_ok));
        assertEquals("Ja", this.<TankReportPart>serverPart(TANK_REPORT, TANK_REPORT_PART).checklist_fields.get("avvik").value);
        // Switching back to "Nei" hides the description again, so the condition is checked in both
        // directions.
        deviation.setSelection(((android.widget.ArrayAdapter<String>) deviation.getAdapter()).getPosition("Nei"));
        waitFor(() -> description.getVisibility() == View.GONE);
    }

    @Test
    public void wasteDisposalsOfAPartAreAddedEditedAndDeleted() throws Exception {
        View page = open(PUMPING, 3);
        click(page, R.id.waste_disposal_add_button);
        View form = dialog().getWindow().getDecorView();
        setText(form, R.id.waste_type_edittext, "Septikslam");
        setText(form, R.id.disposal_location_edittext, "Rensestasjon Nord");
        // The amount is stored as the typed string "4,5", unlike an observation's position, which
        // is parsed to a float.
        setText(form, R.id.amount_edittext, "4,5");
        press(DialogInterface.BUTTON_POSITIVE);
        // The existing disposal plus the new one make two; the loop keeps whichever has a
        // different uuid.
        waitFor(() -> this.<Pumping>serverPart(PUMPING, PUMPING_PART).waste_disposals.size() == 2);
        WasteDisposal added = null;
        for (WasteDisposal d : this.<Pumping>serverPart(PUMPING, PUMPING_PART).waste_disposals.values()) {
            if (!d.uuid.equals(PUMPING_DISPOSAL)) added = d;
        }
        // The typed waste type and disposal location are stored as ids, both 1 for these labels.
        assertEquals(1, added.waste_type_id);
        assertEquals(1, added.disposal_location_id);
        assertEquals("4,5", added.amount);

        ViewGroup list = page.findViewById(R.id.waste_disposal_list);
        waitFor(() -> list.getChildCount() == 2);
        // Row 0 is the existing disposal, since the comment edited there lands on
        // PUMPING_DISPOSAL.
        click(list.getChildAt(0), R.id.edit_button);
        setText(dialog().getWindow().getDecorView(), R.id.comment_edittext, "Levert før lunsj");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Levert før lunsj".equals(this.<Pumping>serverPart(PUMPING, PUMPING_PART).waste_disposals.get(PUMPING_DISPOSAL).comment));

        // After the edit, row 0 is still the existing disposal; deleting it asks for confirmation
        // before it is removed.
        click(list.getChildAt(0), R.id.delete_button);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !this.<Pumping>serverPart(PUMPING, PUMPING_PART).waste_disposals.containsKey(PUMPING_DISPOSAL));
    }

    @Test
    public void theMapDialogSetsTheTankLocationLooksUpFeaturesAndReportsAMissingTank() throws Exception {
        View page = open(PUMPING, 3);
        click(page, R.id.norkart_show_location_dialog_button);
        View map = dialog().getWindow().getDecorView();
        View mapView = map.findViewById(R.id.mapview);
        // The taps below are placed relative to the map's centre, so the map must have been laid
        // out with a real size.
        assertTrue(mapView.getWidth() > 0 && mapView.getHeight() > 0);

        // Move the tank: a tap beside it, then "Bruk posisjonen"
        click(map, R.id.button_norkart_update_location);
        // Tapping 60 pixels right of the centre chooses a point east of it, so the stored
        // longitude must end up above the old 5.2236.
        tap(mapView, mapView.getWidth() / 2f + 60, mapView.getHeight() / 2f);
        click(map, R.id.button_norkart_select_location);
        waitFor(() -> !"5.2236".equals(this.<Pumping>serverPart(PUMPING, PUMPING_PART).tank_lon));
        Pumping moved = serverPart(PUMPING, PUMPING_PART);
        assertTrue(Double.parseDouble(moved.tank_lon) > 5.2236);
        // The dialog shows the chosen position as "lat,lon", built from the same strings that are
        // stored on the part.
        assertEquals(moved.tank_lat + "," + moved.tank_lon, ((TextView) map.findViewById(R.id.tank_coordinate_textview)).getText().toString());

        // Report the tank as missing from the register
        click(map, R.id.button_norkart_report_missing_feature);
        View report = dialog().getWindow().getDecorView();
        setText(report, R.id.missing_feature_description_edittext, "Fettutskiller bak kantina");
        click(report, R.id.missing_feature_type_radio_fat_separator);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> this.<Pumping>serverPart(PUMPING, PUMPING_PART).norkart_missing_tank_reports.size() == 1);
        // The stored report is serialized again with the app's own Gson, so the check sees the
        // field names as sent: type from the radio choice, and lon equal to the moved tank's.
        JsonObject sent = app().getGson().toJsonTree(this.<Pumping>serverPart(PUMPING, PUMPING_PART).norkart_missing_tank_reports.values().iterator().next()).getAsJsonObject();
        assertEquals("fat_separator", sent.get("type").getAsString());
        assertEquals(moved.tank_lon, sent.get("lon").getAsString());

        // Moving it again and aborting leaves no chosen position to report
        click(map, R.id.button_norkart_update_location);
        click(map, R.id.button_norkart_abort_location);
        assertEquals(View.GONE, map.findViewById(R.id.button_norkart_report_missing_feature).getVisibility());

        // A tap on the registered tank asks the backend what is there; its window adopts it
        click(map, R.id.button_norkart_go_to_location);
        tap(mapView, mapView.getWidth() / 2f - 60, mapView.getHeight() / 2f);
        waitFor(() -> ((ViewGroup) mapView).getChildCount() > 0);
        ((ViewGroup) mapView).getChildAt(0).performClick();
        // Adopting the feature sets its local id, facility id and area on the part. It also puts
        // the tank back at the feature's longitude of 5.2236, which undoes the earlier move.
        waitFor(() -> "KOPL-0001".equals(this.<Pumping>serverPart(PUMPING, PUMPING_PART).norkart_local_id));
        Pumping adopted = serverPart(PUMPING, PUMPING_PART);
        assertEquals(Integer.valueOf(501), adopted.norkart_facility_id);
        assertEquals("Askøy sør", adopted.norkart_fdv_area);
        assertEquals(5.2236, Double.parseDouble(adopted.tank_lon), 0.0001);
        assertEquals("KOPL-0001", ((TextView) map.findViewById(R.id.norkart_local_id_textview)).getText().toString());
    }
}
