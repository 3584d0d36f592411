/*
 * Robolectric tests drive the assignment screen as a user does: log in, start the main activity,
 * tap a list row or the new-assignment menu, type into fields and click dialog buttons. They then
 * poll the in-process backend's tenant store until the change has arrived through sync. The
 * helpers share the current MainActivity and tenant id, so startMain must run first in each test.
 * shown and preview build the next activity from the intent the previous one started. Backend
 * reads lock the tenant object, and some tests hold that lock to keep the backend from answering.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;
import no.melmeren.apps.jtr.oppdrag.activity.PreviewActivity;
import no.melmeren.apps.jtr.oppdrag.comm.StateResponse;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

/**
 * The assignment screen, opened from the main screen as a person does it, its changes checked
 * where they land: on the backend.
 */
@Config(qualifiers = "w400dp-h900dp")
public class AssignmentScreenTest extends BackendTest {
    /**
     * Uuids of assignments already present on the test backend; WASTE_DISPOSAL is opened under
     * tenant 2, the other two under tenant 1.
     */
    private static final String INSPECTION = "00000000-0000-4000-8000-0000000000c9";
    private static final String PUMPING = "00000000-0000-4000-8000-0000000000ca";
    private static final String WASTE_DISPOSAL = "00000000-0000-4000-8000-0000000000cc";

    /**
     * Set by startMain; every row tap, menu click and started-intent lookup goes through this
     * activity.
     */
    private MainActivity main;
    /**
     * Read by onBackend, so it must match the tenant startMain switched to.
     */
    private int tenantId = 1;

    private void startMain(String email, String password, int tenant) throws Exception {
        loggedIn(app(), email, password);
        // The tenant is only set when it differs from the current one.
        if (app().getTenantId() != tenant) app().setTenantId(tenant);
        tenantId = tenant;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.assignments_list);
        // Rows must exist before tapRow can find a child to click.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    private Assignment onBackend(String uuid) {
        // The lock keeps the read from overlapping the backend's own updates; the result is null
        // until a new assignment has synced up.
        synchronized (backend.tenant(tenantId)) {
            return backend.tenant(tenantId).assignments.get(uuid);
        }
    }

    /** The row of the main list is tapped, and the screen it starts is shown. */
    private AssignmentActivity openFromList(String uuid) throws Exception {
        tapRow(uuid);
        return shown();
    }

    private void tapRow(String uuid) {
        RecyclerView list = main.findViewById(R.id.assignments_list);
        // Measured and laid out by hand so the RecyclerView creates its row views without a
        // window; the height is large enough for the seeded rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by their LightweightAssignment tag; if none matches, nothing is
            // clicked and shown then finds no started intent.
            if (((LightweightAssignment) row.getTag()).uuid.equals(uuid)) row.performClick();
        }
    }

    /** A new assignment of the type named in the menu of the main screen. */
    private AssignmentActivity createFromMenu(String type) throws Exception {
        main.findViewById(R.id.new_assignment_button).performClick();
        // The popup item is picked by its visible label.
        MainScreenTest.clickPopupItem(type);
        return shown();
    }

    /** The screen started from the main screen, once it shows its assignment. */
    private AssignmentActivity shown() throws InterruptedException {
        // Each call takes the next recorded intent, so this must follow exactly one tap or menu
        // click.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AssignmentActivity.class.getName(), intent.getComponent().getClassName());
        AssignmentActivity activity = Robolectric.buildActivity(AssignmentActivity.class, intent).setup().get();
        // Polls until the title is filled, which the screen only does after its assignment has
        // loaded.
        waitFor(() -> ((TextView) activity.findViewById(R.id.title_textview)).length() > 0);
        return activity;
    }

    /** The send button of the assignment screen, and the preview it opens. */
    private static PreviewActivity preview(AssignmentActivity activity) {
        activity.findViewById(R.id.send_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The assertion separates a preview from a refusal, which starts nothing and shows a
        // toast.
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        // Focus comes first so focus-driven behaviour runs as on a device; the looper is then
        // idled so tasks posted by the change run before the next step.
        field.requestFocus();
        field.setText(text);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openAnAssignmentFromTheMainList() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = openFromList(INSPECTION);
        // An existing assignment gets this title with its type label in parentheses; compare the
        // new-assignment title in createANewAssignmentFromTheMenu.
        assertEquals("Rediger oppdrag (Rørinspeksjon)", ((TextView) activity.findViewById(R.id.title_textview)).getText().toString());
        assertEquals("Strandgaten 15, 5013 Bergen", ((TextView) activity.findViewById(R.id.location_edittext)).getText().toString());
        assertEquals("Per Olsen", ((TextView) activity.findViewById(R.id.contact_edittext)).getText().toString());
    }

    @Test
    public void theScreenTurnsBeforeItsAssignmentArrives() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        ActivityController<AssignmentActivity> screen;
        // the backend is slow to answer: the screen is turned while it waits
        synchronized (backend.tenant(1)) {
            // Tap, build and recreate happen while the lock is held, so the configuration change
            // comes before any backend answer.
            tapRow(INSPECTION);
            screen = Robolectric.buildActivity(AssignmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            screen.recreate();
        }
        // get() returns the recreated instance, which must still load its assignment once the lock
        // is released.
        AssignmentActivity activity = screen.get();
        waitFor(() -> ((TextView) activity.findViewById(R.id.title_textview)).length() > 0);
    }

    @Test
    public void createANewAssignmentFromTheMenu() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = createFromMenu("Spyling");
        String uuid = activity.getIntent().getStringExtra("assignmentUuid");
        assertEquals("Nytt oppdrag (Spyling)", ((TextView) activity.findViewById(R.id.title_textview)).getText().toString());
        // Creation reaches the backend asynchronously, so the test waits before reading it.
        waitFor(() -> onBackend(uuid) != null);
        // The menu label "Spyling" maps to the flushing type.
        assertEquals(LightweightAssignment.Type.flushing, onBackend(uuid).type);
        assertEquals(LightweightAssignment.Status.draft, onBackend(uuid).status);
        // The operator is filled from the logged-in user.
        assertEquals("Ola Nordmann", onBackend(uuid).operator);
    }

    @Test
    public void backOnAnEmptyNewAssignmentAsksToDeleteIt() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = createFromMenu("Rørinspeksjon");
        String uuid = activity.getIntent().getStringExtra("assignmentUuid");
        // Reads the private sync state by reflection to learn which revision this device has
        // recorded for each assignment.
        StateResponse device = ReflectionHelpers.getField(app().getModelSyncManager(), "state");
        // Waits until the backend revision equals the device's recorded one, so the draft is fully
        // synced before back is pressed; the cast reaches the revision field.
        waitFor(() -> onBackend(uuid) != null && Integer.valueOf(((LightweightAssignment) onBackend(uuid)).revision).equals(device.assignment_revs.get(uuid)));
        activity.findViewById(R.id.back_button).performClick();
        AlertDialog dialog = MainScreenTest.dialog();
        assertEquals("Slette oppdraget?", MainScreenTest.title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Deletion sets deleted_at instead of removing the assignment from the backend.
        waitFor(() -> onBackend(uuid).deleted_at > 0);

        // one typed field is information: back leaves at once
        AssignmentActivity typedIn = createFromMenu("Spyling");
        type(typedIn, R.id.description_edittext, "Kontroll");
        typedIn.findViewById(R.id.back_button).performClick();
        // No dialog appears here: the screen finishes at once.
        assertTrue(typedIn.isFinishing());
    }

    @Test
    public void headerFieldsReachTheBackend() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = createFromMenu("Rørinspeksjon");
        String uuid = activity.getIntent().getStringExtra("assignmentUuid");

        // date: the field takes focus, the picker opens, a day is chosen and confirmed
        activity.findViewById(R.id.date_edittext).requestFocus();
        // Focusing the date field opens the picker, found afterwards by its fragment tag.
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // Selects a day as a tap would; the OK button then commits it to the field.
        picker.onDayOfMonthSelected(2024, Calendar.JUNE, 14);
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ShadowLooper.idleMainLooper();

        // address: typing asks the Geocoder behind Places, a prediction is picked
        Address address = new Address(new Locale("nb", "NO"));
        address.setAddressLine(0, "Storgata 1, 0155 Oslo, Norge");
        address.setCountryCode("NO");
        address.setLatitude(59.913);
        address.setLongitude(10.752);
        // The screen's places client has a Geocoder, reached by reflection; its shadow returns the
        // one prepared address.
        shadowOf((android.location.Geocoder) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "placesClient"), "geocoder"))
                .setFromLocation(Collections.singletonList(address));
        AutoCompleteTextView location = activity.findViewById(R.id.location_edittext);
        type(activity, R.id.location_edittext, "Storgata");
        // Suggestions arrive asynchronously, so the test waits for the adapter before opening the
        // drop-down.
        waitFor(() -> location.getAdapter().getCount() > 0);
        location.showDropDown();
        // The suggestion label drops the country from the address line.
        MainScreenTest.clickPopupItem("Storgata 1, 0155 Oslo");

        // the customer fills the contact and the email
        type(activity, R.id.customer_edittext, "Bergen kommune VA");
        type(activity, R.id.phone_edittext, "400 00 009");
        type(activity, R.id.reference_edittext, "Ref 1");
        type(activity, R.id.po_number_edittext, "PO-1");
        type(activity, R.id.description_edittext, "Kontroll");
        type(activity, R.id.internal_note_edittext, "Nøkkel i postkassen");
        type(activity, R.id.personnel_edittext, "Ola, Kari");
        type(activity, R.id.handbook_edittext, "RIN 01");

        // The handbook is typed last, so the test waits on it before reading the other fields.
        waitFor(() -> onBackend(uuid) != null && "RIN 01".equals(onBackend(uuid).handbook));
        Assignment onBackend = onBackend(uuid);
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The date is stored in seconds, turned into milliseconds as a long and read in GMT.
        date.setTimeInMillis(onBackend.date * 1000L);
        assertEquals(14, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.JUNE, date.get(Calendar.MONTH));
        // The chosen address line is split into two parts, and the country is not stored.
        assertEquals("Storgata 1", onBackend.address1);
        assertEquals("0155 Oslo", onBackend.address2);
        assertEquals("Bergen kommune VA", onBackend.customer);
        assertEquals("Per Olsen", onBackend.contact);
        assertEquals("per.olsen@example.no", onBackend.email);
        assertEquals("400 00 009", onBackend.phone);
        assertEquals("Ref 1", onBackend.reference);
        assertEquals("PO-1", onBackend.po_number);
        assertEquals("Kontroll", onBackend.description);
        assertEquals("Nøkkel i postkassen", onBackend.internal_note);
        assertEquals("Ola, Kari", onBackend.personnel);
        // address, customer and contact start the assignment
        assertEquals(LightweightAssignment.Status.in_progress, onBackend.status);
        assertEquals("Per Olsen", ((TextView) activity.findViewById(R.id.contact_edittext)).getText().toString());
    }

    @Test
    public void addRenameAndDeleteAPart() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = createFromMenu("Slamtømming");
        String uuid = activity.getIntent().getStringExtra("assignmentUuid");
        // Location and customer are typed first so the assignment reaches in_progress before a
        // part is added.
        type(activity, R.id.location_edittext, "Kleppeveien 12, 5300 Kleppestø");
        type(activity, R.id.customer_edittext, "Askøy Boligsameie");
        waitFor(() -> onBackend(uuid) != null && onBackend(uuid).status == LightweightAssignment.Status.in_progress);

        activity.findViewById(R.id.add_assignment_part_button).performClick();
        AlertDialog dialog = MainScreenTest.dialog();
        ((EditText) dialog.findViewById(R.id.assignment_part_title_edittext)).setText("Fettutskiller kjøkken");
        ((AutoCompleteTextView) dialog.findViewById(R.id.secondary_edittext)).showDropDown();
        // Picking the secondary item sets the part's checklist, checked below as id 1.
        MainScreenTest.clickPopupItem("Fettutskiller");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> onBackend(uuid).parts.size() == 1);
        // The new part arrives as a Pumping, since a new map entry is built with the class of its
        // type.
        Pumping part = (Pumping) onBackend(uuid).parts.values().iterator().next();
        assertEquals("Fettutskiller kjøkken", part.title);
        assertEquals(Integer.valueOf(1), part.checklist_id);

        // The part's page and its edit button are built only after the part exists, so the test
        // waits for them.
        waitFor(() -> activity.findViewById(R.id.edit_pumping_name_button) != null);
        activity.findViewById(R.id.edit_pumping_name_button).performClick();
        dialog = MainScreenTest.dialog();
        ((EditText) dialog.findViewById(R.id.assignment_part_title_edittext)).setText("Fettutskiller kantine");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename reaches the backend as a change to one entry of the parts map.
        waitFor(() -> "Fettutskiller kantine".equals(onBackend(uuid).parts.get(part.uuid).title));

        activity.findViewById(R.id.delete_pumping_button).performClick();
        MainScreenTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> onBackend(uuid).parts.isEmpty());
    }

    @Test
    public void recipientsAreCheckedAndUnchecked() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = openFromList(INSPECTION);
        // Recipient rows are added after the screen loads, so the test waits for the first one.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.recipients_container)).getChildCount() > 0);
        CheckBox checkbox = ((ViewGroup) activity.findViewById(R.id.recipients_container)).getChildAt(0).findViewById(R.id.checkbox);
        assertEquals("Driftsleder VA", checkbox.getText().toString());
        checkbox.performClick();
        waitFor(() -> onBackend(INSPECTION).recipients.size() == 1);
        assertEquals("drift@example.no", onBackend(INSPECTION).recipients.get(0).email);
        checkbox.performClick();
        // A second click unchecks the box and removes the recipient again.
        waitFor(() -> onBackend(INSPECTION).recipients.isEmpty());
    }

    @Test
    public void aSupportDocumentOpensItsPage() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = openFromList(INSPECTION);
        View menuButton = activity.findViewById(R.id.btn_menu_support);
        // The menu button becomes visible only once support documents are known.
        waitFor(() -> menuButton.getVisibility() == View.VISIBLE);
        menuButton.performClick();
        MainScreenTest.clickPopupItem("Veileder for rørinspeksjon");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getData().toString();
        assertEquals(activity.getString(R.string.app_backend) + "support/" + INSPECTION
                + "/media/00000000-0000-4000-8000-000000000065.txt", url);
        // Fetches the address from the running test backend to show it serves a non-empty page.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).length() > 0);
        }
    }

    @Test
    public void wasteDisposalsAreAddedEditedAndDeleted() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = createFromMenu("Spyling");
        String uuid = activity.getIntent().getStringExtra("assignmentUuid");
        activity.findViewById(R.id.add_disposal_button).performClick();
        AlertDialog dialog = MainScreenTest.dialog();
        // The add button opens an empty form inside the dialog.
        dialog.findViewById(R.id.waste_disposal_add_button).performClick();
        ((EditText) dialog.findViewById(R.id.waste_type_edittext)).setText("Septikslam");
        ((EditText) dialog.findViewById(R.id.disposal_location_edittext)).setText("Rensestasjon Nord");
        ((EditText) dialog.findViewById(R.id.amount_edittext)).setText("3.5");
        ((EditText) dialog.findViewById(R.id.comment_edittext)).setText("Full tank");
        dialog.findViewById(R.id.save_button).performClick();
        waitFor(() -> onBackend(uuid) != null && onBackend(uuid).waste_disposals.size() == 1);
        WasteDisposal added = onBackend(uuid).waste_disposals.values().iterator().next();
        // Waste type and location names typed into the form are stored as ids, while the amount
        // stays the typed string.
        assertEquals(1, added.waste_type_id);
        assertEquals(1, added.disposal_location_id);
        assertEquals("3.5", added.amount);
        assertEquals("Full tank", added.comment);

        ViewGroup list = dialog.findViewById(R.id.waste_disposal_list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Septikslam levert på Rensestasjon Nord - 3.5 tonn (Full tank)",
                ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        list.getChildAt(0).findViewById(R.id.edit_button).performClick();
        // Edit swaps the row into a form prefilled with the stored amount.
        EditText amount = list.getChildAt(0).findViewById(R.id.amount_edittext);
        assertEquals("3.5", amount.getText().toString());
        amount.setText("4");
        list.getChildAt(0).findViewById(R.id.save_button).performClick();
        waitFor(() -> "4".equals(onBackend(uuid).waste_disposals.get(added.uuid).amount));

        // Waits until the saved row is shown again with its delete button enabled before the next
        // step.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.delete_button).isEnabled());

        // a change from another device refills the list while the row is open again: the dialog works again
        list.getChildAt(0).findViewById(R.id.edit_button).performClick();
        // A second device logged in as the same user makes an unrelated change to the same
        // assignment.
        JtrApplication other = loggedIn(newDevice("other"), "ola@example.no", "ola123");
        other.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(uuid, "description", "Kontroll"));
        waitFor(() -> "Kontroll".equals(onBackend(uuid).description));
        // The sync pulls that change and refills the list, which drops the open edit form (no save
        // button remains).
        app().getModelSyncManager().requestSync();
        waitFor(() -> list.getChildAt(0).findViewById(R.id.save_button) == null);
        // After the refill the dialog's confirm and add buttons must still work.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.waste_disposal_add_button).getVisibility());
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        waitFor(() -> onBackend(uuid).waste_disposals.isEmpty());
    }

    @Test
    public void sendThroughThePreview() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = openFromList(INSPECTION);
        // an observation on the inspection's page
        ViewPager pager = activity.findViewById(R.id.assignments_parts_pager);
        // Pages are added asynchronously, so the test waits before reaching the current one.
        waitFor(() -> pager.getChildCount() > 0);
        pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.add_observation_button).performClick();
        AlertDialog form = MainScreenTest.dialog();
        ((TextView) form.findViewById(R.id.type_edittext)).setText("Tilstopping (TL)");
        ((TextView) form.findViewById(R.id.position_edittext)).setText("12,5");
        ((TextView) form.findViewById(R.id.grade_edittext)).setText("3");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The observation is stored under the short code from the chosen type label.
        waitFor(() -> ((Inspection) onBackend(INSPECTION).parts.get(PartPagesTest.INSPECTION_PART)).observations.values().stream()
                .anyMatch(observation -> "TL".equals(observation.type)));

        PreviewActivity preview = preview(activity);
        View send = preview.findViewById(R.id.preview_send_button);
        // Send is enabled only once the preview has its report.
        waitFor(send::isEnabled);
        String report = activity.getString(R.string.app_backend) + "report/" + INSPECTION;
        assertEquals(report, shadowOf((WebView) preview.findViewById(R.id.preview_webview)).getLastLoadedUrl());
        try (InputStream page = new URL(report).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // The report is fetched from the test backend and must contain the address, the
            // position and the type with its grade.
            assertTrue(html, html.contains("Strandgaten 15") && html.contains("12.5") && html.contains("Tilstopping, Gradering 3"));
        }
        send.performClick();
        assertTrue(preview.isFinishing());
        waitFor(() -> onBackend(INSPECTION).status == LightweightAssignment.Status.report_sent);
    }

    @Test
    public void thePreviewHoldsTheReportWhileImagesHaveNotReachedTheBackend() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        // the system creates the manifest's providers on a device; Robolectric leaves it to the test
        Robolectric.setupContentProvider(PicassoProvider.class, "no.melmeren.apps.jtr.oppdrag.com.squareup.picasso");
        AssignmentActivity activity = openFromList(INSPECTION);
        // an image whose upload is still waiting
        Map<String, Object> image = new HashMap<>();
        // The image names three file hashes that the backend has not received.
        image.put("uuid", "00000000-0000-4000-8000-0000000001f5");
        image.put("imageOriginalFilename", "00000000-0000-4000-8000-0000000001f5.jpg");
        image.put("imageOriginalFileSha1", "1111111111111111111111111111111111111111");
        image.put("imageAnnotatedFileSha1", "2222222222222222222222222222222222222222");
        image.put("imageAnnotatedThumbnailFileSha1", "3333333333333333333333333333333333333333");
        // The image is added by merging one new entry into the images map.
        app().getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(INSPECTION, "images",
                Collections.singletonMap("00000000-0000-4000-8000-0000000001f5", image)));
        waitFor(() -> !onBackend(INSPECTION).images.isEmpty());

        PreviewActivity preview = preview(activity);
        TextView status = preview.findViewById(R.id.preview_status);
        waitFor(() -> preview.findViewById(R.id.spinner).getVisibility() == View.GONE);
        // The count of three matches the three file hashes given for this one image.
        assertEquals("3 bildefil(er) er ikke lastet opp ennå. Vent til synkroniseringen er ferdig og prøv igjen.",
                status.getText().toString());
        // Send stays disabled while any file is missing.
        assertFalse(preview.findViewById(R.id.preview_send_button).isEnabled());
    }

    @Test
    public void sendIsRefusedWhileAPumpingChecklistIsIncomplete() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        AssignmentActivity activity = openFromList(PUMPING);
        activity.findViewById(R.id.send_button).performClick();
        // The toast names the tab of the part whose checklist is incomplete.
        assertEquals("Du må fylle ut sjekklisten for slamtømming i fanen \"Fettutskiller kantine\"",
                ShadowToast.getTextOfLatestToast());
        // A refused send starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendOpensThePreviewOfAnAssignmentWithoutParts() throws Exception {
        startMain("ola@example.no", "ola123", 1);
        synchronized (backend.tenant(1)) {
            // Parts are cleared on the backend under its lock before the screen opens, so it loads
            // an assignment without a parts map.
            onBackend(INSPECTION).parts = null;
        }
        AssignmentActivity activity = openFromList(INSPECTION);
        activity.findViewById(R.id.send_button).performClick();
        assertEquals(PreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void completeAWasteDisposalAssignment() throws Exception {
        // The waste disposal assignment belongs to tenant 2, so another user logs in and startMain
        // switches tenant.
        startMain("kari@example.no", "kari123", 2);
        AssignmentActivity activity = openFromList(WASTE_DISPOSAL);
        View complete = activity.findViewById(R.id.complete_button);
        waitFor(() -> complete.getVisibility() == View.VISIBLE);
        // This type shows a complete button in place of send.
        assertEquals(View.GONE, activity.findViewById(R.id.send_button).getVisibility());
        complete.performClick();
        // Completing finishes the screen at once, and the status reaches the backend through sync.
        assertTrue(activity.isFinishing());
        waitFor(() -> onBackend(WASTE_DISPOSAL).status == LightweightAssignment.Status.completed);
    }
}
