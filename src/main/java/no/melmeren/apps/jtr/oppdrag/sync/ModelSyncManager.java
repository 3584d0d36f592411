/*
 * Loads state.json and uploads.json when constructed and emits everything through initState.
 * Afterwards every change follows the same path: applyMutation calls apply, queues the mutation,
 * saves, emits and requests a sync. requestSync debounces into synchronize, which sends the
 * revisions and a snapshot of the queue, applies the answer on the main thread, then uploads
 * queued files and downloads missing images on an io thread. syncDone reschedules after 500 ms, 10
 * s or 60 s. Subjects exist per StateResponse list (found by reflection from its _rev fields), per
 * opened assignment and work log, and for chat, app version and sync status. Only the uploads list
 * is shared with io threads, guarded by its own monitor.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.comm.Api;
import no.melmeren.apps.jtr.oppdrag.comm.FileChunkStatusResponse;
import no.melmeren.apps.jtr.oppdrag.comm.StateResponse;
import no.melmeren.apps.jtr.oppdrag.comm.StateUpdate;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentDocument;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentRecipient;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.Customer;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.HttpException;

/**
 * The local source of truth. Each mutation is applied at once, emitted, queued and kept on disk;
 * the queue and the stored revisions go to the backend with POST api/app/state, and the answer
 * replaces what the backend sent. Files move by sha1: a persisted upload queue in chunks, and
 * images the state names that the device lacks are downloaded. Everything but the network runs
 * on the main thread.
 */
public class ModelSyncManager {
    /**
     * 1024 * 1024 = 1,048,576 bytes. It is passed with each missing chunk index to
     * FileUtil.getChunkRequestBody.
     */
    public static final long FILE_CHUNK_SIZE = 1024 * 1024;

    /**
     * Delays between syncs: soon after a request, after a failed sync, and between idle syncs.
     */
    private static final long SYNC_DELAY_MS = 500;
    private static final long SYNC_RETRY_MS = 10 * 1000;
    private static final long SYNC_INTERVAL_MS = 60 * 1000;

    /**
     * A new instance is emitted for each change and never modified afterwards.
     */
    public static class SyncStatus {
        public boolean currentlySynchronizing;
        public boolean lastSyncError;
        public boolean lastSyncErrorBackend;
    }

    public static class AppVersion {
        public int latest_app_version_code;
        public String app_download_url;
    }

    /**
     * The state file: the backend's last answer with the local changes applied, and the queue.
     */
    private static class Stored {
        StateResponse state;
        List<Mutation> mutations;
    }

    /**
     * A file to upload, relative to the root of its role (image, attachment, video).
     */
    private static class PendingUpload {
        /**
         * role is "image", "attachment" or "video" and chooses the root in rootFor. Image paths
         * end in "#sha1" (see placeImage).
         */
        String role;
        String filePath;
        String sha1;
        String extension;
    }

    private static class ImageDownload {
        /**
         * owner is "a:uuid" or "w:uuid". file is the #sha1 name that is downloaded; plainFile is
         * the name the editor reads.
         */
        String owner;
        String sha1;
        String extension;
        File file;
        File plainFile;
    }

    /**
     * What one round of applying changed: list names (StateResponse fields), "a:uuid" and
     * "w:uuid" for full assignments and work logs, "chat".
     */
    private static class Changes extends HashSet<String> {
    }

    private final JtrApplication application;
    private final Gson gson;
    private final File stateFile;
    private final File uploadsFile;
    /**
     * Never null after the constructor, because initState fills it and its collections.
     */
    private StateResponse state;
    /**
     * Mutations applied locally but not yet acknowledged, oldest first. The head is what the
     * running sync sent.
     */
    private List<Mutation> queue;
    /**
     * Also read and changed on the io thread by uploadFiles, so every access holds its monitor.
     */
    private final List<PendingUpload> uploads = new ArrayList<>();

    /**
     * Keyed by payload name, for example "customer_list", with one subject per _rev field of
     * StateResponse.
     */
    private final Map<String, BehaviorSubject<Object>> listSubjects = new HashMap<>();
    /**
     * Created on demand by getAssignmentObservable and getWorkLogObservable; emit only reaches
     * subjects that exist.
     */
    private final Map<String, BehaviorSubject<Assignment>> assignmentSubjects = new HashMap<>();
    private final Map<String, BehaviorSubject<WorkLog>> workLogSubjects = new HashMap<>();
    private final BehaviorSubject<Map<String, ChatChannel>> chatChannelMapSubject = BehaviorSubject.create();
    private final BehaviorSubject<AppVersion> appVersionSubject = BehaviorSubject.create();
    private final BehaviorSubject<SyncStatus> syncStatusSubject = BehaviorSubject.createDefault(new SyncStatus());

    private boolean syncing = false;
    /**
     * Set when a sync is asked for while one is running; syncDone then schedules the next one
     * after only SYNC_DELAY_MS.
     */
    private boolean syncAgain = false;
    /**
     * At most one timer is pending. schedule disposes the previous one, so three applyMutation
     * calls within 200 ms give a single sync 500 ms after the last call.
     */
    private Disposable scheduledSync;
    private Disposable runningSync;

    public ModelSyncManager(JtrApplication application) {
        this.application = application;
        this.gson = application.getGson();
        File folder = new File(application.getFilesDir(), "sync");
        folder.mkdirs();
        stateFile = new File(folder, "state.json");
        uploadsFile = new File(folder, "uploads.json");
        // For example, a field "customer_list_rev" registers a subject "customer_list". Each _rev
        // field therefore needs a public payload field of the matching name, because emit and
        // applyStateResponse look it up.
        for (Field field : StateResponse.class.getFields()) {
            if (field.getName().endsWith("_rev")) {
                listSubjects.put(payloadName(field), BehaviorSubject.create());
            }
        }

        // A missing or unreadable state file gives an empty state and an empty queue.
        Stored stored = read(stateFile, Stored.class);
        state = stored != null ? stored.state : null;
        queue = stored != null && stored.mutations != null ? stored.mutations : new ArrayList<>();
        // Null entries in the stored queue are dropped, so apply and the sent update never meet
        // them.
        queue.removeAll(java.util.Collections.singleton(null));
        List<PendingUpload> storedUploads = read(uploadsFile, new TypeToken<List<PendingUpload>>() {}.getType());
        if (storedUploads != null) {
            uploads.addAll(storedUploads);
        }
        initState();
    }

    /**
     * Fills each collection left null, so lookups and mutations need no null checks. Lists that
     * are not filled here and are still null are skipped by emit, so their subscribers see nothing
     * until the backend sends them.
     */
    private void initState() {
        if (state == null) {
            state = new StateResponse();
        }
        if (state.assignment_list == null) state.assignment_list = new ArrayList<>();
        if (state.work_log_list == null) state.work_log_list = new ArrayList<>();
        if (state.tank_agreement_list == null) state.tank_agreement_list = new ArrayList<>();
        if (state.assignments == null) state.assignments = new LinkedHashMap<>();
        if (state.assignment_revs == null) state.assignment_revs = new HashMap<>();
        if (state.work_logs == null) state.work_logs = new LinkedHashMap<>();
        if (state.work_log_revs == null) state.work_log_revs = new HashMap<>();
        if (state.chat_channel_map == null) state.chat_channel_map = new LinkedHashMap<>();
        Changes all = new Changes();
        all.addAll(listSubjects.keySet());
        all.add("chat");
        emit(all);
        if (state.app_download_url != null) {
            emitAppVersion();
        }
    }

    /**
     * For example, "work_log_list_rev" gives "work_log_list".
     */
    private static String payloadName(Field revField) {
        return revField.getName().substring(0, revField.getName().length() - "_rev".length());
    }

    private <T> T read(File file, java.lang.reflect.Type type) {
        if (!file.exists()) {
            return null;
        }
        // Any failure, a parse error included, is logged and returned as null.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        } catch (Exception e) {
            Log.e("ModelSyncManager", "Failed to read " + file, e);
            return null;
        }
    }

    private void write(File file, Object value) {
        // Written to a .tmp file first and renamed over the target, so a write that fails leaves
        // the previous file in place.
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            gson.toJson(value, writer);
        } catch (IOException e) {
            Log.e("ModelSyncManager", "Failed to write " + file, e);
            return;
        }
        tmp.renameTo(file);
    }

    /**
     * State and queue are saved in one file so they cannot disagree after a restart.
     */
    private void saveState() {
        Stored stored = new Stored();
        stored.state = state;
        stored.mutations = queue;
        write(stateFile, stored);
    }

    private void saveUploads() {
        // Locked because uploadFiles changes the list on an io thread.
        synchronized (uploads) {
            write(uploadsFile, uploads);
        }
    }

    /**
     * Forgets the tenant's data, the queue and the pending uploads (logout, another tenant).
     */
    public void clear() {
        // The running request is disposed so an answer for the old session is never applied, and
        // syncing is reset so the next requestSync can start one.
        if (runningSync != null) runningSync.dispose();
        if (scheduledSync != null) scheduledSync.dispose();
        syncing = false;
        state = null;
        queue = new ArrayList<>();
        synchronized (uploads) {
            uploads.clear();
        }
        stateFile.delete();
        uploadsFile.delete();
        // Subscribers that still hold a dropped subject keep its last value but get no further
        // emissions.
        assignmentSubjects.clear();
        workLogSubjects.clear();
        initState();
        syncStatusSubject.onNext(new SyncStatus());
    }

    // ---------------------------------------------------------------- mutations

    /**
     * Applies the mutation to the local data at once, emits what changed, queues and stores it,
     * and asks for a sync soon. Call on the main thread.
     */
    public void applyMutation(Mutation mutation) {
        // Applied to the local data before being queued, so the screens update at once. The
        // mutation stays queued, and is re-applied over fresh backend copies, until a sync
        // acknowledges it.
        Changes changes = new Changes();
        apply(mutation, changes, null);
        queue.add(mutation);
        // Saved before emitting, so the mutation is on disk before any screen reacts to it.
        saveState();
        emit(changes);
        requestSync();
    }

    private static boolean in(Set<String> only, String key) {
        // A null set means every target is allowed.
        return only == null || only.contains(key);
    }

    /**
     * Applies through each interface the mutation has. With only set, just to those targets
     * (freshly replaced from the backend).
     */
    private void apply(Mutation m, Changes changes, Set<String> only) {
        // Each interface is checked on its own, so one mutation can change several targets. With
        // only set, for example {"assignment_list", "a:X"} after the backend replaced those, a
        // queued mutation is re-applied only there; other targets already hold its effect.
        if (m instanceof Mutation.AssignmentListApplicable && in(only, "assignment_list")
                && ((Mutation.AssignmentListApplicable) m).applyToAssignmentList(state.assignment_list)) {
            changes.add("assignment_list");
        }
        if (m instanceof Mutation.LightweightAssignmentApplicable && in(only, "assignment_list")) {
            String uuid = ((Mutation.LightweightAssignmentApplicable) m).getAssignmentUuid();
            // Every entry with the matching uuid is updated.
            for (LightweightAssignment assignment : state.assignment_list) {
                if (assignment.uuid.equals(uuid) && ((Mutation.LightweightAssignmentApplicable) m).applyToLightweightAssignment(assignment)) {
                    changes.add("assignment_list");
                }
            }
        }
        if (m instanceof Mutation.AssignmentApplicable) {
            String uuid = ((Mutation.AssignmentApplicable) m).getAssignmentUuid();
            Assignment assignment = state.assignments.get(uuid);
            // With no full copy on the device, only the list entry is changed.
            if (assignment != null && in(only, "a:" + uuid) && ((Mutation.AssignmentApplicable) m).applyToAssignment(assignment)) {
                changes.add("a:" + uuid);
            }
        }
        if (m instanceof Mutation.WorkLogListApplicable && in(only, "work_log_list")
                && ((Mutation.WorkLogListApplicable) m).applyToWorkLogList(state.work_log_list)) {
            changes.add("work_log_list");
        }
        if (m instanceof Mutation.LightweightWorkLogApplicable && in(only, "work_log_list")) {
            String uuid = ((Mutation.LightweightWorkLogApplicable) m).getWorkLogUuid();
            for (LightweightWorkLog workLog : state.work_log_list) {
                if (workLog.uuid.equals(uuid) && ((Mutation.LightweightWorkLogApplicable) m).applyToLightweightWorkLog(workLog)) {
                    changes.add("work_log_list");
                }
            }
        }
        if (m instanceof Mutation.WorkLogApplicable) {
            String uuid = ((Mutation.WorkLogApplicable) m).getWorkLogUuid();
            WorkLog workLog = state.work_logs.get(uuid);
            if (workLog != null && in(only, "w:" + uuid) && ((Mutation.WorkLogApplicable) m).applyToWorkLog(workLog)) {
                changes.add("w:" + uuid);
            }
        }
        if (m instanceof Mutation.TankAgreementListApplicable && in(only, "tank_agreement_list")
                && ((Mutation.TankAgreementListApplicable) m).applyToTankAgreementList(state.tank_agreement_list)) {
            changes.add("tank_agreement_list");
        }
        // Chat changes, the local assignment copy and the status flag apply only on the first
        // application, never when re-applied after a sync.
        if (m instanceof Mutation.ChatChannelMapApplicable && only == null
                && ((Mutation.ChatChannelMapApplicable) m).applyToChatChannelMap(state.chat_channel_map)) {
            changes.add("chat");
        }
        if (m instanceof CreateAssignmentMutation && only == null) {
            // The new assignment's screen needs a full Assignment before the backend has one
            LightweightAssignment created = ((CreateAssignmentMutation) m).assignment;
            if (!state.assignments.containsKey(created.uuid)) {
                // The lightweight assignment is copied into a full Assignment through a JSON tree.
                // Revision 0 marks it as known locally but not yet to the backend; the next update
                // asks for it, and applyStateResponse recognizes the backend's first copy by that
                // 0.
                state.assignments.put(created.uuid, gson.fromJson(gson.toJsonTree(created), Assignment.class));
                state.assignment_revs.put(created.uuid, 0);
                changes.add("a:" + created.uuid);
            }
        }
        if (m instanceof ChangeUserStatusMutation && only == null && application.getCapabilities() != null) {
            // The in-memory capabilities change at once, so the switch and location tracking
            // reflect the status before any sync.
            application.getCapabilities().user_is_online = ((ChangeUserStatusMutation) m).isOnline;
        }
    }

    /**
     * The objects in state themselves are emitted, not copies. A list change reads the state field
     * with the change's name by reflection, so every name besides "chat", "a:" and "w:" must be a
     * StateResponse field.
     */
    private void emit(Set<String> changes) {
        try {
            for (String change : changes) {
                if (change.startsWith("a:")) {
                    BehaviorSubject<Assignment> subject = assignmentSubjects.get(change.substring(2));
                    Assignment assignment = state.assignments.get(change.substring(2));
                    if (subject != null && assignment != null) subject.onNext(assignment);
                } else if (change.startsWith("w:")) {
                    BehaviorSubject<WorkLog> subject = workLogSubjects.get(change.substring(2));
                    WorkLog workLog = state.work_logs.get(change.substring(2));
                    if (subject != null && workLog != null) subject.onNext(workLog);
                } else if (change.equals("chat")) {
                    chatChannelMapSubject.onNext(state.chat_channel_map);
                } else {
                    Object value = StateResponse.class.getField(change).get(state);
                    if (value != null) listSubjects.get(change).onNext(value);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private void emitAppVersion() {
        AppVersion appVersion = new AppVersion();
        appVersion.latest_app_version_code = state.latest_app_version_code;
        appVersion.app_download_url = state.app_download_url;
        appVersionSubject.onNext(appVersion);
    }

    // ---------------------------------------------------------------- observables

    @SuppressWarnings("unchecked")
    private <T> Observable<T> list(String name) {
        // Cast twice because the subjects hold Object. The element type is right only if the
        // caller names the matching field.
        return (Observable<T>) (Observable<?>) listSubjects.get(name);
    }

    /**
     * The full assignment now and on every change. An assignment the device lacks is asked from
     * the backend.
     */
    public Observable<Assignment> getAssignmentObservable(String uuid) {
        // The subject is created before the lookup, so the emit of a later sync finds it.
        BehaviorSubject<Assignment> subject = assignmentSubjects.get(uuid);
        if (subject == null) {
            subject = BehaviorSubject.create();
            assignmentSubjects.put(uuid, subject);
        }
        Assignment assignment = state.assignments.get(uuid);
        if (assignment == null) {
            // Revision 0 puts the uuid into the next update's assignment_revs, which asks the
            // backend for it. If the backend has none, applyStateResponse drops the entry again.
            state.assignment_revs.put(uuid, 0);
            requestSync();
        } else if (!subject.hasValue()) {
            subject.onNext(assignment);
        }
        return subject;
    }

    /**
     * The full work log now and on every change; one the device lacks is asked from the backend.
     */
    public Observable<WorkLog> getWorkLogObservable(String uuid) {
        BehaviorSubject<WorkLog> subject = workLogSubjects.get(uuid);
        if (subject == null) {
            subject = BehaviorSubject.create();
            workLogSubjects.put(uuid, subject);
        }
        WorkLog workLog = state.work_logs.get(uuid);
        if (workLog == null) {
            state.work_log_revs.put(uuid, 0);
            requestSync();
        } else if (!subject.hasValue()) {
            subject.onNext(workLog);
        }
        return subject;
    }

    public Observable<List<LightweightAssignment>> getAssignmentListObservable() {
        return list("assignment_list");
    }

    public Observable<List<LightweightWorkLog>> getWorkLogListObservable() {
        return list("work_log_list");
    }

    /**
     * Like every list observable here, it emits only once the state holds a non-null value for the
     * list.
     */
    public Observable<List<AssignmentRecipient>> getAssignmentRecipientListObservable() {
        return list("assignment_recipient_list");
    }

    public Observable<Map<String, List<AssignmentDocument>>> getAssignmentDocumentMapObservable() {
        return list("assignment_documents_map");
    }

    public Observable<List<Customer>> getCustomerListObservable() {
        return list("customer_list");
    }

    public Observable<StateResponse.WasteDisposalLists> getWasteDisposalListsObservable() {
        return list("waste_disposal_lists");
    }

    public Observable<List<Checklist>> getChecklistListObservable() {
        return list("checklist_list");
    }

    public Observable<List<GuaranteeCertificate>> getGuaranteeCertificateListObservable() {
        return list("guarantee_certificate_list");
    }

    public Observable<Map<String, List<String>>> getAutocompleteValuesObservable() {
        return list("autocomplete_values_map");
    }

    /**
     * The subject itself is returned, so callers may also read its current value.
     */
    public BehaviorSubject<Map<String, ChatChannel>> getChatChannelMapSubject() {
        return chatChannelMapSubject;
    }

    public Observable<AppVersion> getAppVersionObservable() {
        return appVersionSubject;
    }

    public BehaviorSubject<SyncStatus> getCurrentlySynchronizingSubject() {
        return syncStatusSubject;
    }

    // ---------------------------------------------------------------- sync

    /**
     * Runs a sync soon (or once more when one is running).
     */
    public void requestSync() {
        schedule(SYNC_DELAY_MS);
    }

    private void schedule(long delayMs) {
        // During a sync no timer is set; syncDone picks up the request through syncAgain.
        if (syncing) {
            syncAgain = true;
            return;
        }
        if (scheduledSync != null) {
            scheduledSync.dispose();
        }
        // The timer fires on a background scheduler and hops to the main thread, where all state
        // is touched.
        scheduledSync = Observable.timer(delayMs, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> synchronize());
    }

    private void synchronize() {
        // Without a session or tenant, nothing is rescheduled. A later requestSync, such as the
        // one from login or setTenantId, starts the cycle again.
        if (syncing || !application.isLoggedIn() || application.getTenantId() <= 0) {
            return;
        }
        syncing = true;
        syncAgain = false;
        SyncStatus status = new SyncStatus();
        status.currentlySynchronizing = true;
        // The earlier error flags are carried over, so the error icons stay until this sync ends.
        status.lastSyncError = syncStatusSubject.getValue().lastSyncError;
        status.lastSyncErrorBackend = syncStatusSubject.getValue().lastSyncErrorBackend;
        syncStatusSubject.onNext(status);

        // A snapshot of the queue. Mutations added during the request stay behind the sent head
        // and survive the trimming in applyStateResponse.
        final List<Mutation> sent = new ArrayList<>(queue);
        // The zeros are placeholders: the loop below copies every int field of StateUpdate from
        // the same-named StateResponse field. The revision maps are copied, so later local changes
        // do not alter what was sent.
        final StateUpdate update = new StateUpdate(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                new HashMap<>(state.assignment_revs), new HashMap<>(state.work_log_revs), sent);
        try {
            for (Field field : StateUpdate.class.getFields()) {
                if (field.getType() == int.class) {
                    field.setInt(update, StateResponse.class.getField(field.getName()).getInt(state));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        final Api api = application.getApi();
        // Thread hops: the request runs on io, applying on main, the blocking file transfers on
        // io, and the final emit on main. A failure at any step goes to syncDone; an answer
        // already applied stays applied even when an upload fails.
        runningSync = api.updateState(update)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> {
                    applyStateResponse(update, response);
                    return findMissingImages();
                })
                .observeOn(Schedulers.io())
                .map(missing -> {
                    // Uploads run before downloads, so a failed upload also skips this round's
                    // downloads.
                    uploadFiles(api);
                    return downloadImages(api, missing);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(owners -> {
                    // Screens reload images only when the owners' revision counters move
                    for (String owner : owners) {
                        // Calling carryRevisions on the same object bumps each counter by one.
                        Object o = owner.startsWith("a:") ? state.assignments.get(owner.substring(2)) : state.work_logs.get(owner.substring(2));
                        if (o != null) carryRevisions(o, o);
                    }
                    emit(owners);
                    syncDone(null);
                }, this::syncDone);
    }

    private void syncDone(Throwable error) {
        syncing = false;
        runningSync = null;
        SyncStatus status = new SyncStatus();
        if (error != null) {
            Log.e("ModelSyncManager", "Sync failed", error);
            // An error that is not an HttpException but has a cause is judged by that cause, so a
            // wrapped HttpException still counts as a backend error.
            Throwable cause = error instanceof HttpException || error.getCause() == null ? error : error.getCause();
            status.lastSyncError = true;
            status.lastSyncErrorBackend = cause instanceof HttpException;
        }
        syncStatusSubject.onNext(status);
        // For example, a request that arrived during the sync gives 500 ms, a failure 10 s, and
        // success 60 s, so a session in a tenant syncs at least once a minute.
        schedule(syncAgain ? SYNC_DELAY_MS : error != null ? SYNC_RETRY_MS : SYNC_INTERVAL_MS);
    }

    private void applyStateResponse(StateUpdate update, StateResponse response) throws ReflectiveOperationException {
        // The sent mutations are the head of the queue; what is left came while the request ran
        queue.subList(0, update.mutations.size()).clear();
        Changes changes = new Changes();
        // The backend's first copy of an assignment this device created replaces its local copy unseen
        Set<String> created = new HashSet<>();

        // Only lists whose payload the backend sent are replaced together with their revision. A
        // null payload means unchanged, and the local copy and revision stay.
        for (Field revField : StateResponse.class.getFields()) {
            if (revField.getName().endsWith("_rev")) {
                Field payload = StateResponse.class.getField(payloadName(revField));
                Object value = payload.get(response);
                if (value != null) {
                    payload.set(state, value);
                    revField.setInt(state, revField.getInt(response));
                    changes.add(payload.getName());
                }
            }
        }

        if (response.assignments != null) {
            for (Map.Entry<String, Assignment> entry : response.assignments.entrySet()) {
                Assignment fresh = entry.getValue();
                // Removed first. A deleted or null entry loses both its copy and its revision, so
                // it is not asked for again.
                Assignment old = state.assignments.remove(entry.getKey());
                if (fresh == null || fresh.deleted_at > 0) {
                    state.assignment_revs.remove(entry.getKey());
                    continue;
                }
                // A local copy whose revision is 0 can only come from CreateAssignmentMutation,
                // because getAssignmentObservable sets 0 only when no copy exists.
                if (old != null && Integer.valueOf(0).equals(state.assignment_revs.get(entry.getKey()))) {
                    created.add("a:" + entry.getKey());
                }
                carryRevisions(old, fresh);
                state.assignments.put(entry.getKey(), fresh);
                Integer rev = response.assignment_revs != null ? response.assignment_revs.get(entry.getKey()) : null;
                // The revision from the response map if present, otherwise the assignment's own
                // revision field.
                state.assignment_revs.put(entry.getKey(), rev != null ? rev : ((LightweightAssignment) fresh).revision);
                changes.add("a:" + entry.getKey());
            }
        }
        if (response.assignment_revs != null) {
            // Asked for, but the backend has no such assignment: stop asking
            for (String uuid : update.assignment_revs.keySet()) {
                if (!state.assignments.containsKey(uuid) && !response.assignment_revs.containsKey(uuid)) {
                    state.assignment_revs.remove(uuid);
                }
            }
        }
        if (response.work_logs != null) {
            for (Map.Entry<String, WorkLog> entry : response.work_logs.entrySet()) {
                WorkLog fresh = entry.getValue();
                // A null work log is skipped; work logs, unlike assignments, are never removed
                // here.
                if (fresh == null) continue;
                carryRevisions(state.work_logs.get(entry.getKey()), fresh);
                state.work_logs.put(entry.getKey(), fresh);
                Integer rev = response.work_log_revs != null ? response.work_log_revs.get(entry.getKey()) : null;
                state.work_log_revs.put(entry.getKey(), rev != null ? rev : ((LightweightWorkLog) fresh).revision);
                changes.add("w:" + entry.getKey());
            }
        }

        // What the backend has not seen yet goes again over its fresh copies
        Set<String> fresh = new HashSet<>(changes);
        changes.removeAll(created);
        for (Mutation mutation : queue) {
            apply(mutation, changes, fresh);
        }

        // Chat is merged into the local map instead of replacing it, and emitted only when the
        // merge reports a change.
        if (response.chat_channel_map != null && ChatChannel.mergeChatChannels(state.chat_channel_map, response.chat_channel_map)) {
            changes.add("chat");
        }
        // A time of 0 keeps the stored time.
        if (response.chat_channel_map_time > 0) {
            state.chat_channel_map_time = response.chat_channel_map_time;
        }
        if (response.reverse_mutations != null) {
            for (Mutation mutation : response.reverse_mutations) {
                // Reverse mutations come from the backend. They are applied to every target but
                // not queued, so they are never sent back.
                if (mutation != null) apply(mutation, changes, null);
            }
        }
        if (response.user_capabilities != null) {
            // A status change still in the queue overrides the backend's user_is_online, and the
            // last one wins, so an unsent toggle is not undone.
            for (Mutation mutation : queue) {
                if (mutation instanceof ChangeUserStatusMutation) {
                    response.user_capabilities.user_is_online = ((ChangeUserStatusMutation) mutation).isOnline;
                }
            }
            application.setCapabilities(response.user_capabilities);
        }
        // The version is updated only when a download URL comes with it.
        if (response.app_download_url != null) {
            state.latest_app_version_code = response.latest_app_version_code;
            state.app_download_url = response.app_download_url;
            emitAppVersion();
        }
        saveState();
        emit(changes);
    }

    /**
     * Sets every transient int counter (the screens' revision counters) of fresh to old's plus
     * one, parts by uuid included; with fresh == old this bumps them.
     */
    private static void carryRevisions(Object old, Object fresh) {
        // Both objects must share one class. The loop walks up the superclasses; for example, a
        // counter of 4 on old becomes 5 on fresh.
        if (old == null || fresh == null || old.getClass() != fresh.getClass()) {
            return;
        }
        try {
            for (Class<?> c = fresh.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isTransient(field.getModifiers()) && field.getType() == int.class) {
                        field.setAccessible(true);
                        field.setInt(fresh, field.getInt(old) + 1);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // The cast of old is valid because both share one class. Parts missing from old keep their
        // counters, since the recursive call returns on null.
        if (fresh instanceof Assignment && ((Assignment) fresh).parts != null && ((Assignment) old).parts != null) {
            for (Map.Entry<String, AssignmentPart> part : ((Assignment) fresh).parts.entrySet()) {
                carryRevisions(((Assignment) old).parts.get(part.getKey()), part.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- files

    private File rootFor(String role) {
        switch (role) {
            case "image":
                return application.getFileLocationForImages();
            case "attachment":
                return application.getFileLocationForAttachments();
            // Any role other than image or attachment uses the video folder.
            default:
                return application.getFileLocationForVideos();
        }
    }

    private void queueUpload(String role, String filePath, String sha1, String extension) {
        PendingUpload upload = new PendingUpload();
        upload.role = role;
        upload.filePath = filePath;
        upload.sha1 = sha1;
        upload.extension = extension;
        synchronized (uploads) {
            uploads.add(upload);
        }
        // Persisted at once, so a queued upload survives a restart. It is sent on the next sync.
        saveUploads();
    }

    private static RequestBody text(Object value) {
        // Plain-text form fields for the multipart chunk upload.
        return RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value));
    }

    /**
     * Uploads the queue in order, each file in chunks: only the chunks the backend lacks, so an
     * interrupted upload resumes where it stopped. Runs on an io thread.
     */
    private void uploadFiles(Api api) throws IOException {
        while (true) {
            PendingUpload upload;
            // The head is taken under the lock but transferred outside it, so the main thread can
            // queue more uploads meanwhile.
            synchronized (uploads) {
                if (uploads.isEmpty()) return;
                upload = uploads.get(0);
            }
            File file = new File(rootFor(upload.role), upload.filePath);
            // A file that no longer exists is removed from the queue without being uploaded.
            if (file.exists()) {
                String size = String.valueOf(file.length());
                FileChunkStatusResponse status = api.getFileChunkStatus(upload.role, upload.extension, upload.sha1, size).blockingFirst();
                if (!status.complete && status.missingChunks != null) {
                    // The loop runs over a copy because status, and with it missingChunks, is
                    // replaced by each chunk's answer.
                    for (Integer chunk : new ArrayList<>(status.missingChunks)) {
                        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                                FileUtil.getChunkRequestBody(MediaType.parse("application/octet-stream"), file, chunk, FILE_CHUNK_SIZE));
                        status = api.uploadFileChunk(text(upload.role), text(upload.extension), text(upload.sha1), text(size), text(chunk), part).blockingFirst();
                    }
                }
                // The answer to the last chunk must report the file complete. Otherwise the sync
                // fails and the upload stays at the head, to resume next time.
                if (!status.complete) {
                    throw new IOException("Upload of " + upload.filePath + " is not complete");
                }
            }
            synchronized (uploads) {
                // PendingUpload defines no equals, so this removes that very object.
                uploads.remove(upload);
            }
            saveUploads();
        }
    }

    /**
     * The image files (original, annotated, thumbnail) that the state's assignments and work
     * logs name and the device lacks.
     */
    private List<ImageDownload> findMissingImages() {
        // Runs on the main thread because it reads state. Only the file checks are done here; the
        // transfers happen later on io.
        List<ImageDownload> missing = new ArrayList<>();
        for (Map.Entry<String, Assignment> entry : state.assignments.entrySet()) {
            Assignment assignment = entry.getValue();
            findMissingImages("a:" + entry.getKey(), assignment.images, missing);
            if (assignment.parts == null) continue;
            for (AssignmentPart part : assignment.parts.values()) {
                if (part == null) continue;
                findMissingImages("a:" + entry.getKey(), part.images, missing);
                if (part instanceof Inspection && ((Inspection) part).observations != null) {
                    for (Observation observation : ((Inspection) part).observations.values()) {
                        findMissingImages("a:" + entry.getKey(), observation.images, missing);
                    }
                }
            }
        }
        for (Map.Entry<String, WorkLog> entry : state.work_logs.entrySet()) {
            findMissingImages("w:" + entry.getKey(), entry.getValue().images, missing);
        }
        return missing;
    }

    private void findMissingImages(String owner, Map<String, ImageAnnotated> images, List<ImageDownload> missing) {
        if (images == null) return;
        File root = application.getFileLocationForImages();
        for (ImageAnnotated image : images.values()) {
            // An image with no original file name is skipped entirely.
            if (image == null || image.imageOriginalFilename == null) continue;
            addMissingImage(owner, image.imageOriginalFileSha1, image.getImageOriginalFileWithSha1(root), image.getImageOriginalFile(root), missing);
            addMissingImage(owner, image.imageAnnotatedFileSha1, image.getImageAnnotatedFileWithSha1(root), image.getImageAnnotatedFile(root), missing);
            addMissingImage(owner, image.imageAnnotatedThumbnailFileSha1, image.getImageAnnotatedThumbnailFileWithSha1(root), image.getImageAnnotatedThumbnailFile(root), missing);
        }
    }

    private static void addMissingImage(String owner, String sha1, File file, File plainFile, List<ImageDownload> missing) {
        // A null or empty sha1 is skipped, and an existing #sha1 file counts as present.
        if (sha1 == null || sha1.isEmpty() || file.exists()) return;
        ImageDownload download = new ImageDownload();
        download.owner = owner;
        download.sha1 = sha1;
        download.extension = FileUtil.getExtension(plainFile.getName());
        download.file = file;
        download.plainFile = plainFile;
        missing.add(download);
    }

    /**
     * Fetches each missing image to its #sha1 name (and its plain name when that is free, as the
     * editor reads it). Images the backend does not have yet are left for a later sync. Returns
     * the owners that got images.
     */
    private Set<String> downloadImages(Api api, List<ImageDownload> missing) throws IOException {
        Set<String> owners = new HashSet<>();
        for (ImageDownload download : missing) {
            ResponseBody body;
            try {
                // An HTTP error skips just this image, so an image the backend lacks does not fail
                // the round. A network IOException still fails the sync.
                body = api.getImage(download.sha1, download.extension).blockingFirst();
            } catch (HttpException e) {
                continue;
            }
            download.file.getParentFile().mkdirs();
            // Written to a .tmp file and then renamed, so an interrupted download never looks
            // present to the exists check in the next round.
            File tmp = new File(download.file.getPath() + ".tmp");
            try (InputStream in = body.byteStream()) {
                FileUtil.writeInputStreamToFile(in, tmp);
            }
            tmp.renameTo(download.file);
            // The plain name is written only when free, so an existing local file is not
            // overwritten.
            if (!download.plainFile.exists()) {
                copy(download.file, download.plainFile);
            }
            owners.add(download.owner);
        }
        return owners;
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from)) {
            FileUtil.writeInputStreamToFile(in, to);
        }
    }

    /**
     * The folders of a relative path: assignment, then part and observation when present.
     */
    private static String[] owners(String relativePath) {
        String[] segments = relativePath.split("/");
        String[] owners = new String[3];
        // The last segment, the file name, is never included. "A/P/O/img.jpg" gives {A, P, O},
        // "A/img.jpg" gives {A, null, null}, and deeper paths keep the first three folders.
        System.arraycopy(segments, 0, owners, 0, Math.min(3, segments.length - 1));
        return owners;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * The mutation that puts value under key in the assignment, or in the part or observation
     * the path names.
     */
    private static UpdateAssignmentValuesMutation placeIn(String[] owners, String key, String uuid, Object value) {
        Map<String, Object> values = map(key, map(uuid, value));
        if (owners[2] != null) {
            Map<String, Object> observation = map("uuid", owners[2]);
            observation.putAll(values);
            values = map("observations", map(owners[2], observation));
        }
        if (owners[1] != null) {
            values = map("parts", map(owners[1], values));
        }
        return new UpdateAssignmentValuesMutation(owners[0], values);
    }

    /**
     * The #sha1 copies are made before the uploads are queued, so later edits of the plain files
     * do not change the uploaded bytes. If copying fails, the uploads are still queued, and
     * uploadFiles drops any whose file is absent.
     */
    private void placeImage(ImageAnnotated image, boolean uploadOriginal) {
        File root = application.getFileLocationForImages();
        try {
            // Named by content: an existing #sha1 file is already the same
            File[][] copies = {
                    {image.getImageOriginalFile(root), image.getImageOriginalFileWithSha1(root)},
                    {image.getImageAnnotatedFile(root), image.getImageAnnotatedFileWithSha1(root)},
                    {image.getImageAnnotatedThumbnailFile(root), image.getImageAnnotatedThumbnailFileWithSha1(root)}};
            for (File[] files : copies) {
                if (!files[1].exists()) copy(files[0], files[1]);
            }
        } catch (IOException e) {
            Log.e("ModelSyncManager", "Failed to copy image " + image.imageOriginalFilename, e);
        }
        String extension = FileUtil.getExtension(image.imageOriginalFilename);
        if (uploadOriginal) {
            // The original is uploaded only when asked; the annotated image and thumbnail always
            // go, as jpg.
            queueUpload("image", image.imageOriginalFilename + "#" + image.imageOriginalFileSha1, image.imageOriginalFileSha1, extension);
        }
        queueUpload("image", image.getImageAnnotatedFilename() + "#" + image.imageAnnotatedFileSha1, image.imageAnnotatedFileSha1, "jpg");
        queueUpload("image", image.getImageAnnotatedThumbnailFilename() + "#" + image.imageAnnotatedThumbnailFileSha1, image.imageAnnotatedThumbnailFileSha1, "jpg");
        // Applied last, after the uploads are queued. applyMutation then requests the sync that
        // carries both.
        applyMutation(placeIn(owners(image.imageOriginalFilename), "images", image.uuid, image));
    }

    /**
     * A new image: its files are written beside each other under the images root with their
     * sha1s; each gets its #sha1 copy and is uploaded, and the image goes into its assignment,
     * part or observation (by its folders; the observation may not exist yet).
     */
    public void applyAssignmentImageUploadFromImageAnnotated(ImageAnnotated imageAnnotated, boolean uploadOriginal) {
        placeImage(imageAnnotated, uploadOriginal);
    }

    /**
     * An edited image: the new annotated files are uploaded and the image replaced.
     */
    public void applyImageUploadFromImageAnnotated(ImageAnnotated imageAnnotated, boolean uploadOriginal) {
        placeImage(imageAnnotated, uploadOriginal);
    }

    public void applyImageDeleteFromImageBrowser(ImageAnnotated imageAnnotated) {
        // The owning assignment, part and observation are taken from the folders of the original
        // file's path.
        String[] owners = owners(imageAnnotated.imageOriginalFilename);
        applyMutation(new DeleteImageMutation(imageAnnotated.uuid, owners[0], owners[1], owners[2]));
    }

    public void applyAttachmentUploadFromAttachment(Attachment attachment) {
        // Attachments are uploaded under their plain name, with no #sha1 copy.
        queueUpload("attachment", attachment.attachmentOriginalFilename, attachment.attachmentOriginalFileSha1,
                FileUtil.getExtension(attachment.attachmentOriginalFilename));
        applyMutation(placeIn(owners(attachment.attachmentOriginalFilename), "attachments", attachment.uuid, attachment));
    }

    public void applyAttachmentDeleteFromAttachmentBrowser(Attachment attachment) {
        String[] owners = owners(attachment.attachmentOriginalFilename);
        applyMutation(new DeleteAttachmentMutation(attachment.uuid, owners[0], owners[1]));
    }

    /**
     * Uploads videos/&lt;filePath&gt; in chunks.
     */
    public void applyVideoUpload(FileUpload fileUpload) {
        // Only an upload is queued; no mutation changes the model.
        queueUpload("video", fileUpload.filePath, fileUpload.sha1, FileUtil.getExtension(fileUpload.filePath));
        requestSync();
    }

    /**
     * Makes room for bytesNeeded more in the videos folder by deleting local videos that have
     * been uploaded, the oldest first, with their marker files. Videos still to be uploaded stay.
     */
    public void deleteUnneededVideoFiles(Long bytesNeeded) {
        File folder = application.getFileLocationForVideos();
        // A null need counts as 0, and usable space is never negative, so the loop then deletes
        // nothing.
        long needed = bytesNeeded != null ? bytesNeeded : 0;
        Set<String> pending = new HashSet<>();
        synchronized (uploads) {
            for (PendingUpload upload : uploads) {
                if ("video".equals(upload.role)) pending.add(upload.filePath);
            }
        }
        // Only videos with a "<name>_added" marker are considered, sorted by the marker's
        // modification time, oldest first.
        File[] videos = folder.listFiles(file -> new File(folder, file.getName() + "_added").exists());
        if (videos == null) return;
        Arrays.sort(videos, (a, b) -> Long.compare(new File(folder, a.getName() + "_added").lastModified(),
                new File(folder, b.getName() + "_added").lastModified()));
        for (File video : videos) {
            // The loop stops as soon as there is enough room. For example, with 200 MB needed and
            // 150 MB free, deleting an 80 MB uploaded video leaves 230 MB and stops.
            if (folder.getUsableSpace() >= needed) return;
            if (pending.contains(video.getName())) continue;
            // Deletes every file whose name starts with the video's name, including its marker.
            File[] files = folder.listFiles(file -> file.getName().startsWith(video.getName()));
            for (File file : files) {
                file.delete();
            }
        }
    }

    // ---------------------------------------------------------------- observation types

    private static final String[] ENVIRONMENT_VALUES = {"BL", "VA", "SL"};
    /**
     * MATERIAL_LABELS and MATERIAL_VALUES pair up by index.
     */
    private static final String[] MATERIAL_VALUES = {"BE", "PVC", "PE", "SJ", "ST", "AN"};
    private static final String[] MATERIAL_LABELS = {"Betong", "PVC", "PE", "Støpejern", "Stål", "Annet"};

    /**
     * The observation codes of an inspection part, by code. Flushing starts and ends with SS, SF
     * and SA; the other types with SI, IF and IA.
     */
    public Map<String, ObservationType> getObservationTypeMap(LightweightAssignment.Type assignmentType) {
        // Built anew on each call from constants, without touching the synced state.
        List<ObservationType> types = new ArrayList<>();
        if (assignmentType == LightweightAssignment.Type.flushing) {
            types.add(new ObservationType("SS", "Start spyling")
                    .secondarySelect("Miljø", new String[]{"Luft", "Vann", "Slam"}, ENVIRONMENT_VALUES, true));
            types.add(new ObservationType("SF", "Spyling fullført"));
            types.add(new ObservationType("SA", "Spyling avbrutt"));
        } else {
            types.add(new ObservationType("SI", "Start inspeksjon")
                    .secondarySelect("Miljø", new String[]{"Luft", "Vann", "Slam"}, ENVIRONMENT_VALUES, true));
            types.add(new ObservationType("IF", "Inspeksjon fullført"));
            types.add(new ObservationType("IA", "Inspeksjon avbrutt"));
        }
        types.add(new ObservationType("OG", "Overgang")
                .secondarySelect("Miljø", new String[]{"Til luft", "Til vann", "Til slam"}, ENVIRONMENT_VALUES));
        types.add(new ObservationType("RE", "Registrering").clock()
                .secondarySelect("Plassering", new String[]{"Klokkeposisjon", "Ukjent plassering"}, new String[]{"KL", "UL"}));
        types.add(new ObservationType("TK", "Tilkobling").clock()
                .secondarySelect("Tilstand", new String[]{"Normal", "Innstikkende", "Skadet"}, new String[]{"N", "I", "S"}));
        types.add(new ObservationType("DE", "Dimensjonsendring").secondaryDimension("Ny dimensjon"));
        types.add(new ObservationType("ME", "Materialendring")
                .secondarySelect("Fra materiale", MATERIAL_LABELS, MATERIAL_VALUES)
                .tertiary("Til materiale", MATERIAL_LABELS, MATERIAL_VALUES));
        types.add(new ObservationType("KO", "Korrosjon", true).clock().span());
        types.add(new ObservationType("DO", "Deformasjon", true).clock().span());
        types.add(new ObservationType("UB", "Utfelling og belegg", true).clock().span());
        types.add(new ObservationType("TL", "Tilstopping", true).span());

        // The LinkedHashMap keeps the insertion order: the start, end and abort codes first, then
        // the shared codes.
        Map<String, ObservationType> map = new LinkedHashMap<>();
        for (ObservationType type : types) {
            map.put(type.code, type);
        }
        return map;
    }
}
