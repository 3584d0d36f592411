/*
 * Builds the home screen from two pager pages and wires each control with RxBinding, binding every
 * subscription to the activity lifecycle. The lists come from the ModelSyncManager observables, so
 * local mutations and sync answers redraw them without a reload. User actions become mutations
 * passed to applyMutation (a new assignment, online status, refusing a work log) or start
 * AssignmentActivity or ChatMessagesActivity. The assignment list is filtered live from the search
 * text and the "only mine" box.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;
import com.jakewharton.rxbinding4.widget.RxTextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.comm.UserCapabilitiesResponse;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.sync.ChangeUserStatusMutation;
import no.melmeren.apps.jtr.oppdrag.sync.CreateAssignmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.RefuseWorkLogMutation;
import no.melmeren.apps.jtr.oppdrag.util.AndroidEnvironmentUtil;
import no.melmeren.apps.jtr.oppdrag.util.AssignmentsAdapter;
import no.melmeren.apps.jtr.oppdrag.util.LayoutListPagerAdapter;
import no.melmeren.apps.jtr.oppdrag.util.TextTranslator;
import no.melmeren.apps.jtr.oppdrag.util.WorkLogUtil;
import no.melmeren.apps.jtr.oppdrag.util.WorkLogsAdapter;

/**
 * The home screen: the assignment list and the work-log list as pages, new assignments, chat, the
 * sync indicators, online status and log out.
 */
public class MainActivity extends BaseActivity {

    private JtrApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        application = (JtrApplication) getApplication();

        // The chat, online and logout controls are looked up in the returned action-bar view, not
        // in the content view.
        View actionBar = showCustomActionBar(R.layout.actionbar_main, false);
        setupModelSyncIndicators(actionBar.findViewById(R.id.last_sync_error_icon),
                actionBar.findViewById(R.id.last_sync_error_backend_icon),
                actionBar.findViewById(R.id.synchronizing_indicator));

        ViewPager viewPager = findViewById(R.id.main_pager);
        // The layouts and the tab titles are paired by index. findViewInPageById later takes the
        // layout id to reach a view inside a page.
        LayoutListPagerAdapter pagerAdapter = new LayoutListPagerAdapter(viewPager,
                new int[]{R.layout.page_assignments, R.layout.page_work_logs},
                new String[]{"Oppdrag", "Arbeidslogger"});
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.main_tabs)).setupWithViewPager(viewPager);

        setupAssignmentList(pagerAdapter);
        setupWorkLogList(pagerAdapter);

        RxView.clicks(findViewById(R.id.new_assignment_button))
                .compose(bindToLifecycle())
                .subscribe(clicked -> showNewAssignmentMenu(findViewById(R.id.new_assignment_button)));

        Button chatButton = actionBar.findViewById(R.id.chat_button);
        RxView.clicks(chatButton)
                .compose(bindToLifecycle())
                .subscribe(clicked -> startActivity(new Intent(this, ChatMessagesActivity.class)));
        // The unread count is recomputed on every emission of the chat map, and on the main thread
        // because it sets button text.
        application.getModelSyncManager().getChatChannelMapSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(channels -> {
                    int unread = ChatChannel.countUnreadMessages(channels, application.getJtrUserId());
                    // For example, 3 unread gives "Chat (3)"; 0 gives plain "Chat".
                    chatButton.setText(unread > 0 ? "Chat (" + unread + ")" : "Chat");
                });

        SwitchCompat onlineSwitch = actionBar.findViewById(R.id.online_switch);
        UserCapabilitiesResponse capabilities = application.getCapabilities();
        // The switch starts from the stored capabilities. skipInitialValue keeps that starting
        // state from being sent as a mutation.
        onlineSwitch.setChecked(capabilities != null && capabilities.user_is_online);
        RxCompoundButton.checkedChanges(onlineSwitch)
                .skipInitialValue()
                .compose(bindToLifecycle())
                .subscribe(isOnline -> {
                    // Applying the mutation sets capabilities.user_is_online locally at once
                    // (ModelSyncManager.apply). That is why updateLocationLogging, called right
                    // after, already sees the new status.
                    application.getModelSyncManager().applyMutation(new ChangeUserStatusMutation(isOnline, System.currentTimeMillis()));
                    application.updateLocationLogging();
                });

        RxView.clicks(actionBar.findViewById(R.id.logout_button))
                .compose(bindToLifecycle())
                .subscribe(clicked -> application.logout());

        View newVersionButton = findViewById(R.id.new_version_button);
        application.getModelSyncManager().getAppVersionObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(appVersion -> {
                    // Shown only when the backend's version code is higher and a download URL
                    // exists; for example, latest 42 with 41 installed shows the button. The click
                    // listener is replaced on each emission, so it opens the newest URL.
                    boolean newer = appVersion.latest_app_version_code > AndroidEnvironmentUtil.getAppVersionCode(this)
                            && appVersion.app_download_url != null;
                    newVersionButton.setVisibility(newer ? View.VISIBLE : View.GONE);
                    newVersionButton.setOnClickListener(v ->
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appVersion.app_download_url))));
                });
    }

    private void setupAssignmentList(LayoutListPagerAdapter pagerAdapter) {
        RecyclerView list = (RecyclerView) pagerAdapter.findViewInPageById(R.layout.page_assignments, R.id.assignments_list);
        EditText search = (EditText) pagerAdapter.findViewInPageById(R.layout.page_assignments, R.id.assignment_search);
        CheckBox onlyMine = (CheckBox) pagerAdapter.findViewInPageById(R.layout.page_assignments, R.id.only_mine_checkbox);
        AssignmentsAdapter adapter = new AssignmentsAdapter(application, true, true);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // combineLatest emits only once all three sources have a value. RxBinding emits the
        // current text and check state on subscribe, and the sync manager emits the assignment
        // list at construction, so the first page appears at once.
        Observable.combineLatest(
                application.getModelSyncManager().getAssignmentListObservable(),
                RxTextView.textChanges(search),
                RxCompoundButton.checkedChanges(onlyMine),
                (assignments, searchText, mine) -> LightweightAssignment.filter(assignments,
                        searchText.toString().toLowerCase(application.getLocale()),
                        mine ? application.getJtrUserId() : null))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(adapter::updateAssignments);

        // A row click and the edit action both open the existing assignment.
        Observable.merge(adapter.getViewClickedObservable(), adapter.getItemEditObservable())
                .compose(bindToLifecycle())
                .subscribe(assignment -> openAssignment(assignment, false));
    }

    private void setupWorkLogList(LayoutListPagerAdapter pagerAdapter) {
        RecyclerView list = (RecyclerView) pagerAdapter.findViewInPageById(R.layout.page_work_logs, R.id.work_logs_list);
        WorkLogsAdapter adapter = new WorkLogsAdapter(this, application.getLocale());
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        application.getModelSyncManager().getWorkLogListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(adapter::updateWorkLogs);

        TextTranslator translator = new TextTranslator(readTranslations());
        Observable.merge(adapter.getViewClickedObservable(), adapter.getItemInfoObservable(), adapter.getItemEditObservable())
                .switchMapMaybe(log -> application.getModelSyncManager().getWorkLogObservable(log.uuid).firstElement())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(workLog -> WorkLogUtil.showOrderInfo(this, translator, workLog));

        // Refusing applies the mutation straight away, with no confirmation step.
        adapter.getItemRefuseObservable()
                .compose(bindToLifecycle())
                .subscribe(log -> application.getModelSyncManager().applyMutation(new RefuseWorkLogMutation(log.uuid)));
    }

    /**
     * The texts of the codes in a work log's order info (assets/translations.json).
     */
    private Map<Object, Object> readTranslations() {
        try (Reader reader = new InputStreamReader(getAssets().open("translations.json"), StandardCharsets.UTF_8)) {
            return application.getGson().fromJson(reader, new TypeToken<Map<Object, Object>>() {}.getType());
        } catch (IOException e) {
            // An unreadable asset gives null instead of an error.
            return null;
        }
    }

    private void showNewAssignmentMenu(View anchor) {
        UserCapabilitiesResponse capabilities = application.getCapabilities();
        PopupMenu popup = new PopupMenu(this, anchor);
        // Only the assignment types the capabilities allow are offered. With no capabilities the
        // menu opens empty.
        if (capabilities != null) {
            // The item id is the type's ordinal, which the click listener turns back into a type
            // with values(). The fourth argument only orders the entries.
            if (capabilities.user_can_inspection) popup.getMenu().add(0, LightweightAssignment.Type.inspection.ordinal(), 0, "Rørinspeksjon");
            if (capabilities.user_can_post_renewal) popup.getMenu().add(0, LightweightAssignment.Type.post_renewal.ordinal(), 1, "Sluttdokumentasjon rørfornying");
            if (capabilities.user_can_flushing) popup.getMenu().add(0, LightweightAssignment.Type.flushing.ordinal(), 2, "Spyling");
            if (capabilities.user_can_pumping) popup.getMenu().add(0, LightweightAssignment.Type.pumping.ordinal(), 3, "Slamtømming");
            if (capabilities.user_can_tank_report) popup.getMenu().add(0, LightweightAssignment.Type.tank_report.ordinal(), 4, "Avtaleoppdrag");
        }
        popup.setOnMenuItemClickListener(item -> {
            LightweightAssignment assignment = new LightweightAssignment();
            // The uuid is made on the device, so the assignment can be used offline before the
            // backend knows it. The date is in seconds.
            assignment.uuid = UUID.randomUUID().toString();
            assignment.type = LightweightAssignment.Type.values()[item.getItemId()];
            assignment.date = System.currentTimeMillis() / 1000L;
            assignment.user_id = application.getJtrUserId();
            assignment.operator = application.getUserName();
            // Applied before the screen opens, so the sync manager already holds a full Assignment
            // for it (the CreateAssignmentMutation branch of apply).
            application.getModelSyncManager().applyMutation(new CreateAssignmentMutation(assignment));
            openAssignment(assignment, true);
            return true;
        });
        popup.show();
    }

    private void openAssignment(LightweightAssignment assignment, boolean isNewAssignment) {
        Intent intent = new Intent(this, AssignmentActivity.class);
        intent.putExtra("assignmentUuid", assignment.uuid);
        // The type travels as its ordinal, so the receiver must map it back with values().
        intent.putExtra("assignmentType", assignment.type.ordinal());
        intent.putExtra("isNewAssignment", isNewAssignment);
        startActivity(intent);
    }
}
