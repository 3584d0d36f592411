// Stand-in for the real backend server (stubs/backend, for the tests and the start command): one
// tenant's state, changed by the app's own Mutation classes and counted in revisions.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import no.melmeren.apps.jtr.oppdrag.comm.StateResponse;
import no.melmeren.apps.jtr.oppdrag.comm.StateUpdate;
import no.melmeren.apps.jtr.oppdrag.comm.UserCapabilitiesResponse;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.NorkartFacility;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;
import no.melmeren.apps.jtr.oppdrag.sync.AddChatMessageMutation;
import no.melmeren.apps.jtr.oppdrag.sync.ChangeUserStatusMutation;
import no.melmeren.apps.jtr.oppdrag.sync.CreateAssignmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.GenerateGuaranteeCertificateMutation;
import no.melmeren.apps.jtr.oppdrag.sync.MarkChatMessagesReadMutation;
import no.melmeren.apps.jtr.oppdrag.sync.Mutation;
import no.melmeren.apps.jtr.oppdrag.sync.SendAssignmentReportMutation;

/**
 * A tenant's data. Every change applied by a mutation raises the counter, and what changed gets
 * the new counter as its revision. Callers lock on the instance.
 */
public class TenantState {

    /** The StateResponse payloads that travel with a *_rev counter, by their field name. */
    static final String[] LISTS = {"autocomplete_values_map", "unit_list", "waste_disposal_lists",
            "customer_list", "tank_agreement_list", "checklist_list", "guarantee_certificate_list",
            "work_log_list", "product_list", "assignment_documents_map", "assignment_list",
            "assignment_recipient_list", "department_list"};

    public final int id;
    public final String name;
    public final String description;
    public final String[] modules;
    public final Map<String, String> configuration;
    public int counter = 1;
    public final Map<String, Assignment> assignments = new LinkedHashMap<>();
    public final Map<String, WorkLog> workLogs = new LinkedHashMap<>();
    public final Map<String, ChatChannel> chatChannels = new LinkedHashMap<>();
    /** Payloads and their revisions, keyed by the StateResponse field name. */
    public final Map<String, Object> lists = new HashMap<>();
    public final Map<String, Integer> revs = new HashMap<>();
    public final List<NorkartFacility> norkartFacilities;
    public final List<NorkartWMSFeatureInfo.Feature> norkartFeatures;

    private final Backend backend;
    private final Gson gson;

    TenantState(Backend backend, JsonObject data) throws ReflectiveOperationException {
        this.backend = backend;
        this.gson = backend.gson;
        id = data.get("id").getAsInt();
        name = data.get("name").getAsString();
        description = data.get("description").getAsString();
        modules = gson.fromJson(data.get("modules"), String[].class);
        configuration = gson.fromJson(data.get("configuration"), new TypeToken<Map<String, String>>() {}.getType());
        for (String list : LISTS) {
            lists.put(list, gson.fromJson(data.get(list), StateResponse.class.getField(list).getGenericType()));
            revs.put(list, counter);
        }
        List<LightweightAssignment> assignmentList = new ArrayList<>();
        for (Assignment a : gson.fromJson(data.get("assignments"), Assignment[].class)) {
            ((LightweightAssignment) a).revision = counter;
            assignments.put(a.uuid, a);
            if (a.deleted_at == 0) assignmentList.add(lightweight(a));
        }
        lists.put("assignment_list", assignmentList);
        List<LightweightWorkLog> workLogList = new ArrayList<>();
        for (WorkLog w : gson.fromJson(data.get("work_logs"), WorkLog[].class)) {
            ((LightweightWorkLog) w).revision = counter;
            workLogs.put(w.uuid, w);
            workLogList.add(lightweight(w));
        }
        lists.put("work_log_list", workLogList);
        for (ChatChannel c : gson.fromJson(data.get("chat_channels"), ChatChannel[].class)) {
            chatChannels.put(c.uuid, c);
        }
        norkartFacilities = gson.fromJson(data.get("norkart_facilities"), new TypeToken<List<NorkartFacility>>() {}.getType());
        norkartFeatures = gson.fromJson(data.get("norkart_features"), new TypeToken<List<NorkartWMSFeatureInfo.Feature>>() {}.getType());
    }

    @SuppressWarnings("unchecked")
    public <T> T list(String name) {
        return (T) lists.get(name);
    }

    public List<LightweightAssignment> assignmentList() {
        return list("assignment_list");
    }

    public List<LightweightWorkLog> workLogList() {
        return list("work_log_list");
    }

    /** The tenant as one user sees it: the user's flags with the tenant's name, modules and settings. */
    Tenant forUser(Tenant membership) {
        membership.name = name;
        membership.description = description;
        membership.modules = modules;
        membership.configuration = configuration;
        return membership;
    }

    /** POST api/app/state: applies the mutations in order, then answers what the client lacks. */
    synchronized String updateState(StateUpdate update, Backend.User user, Tenant membership) throws ReflectiveOperationException {
        Set<String> changedAssignments = new LinkedHashSet<>();
        Set<String> changedWorkLogs = new LinkedHashSet<>();
        if (update.mutations != null) {
            for (Mutation mutation : update.mutations) {
                if (mutation != null) {
                    apply(mutation, user, membership, changedAssignments, changedWorkLogs);
                }
            }
        }

        StateResponse response = new StateResponse();
        response.user_capabilities = new UserCapabilitiesResponse(membership);
        response.latest_app_version_code = backend.latestAppVersionCode;
        response.app_download_url = backend.appDownloadUrl;
        for (String list : LISTS) {
            int rev = revs.get(list);
            StateResponse.class.getField(list + "_rev").setInt(response, rev);
            if (StateUpdate.class.getField(list + "_rev").getInt(update) != rev) {
                StateResponse.class.getField(list).set(response, lists.get(list));
            }
        }

        response.assignments = new LinkedHashMap<>();
        response.assignment_revs = new LinkedHashMap<>();
        Map<String, Integer> clientRevs = update.assignment_revs != null ? update.assignment_revs : new HashMap<>();
        Set<String> uuids = new LinkedHashSet<>(clientRevs.keySet());
        uuids.addAll(changedAssignments);
        for (String uuid : uuids) {
            Assignment assignment = assignments.get(uuid);
            if (assignment == null) continue;
            int rev = ((LightweightAssignment) assignment).revision;
            response.assignment_revs.put(uuid, rev);
            if (!Integer.valueOf(rev).equals(clientRevs.get(uuid))) response.assignments.put(uuid, assignment);
        }

        response.work_logs = new LinkedHashMap<>();
        response.work_log_revs = new LinkedHashMap<>();
        Map<String, Integer> clientWorkLogRevs = update.work_log_revs != null ? update.work_log_revs : new HashMap<>();
        uuids = new LinkedHashSet<>(clientWorkLogRevs.keySet());
        uuids.addAll(changedWorkLogs);
        for (String uuid : uuids) {
            WorkLog workLog = workLogs.get(uuid);
            if (workLog == null) continue;
            int rev = ((LightweightWorkLog) workLog).revision;
            response.work_log_revs.put(uuid, rev);
            if (!Integer.valueOf(rev).equals(clientWorkLogRevs.get(uuid))) response.work_logs.put(uuid, workLog);
        }

        int now = (int) (System.currentTimeMillis() / 1000);
        response.chat_channel_map = new LinkedHashMap<>();
        for (ChatChannel channel : chatChannels.values()) {
            if (channel.user_participants.contains(user.id) && changedSince(channel, update.chat_channel_map_time)) {
                response.chat_channel_map.put(channel.uuid, channel);
            }
        }
        response.chat_channel_map_time = now;
        return backend.json.toJson(response);
    }

    private static boolean changedSince(ChatChannel channel, long time) {
        if (channel.updated_at >= time || channel.created_at >= time) return true;
        for (ChatMessage message : channel.messages) {
            if (message.updated_at >= time || message.created_at >= time) return true;
        }
        return false;
    }

    private void apply(Mutation mutation, Backend.User user, Tenant membership, Set<String> changedAssignments, Set<String> changedWorkLogs) {
        // A create or a chat message sent again after a lost answer is already here.
        if (mutation instanceof CreateAssignmentMutation && assignments.containsKey(((CreateAssignmentMutation) mutation).assignment.uuid)) return;
        if (mutation instanceof AddChatMessageMutation && hasMessage(((AddChatMessageMutation) mutation).chat_message_uuid)) return;

        Set<String> assignmentUuids = new LinkedHashSet<>();
        Set<String> workLogUuids = new LinkedHashSet<>();
        Set<String> changedLists = new LinkedHashSet<>();
        boolean changed = false;
        List<LightweightAssignment> assignmentList = assignmentList();
        List<LightweightWorkLog> workLogList = workLogList();

        if (mutation instanceof Mutation.AssignmentApplicable) {
            Assignment assignment = assignments.get(((Mutation.AssignmentApplicable) mutation).getAssignmentUuid());
            if (assignment != null && ((Mutation.AssignmentApplicable) mutation).applyToAssignment(assignment)) {
                assignmentUuids.add(assignment.uuid);
            }
        }
        if (mutation instanceof Mutation.LightweightAssignmentApplicable) {
            Mutation.LightweightAssignmentApplicable m = (Mutation.LightweightAssignmentApplicable) mutation;
            LightweightAssignment entry = findAssignment(assignmentList, m.getAssignmentUuid());
            if (entry != null && m.applyToLightweightAssignment(entry)) changedLists.add("assignment_list");
        }
        if (mutation instanceof Mutation.AssignmentListApplicable
                && ((Mutation.AssignmentListApplicable) mutation).applyToAssignmentList(assignmentList)) {
            changedLists.add("assignment_list");
            for (LightweightAssignment entry : assignmentList) {
                if (!assignments.containsKey(entry.uuid)) {
                    Assignment assignment = gson.fromJson(gson.toJsonTree(entry, LightweightAssignment.class), Assignment.class);
                    if (assignment.display_id == null || assignment.display_id.isEmpty()) {
                        assignment.display_id = String.valueOf(1000 + assignments.size() + 1);
                    }
                    assignments.put(entry.uuid, assignment);
                    assignmentUuids.add(entry.uuid);
                }
            }
        }
        if (mutation instanceof Mutation.WorkLogApplicable) {
            WorkLog workLog = workLogs.get(((Mutation.WorkLogApplicable) mutation).getWorkLogUuid());
            if (workLog != null && ((Mutation.WorkLogApplicable) mutation).applyToWorkLog(workLog)) {
                workLogUuids.add(workLog.uuid);
            }
        }
        if (mutation instanceof Mutation.LightweightWorkLogApplicable) {
            Mutation.LightweightWorkLogApplicable m = (Mutation.LightweightWorkLogApplicable) mutation;
            for (LightweightWorkLog entry : workLogList) {
                if (entry.uuid.equals(m.getWorkLogUuid()) && m.applyToLightweightWorkLog(entry)) changedLists.add("work_log_list");
            }
        }
        if (mutation instanceof Mutation.WorkLogListApplicable
                && ((Mutation.WorkLogListApplicable) mutation).applyToWorkLogList(workLogList)) {
            changedLists.add("work_log_list");
        }
        if (mutation instanceof Mutation.TankAgreementListApplicable
                && ((Mutation.TankAgreementListApplicable) mutation).applyToTankAgreementList(this.<List<TankAgreement>>list("tank_agreement_list"))) {
            changedLists.add("tank_agreement_list");
        }
        if (mutation instanceof Mutation.ChatChannelMapApplicable
                && ((Mutation.ChatChannelMapApplicable) mutation).applyToChatChannelMap(chatChannels)) {
            String channelUuid = mutation instanceof AddChatMessageMutation
                    ? ((AddChatMessageMutation) mutation).chat_channel_uuid
                    : mutation instanceof MarkChatMessagesReadMutation ? ((MarkChatMessagesReadMutation) mutation).chat_channel_uuid : null;
            if (chatChannels.get(channelUuid) != null) chatChannels.get(channelUuid).updated_at = System.currentTimeMillis() / 1000;
            changed = true;
        }

        // The effects that lie with the server.
        if (mutation instanceof ChangeUserStatusMutation) {
            membership.user_is_online = ((ChangeUserStatusMutation) mutation).isOnline;
            changed = true;
        }
        if (mutation instanceof SendAssignmentReportMutation) {
            Assignment assignment = assignments.get(((SendAssignmentReportMutation) mutation).assignmentUuid);
            if (assignment != null) {
                assignment.status = LightweightAssignment.Status.report_sent;
                assignmentUuids.add(assignment.uuid);
            }
        }
        if (mutation instanceof GenerateGuaranteeCertificateMutation
                && generateGuaranteeCertificate((GenerateGuaranteeCertificateMutation) mutation)) {
            assignmentUuids.add(((GenerateGuaranteeCertificateMutation) mutation).assignmentUuid);
        }

        if (!changed && assignmentUuids.isEmpty() && workLogUuids.isEmpty() && changedLists.isEmpty()) return;
        counter++;
        for (String uuid : assignmentUuids) {
            Assignment assignment = assignments.get(uuid);
            ((LightweightAssignment) assignment).revision = counter;
            assignment.updated_at = System.currentTimeMillis() / 1000;
            assignment.updated_by = user.name;
            for (int i = 0; i < assignmentList.size(); i++) {
                if (assignmentList.get(i).uuid.equals(uuid)) {
                    assignmentList.set(i, lightweight(assignment));
                    changedLists.add("assignment_list");
                }
            }
        }
        for (String uuid : workLogUuids) {
            WorkLog workLog = workLogs.get(uuid);
            ((LightweightWorkLog) workLog).revision = counter;
            workLog.updated_at = System.currentTimeMillis() / 1000;
            workLog.updated_by_user_id = user.id;
            for (int i = 0; i < workLogList.size(); i++) {
                if (workLogList.get(i).uuid.equals(uuid)) {
                    workLogList.set(i, lightweight(workLog));
                    changedLists.add("work_log_list");
                }
            }
        }
        for (String list : changedLists) revs.put(list, counter);
        changedAssignments.addAll(assignmentUuids);
        changedWorkLogs.addAll(workLogUuids);
    }

    /** Writes the certificate as a document, stores it by sha1 and attaches it to the part. */
    private boolean generateGuaranteeCertificate(GenerateGuaranteeCertificateMutation m) {
        Assignment assignment = assignments.get(m.assignmentUuid);
        AssignmentPart part = assignment != null && assignment.parts != null ? assignment.parts.get(m.assignmentPartUuid) : null;
        GuaranteeCertificate certificate = null;
        for (GuaranteeCertificate c : this.<List<GuaranteeCertificate>>list("guarantee_certificate_list")) {
            if (m.guaranteeCertificateId != null && c.id == m.guaranteeCertificateId) certificate = c;
        }
        if (part == null || certificate == null) return false;
        if (part instanceof Inspection) {
            ((Inspection) part).gnr = m.gnr;
            ((Inspection) part).bnr = m.bnr;
        }
        String text = "Garantibevis: " + certificate.name + "\n"
                + name + "\n"
                + "Oppdrag " + assignment.display_id + ": " + assignment.address1 + " " + assignment.address2 + "\n"
                + "Del: " + part.title + "\n"
                + "Gnr. " + m.gnr + " Bnr. " + m.bnr + "\n"
                + "Utstedt " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "\n";
        Attachment attachment = new Attachment();
        attachment.uuid = UUID.randomUUID().toString();
        attachment.name = certificate.name;
        attachment.guarantee_certificate_id = String.valueOf(certificate.id);
        attachment.attachmentOriginalFilename = "garantibevis-" + certificate.id + ".txt";
        attachment.attachmentOriginalFileSha1 = backend.store(text.getBytes(StandardCharsets.UTF_8), "txt");
        if (part.attachments == null) part.attachments = new LinkedHashMap<>();
        part.attachments.put(attachment.uuid, attachment);
        return true;
    }

    /** The sha1s of every image the assignment, its parts and their observations name. */
    static List<String> imageSha1s(Assignment assignment) {
        List<Map<String, ImageAnnotated>> imageMaps = new ArrayList<>();
        imageMaps.add(assignment.images);
        for (AssignmentPart part : assignment.parts != null ? assignment.parts.values() : new ArrayList<AssignmentPart>()) {
            imageMaps.add(part.images);
            if (part instanceof Inspection && ((Inspection) part).observations != null) {
                for (Observation observation : ((Inspection) part).observations.values()) imageMaps.add(observation.images);
            }
        }
        List<String> sha1s = new ArrayList<>();
        for (Map<String, ImageAnnotated> images : imageMaps) {
            if (images == null) continue;
            for (ImageAnnotated image : images.values()) {
                for (String sha1 : new String[]{image.imageOriginalFileSha1, image.imageAnnotatedFileSha1, image.imageAnnotatedThumbnailFileSha1}) {
                    if (sha1 != null && !sha1.isEmpty()) sha1s.add(sha1);
                }
            }
        }
        return sha1s;
    }

    private boolean hasMessage(String messageUuid) {
        for (ChatChannel channel : chatChannels.values()) {
            for (ChatMessage message : channel.messages) {
                if (message.uuid.equals(messageUuid)) return true;
            }
        }
        return false;
    }

    private static LightweightAssignment findAssignment(List<LightweightAssignment> list, String uuid) {
        for (LightweightAssignment entry : list) {
            if (entry.uuid.equals(uuid)) return entry;
        }
        return null;
    }

    private LightweightAssignment lightweight(Assignment assignment) {
        JsonElement tree = gson.toJsonTree(assignment, LightweightAssignment.class);
        return gson.fromJson(tree, LightweightAssignment.class);
    }

    private LightweightWorkLog lightweight(WorkLog workLog) {
        JsonElement tree = gson.toJsonTree(workLog, LightweightWorkLog.class);
        return gson.fromJson(tree, LightweightWorkLog.class);
    }
}
