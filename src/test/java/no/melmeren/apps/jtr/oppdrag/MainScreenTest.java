/*
 * Drives MainActivity and ChatMessagesActivity through their views on a 400x900 dp screen, against
 * the local server. The tests cover the lists, search and filter, popup menus, dialogs, the online
 * switch, the new-version button, logout, chat, and the sync error while the server is down.
 * Helpers read list rows by their first address line, find popup menus among all window roots by
 * reflection, collect the visible texts of a view tree and fetch the latest dialog. Effects are
 * checked on screen and in the server's tenant model, which is read under the tenant object's
 * lock.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import no.melmeren.apps.jtr.oppdrag.activity.ChatMessagesActivity;
import no.melmeren.apps.jtr.oppdrag.activity.LoginActivity;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;
import no.melmeren.apps.jtr.oppdrag.util.LocationTrackingService;

/**
 * The main screen, driven as a person does, over the backend stand-in, on a phone-sized screen.
 */
@Config(qualifiers = "w400dp-h900dp")
public class MainScreenTest extends BackendTest {

    /**
     * Advances the main looper's clock by 50 ms and runs the tasks due within that time, so
     * delayed posts are run too.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Logs in, chooses the tenant and opens the main screen once its lists are shown. */
    MainActivity openMain(String email, String password, int tenantId) throws InterruptedException {
        // The tenant is set only when it differs, since a user with one tenant already has it set
        // at login.
        JtrApplication app = loggedIn(app(), email, password);
        if (app.getTenantId() != tenantId) app.setTenantId(tenantId);
        // setup() takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> {
            idle();
            // Both lists must show at least one row; rows counts only views laid out on screen.
            return rows(main, R.id.assignments_list).size() > 0 && rows(main, R.id.work_logs_list).size() > 0;
        });
        return main;
    }

    /** The first address line of each row on screen. */
    static List<String> rows(MainActivity main, int listId) {
        // Counts attached child views, not adapter items, so rows scrolled off screen are missing.
        RecyclerView list = main.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.address_1)).getText().toString());
        }
        return rows;
    }

    static View row(MainActivity main, int listId, String address) {
        RecyclerView list = main.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Returns the first row whose address matches; with duplicate addresses, later ones
            // cannot be reached.
            if (((TextView) row.findViewById(R.id.address_1)).getText().toString().equals(address)) return row;
        }
        throw new AssertionError("No row " + address);
    }

    /** The items of the popup menu last shown (androidx PopupMenu, shown in a window of its own). */
    static ListView popup() {
        // WindowManagerGlobal keeps the root view of every added window in the private field
        // mViews; the popup has a window of its own, so it is not found under the activity.
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                android.view.WindowManagerGlobal.class, "getInstance"), "mViews");
        // Searches from the last-added window backwards, so the newest popup is found first.
        for (int i = windows.size() - 1; i >= 0; i--) {
            ListView items = find(windows.get(i), ListView.class);
            if (items != null) return items;
        }
        throw new AssertionError("No popup menu");
    }

    static List<String> popupItems() {
        ListView items = popup();
        List<String> titles = new ArrayList<>();
        // Titles come from String.valueOf of each adapter item.
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(String.valueOf(items.getAdapter().getItem(i)));
        return titles;
    }

    static void clickPopupItem(String title) {
        ListView items = popup();
        // The title is used as the assertion message, so a failure names the missing item.
        int position = popupItems().indexOf(title);
        assertTrue(title, position >= 0);
        // The click goes through the ListView's item listener without a row view.
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
        idle();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first, children in order; the first match wins, including the view itself.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts shown in the view and its children. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static String title(AlertDialog dialog) {
        // The title view is androidx's alertTitle inside the dialog's layout.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static AlertDialog dialog() {
        // Asserts the latest dialog is still showing, so one already dismissed is not taken by
        // mistake.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void listsSearchesAndFiltersTheTenantsAssignmentsAndWorkLogs() throws Exception {
        MainActivity main = openMain("kari@example.no", "kari123", 1);
        // Rows follow the list's order, and the same address may appear twice.
        assertEquals(List.of("Strandgaten 15", "Kleppeveien 10", "Kleppeveien 10"), rows(main, R.id.assignments_list));
        assertEquals(List.of("Fjellveien 3", "Kleppeveien 10"), rows(main, R.id.work_logs_list));

        EditText search = main.findViewById(R.id.assignment_search);
        // Upper-case input still finds the row, so the search ignores case.
        search.setText("STRAND");
        idle();
        assertEquals(List.of("Strandgaten 15"), rows(main, R.id.assignments_list));
        // The search is cleared first, so only the checkbox filter decides the rows below.
        search.setText("");
        ((CheckBox) main.findViewById(R.id.only_mine_checkbox)).setChecked(true);
        idle();
        assertEquals(List.of("Kleppeveien 10"), rows(main, R.id.assignments_list));
        assertEquals("1002", ((TextView) row(main, R.id.assignments_list, "Kleppeveien 10").findViewById(R.id.display_id)).getText().toString());
    }

    @Test
    public void aWorkLogShowsItsOrderInfoAndOtherOperatorsAndIsRefused() throws Exception {
        MainActivity main = openMain("kari@example.no", "kari123", 1);
        row(main, R.id.work_logs_list, "Fjellveien 3").performClick();
        // The order-information dialog opens asynchronously, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        List<String> info = texts(dialog().getWindow().getDecorView());
        assertTrue(info.toString(), info.containsAll(List.of("Oppdragsinformasjon", "Bergen kommune VA",
                "Anne Berg\n400 00 005\nanne.berg@example.no", "Ring før oppmøte", "Spyl fra kum 4 mot kum 7", "txt", "Ledningsspyling")));
        // No shown text contains "sub_order.".
        assertFalse(info.toString(), info.toString().contains("sub_order."));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The popup lists the work log's other operators by name.
        row(main, R.id.work_logs_list, "Fjellveien 3").findViewById(R.id.additional_operators).performClick();
        assertEquals(List.of("Ola Nordmann"), popupItems());

        row(main, R.id.work_logs_list, "Fjellveien 3").findViewById(R.id.options).performClick();
        // The row leaves the list at once; the server's copy is checked separately below.
        clickPopupItem("Avbryte kjørelisten");
        assertEquals(List.of("Kleppeveien 10"), rows(main, R.id.work_logs_list));
        String uuid = "00000000-0000-4000-8000-00000000012d";
        waitFor(() -> {
            // Locked on the tenant, as the server changes it from its own threads.
            synchronized (backend.tenant(1)) {
                return backend.tenant(1).workLogList().stream().noneMatch(log -> log.uuid.equals(uuid));
            }
        });
    }

    @Test
    public void anAssignmentIsDeletedOnlyAfterConfirmation() throws Exception {
        MainActivity main = openMain("kari@example.no", "kari123", 1);
        row(main, R.id.assignments_list, "Strandgaten 15").findViewById(R.id.options).performClick();
        assertEquals(List.of("Rediger", "Slett"), popupItems());
        clickPopupItem("Slett");
        assertEquals("Slett oppdrag i Strandgaten 15?", title(dialog()));
        // Cancelling leaves all three rows.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, rows(main, R.id.assignments_list).size());

        row(main, R.id.assignments_list, "Strandgaten 15").findViewById(R.id.options).performClick();
        clickPopupItem("Slett");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Kleppeveien 10", "Kleppeveien 10"), rows(main, R.id.assignments_list));
        String uuid = "00000000-0000-4000-8000-0000000000c9";
        waitFor(() -> {
            synchronized (backend.tenant(1)) {
                // The server must both mark the assignment deleted and leave it out of its list.
                return backend.tenant(1).assignments.get(uuid).deleted_at > 0
                        && backend.tenant(1).assignmentList().stream().noneMatch(a -> a.uuid.equals(uuid));
            }
        });
    }

    @Test
    public void theOnlineSwitchReachesTheBackendAndStartsLocationLogging() throws Exception {
        // The permission is granted before the activity opens.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = openMain("kari@example.no", "kari123", 1);
        SwitchCompat online = main.getSupportActionBar().getCustomView().findViewById(R.id.online_switch);
        assertFalse(online.isChecked());
        online.performClick();
        // Clicking the switch must start the location-tracking service.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), service.getComponent().getClassName());

        // another device of the same user sees the status the backend keeps
        JtrApplication other = newDevice("other");
        waitFor(() -> {
            try {
                // Logs in again on every pass and reads the first tenant's user_is_online flag;
                // BooleanSupplier cannot throw checked exceptions, so the InterruptedException is
                // wrapped.
                return loggedIn(other, "kari@example.no", "kari123").getTenantsObservable().blockingFirst().get(0).user_is_online;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aNewerAppVersionIsOfferedForDownload() throws Exception {
        MainActivity main = openMain("ola@example.no", "ola123", 1);
        View newVersion = main.findViewById(R.id.new_version_button);
        // The button only becomes visible after some asynchronous work, so the test waits for it.
        waitFor(() -> newVersion.getVisibility() == View.VISIBLE);
        newVersion.performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download link is the app_backend string followed by "app/download".
        assertEquals(main.getString(R.string.app_backend) + "app/download", download.getDataString());
    }

    @Test
    public void logOutLeavesForTheLoginScreen() throws Exception {
        MainActivity main = openMain("ola@example.no", "ola123", 1);
        main.getSupportActionBar().getCustomView().findViewById(R.id.logout_button).performClick();
        idle();
        assertFalse(app().isLoggedIn());
        // The next screen started must be the login activity.
        assertEquals(LoginActivity.class.getName(), StartScreensTest.nextScreen(main));
        assertTrue(main.isFinishing());
    }

    /** The channel's messages on the backend. */
    List<ChatMessage> backendMessages() {
        // Copies the list under the tenant lock, so server threads cannot change it while the test
        // reads it.
        synchronized (backend.tenant(1)) {
            return new ArrayList<>(backend.tenant(1).chatChannels.get("00000000-0000-4000-8000-000000000191").messages);
        }
    }

    @Test
    public void chatMessagesAreReadMarkedReadAndSentToTheOtherDevice() throws Exception {
        MainActivity main = openMain("ola@example.no", "ola123", 1);
        Button chat = main.getSupportActionBar().getCustomView().findViewById(R.id.chat_button);
        // The count in brackets is the number of unread messages: one.
        waitFor(() -> chat.getText().toString().equals("Chat (1)"));
        chat.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessagesActivity.class.getName(), open.getComponent().getClassName());

        // Opens the chat screen with the very intent the button started.
        ChatMessagesActivity messages = Robolectric.buildActivity(ChatMessagesActivity.class, open).setup().get();
        idle();
        List<String> shown = texts(messages.findViewById(R.id.chat_messages));
        assertEquals("Driftssentral", ((TextView) messages.findViewById(R.id.chat_channel_name)).getText().toString());
        // Index 0 is the sender and time line of the first message, index 1 its text.
        assertEquals("Husk bilder av alle kummer i dag.", shown.get(1));
        assertTrue(shown.get(0).startsWith("Kari Hansen - "));
        // Opening the chat resets the button's unread count.
        assertEquals("Chat", chat.getText().toString());
        // Reading marks the message read on the server, leaving no unread user ids.
        waitFor(() -> backendMessages().get(0).unread_by_user_ids.isEmpty());

        ((EditText) messages.findViewById(R.id.message_edittext)).setText("Alle kummer er fotografert");
        messages.findViewById(R.id.message_send_button).performClick();
        idle();
        // The sent message appears at index 1, the text position of the first message shown.
        assertEquals("Alle kummer er fotografert", texts(messages.findViewById(R.id.chat_messages)).get(1));
        waitFor(() -> backendMessages().size() == 2);
        // The new message is unread only by user 2.
        assertEquals(List.of(2), backendMessages().get(1).unread_by_user_ids);

        JtrApplication kari = loggedIn(newDevice("kari"), "kari@example.no", "kari123");
        kari.setTenantId(1);
        AtomicReference<Map<String, ChatChannel>> channels = watch(kari.getModelSyncManager().getChatChannelMapSubject());
        // The other user's device counts one unread message for user 2.
        waitFor(() -> ChatChannel.countUnreadMessages(channels.get(), 2) == 1);
    }

    @Test
    public void offlineTheSyncErrorShowsAndTheChangeIsSentWhenTheBackendReturns() throws Exception {
        MainActivity main = openMain("ola@example.no", "ola123", 1);
        View syncError = main.getSupportActionBar().getCustomView().findViewById(R.id.last_sync_error_icon);
        // Hidden while sync works.
        assertEquals(View.GONE, syncError.getVisibility());
        backend.stop();
        row(main, R.id.assignments_list, "Strandgaten 15").findViewById(R.id.options).performClick();
        clickPopupItem("Slett");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the server stopped, the delete fails to sync and the error icon appears, while the
        // row is already gone locally.
        waitFor(() -> syncError.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Kleppeveien 10", "Kleppeveien 10"), rows(main, R.id.assignments_list));

        backend.start();
        // Once the server is back the pending change is sent and the icon hides again; the server
        // then has the assignment marked deleted.
        waitFor(() -> syncError.getVisibility() == View.GONE);
        synchronized (backend.tenant(1)) {
            assertTrue(backend.tenant(1).assignments.get("00000000-0000-4000-8000-0000000000c9").deleted_at > 0);
        }
    }
}
