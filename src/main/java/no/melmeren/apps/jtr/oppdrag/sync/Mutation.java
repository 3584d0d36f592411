/*
 * Base for changes applied to local model objects: each subclass declares which model shapes it
 * can change by implementing the nested apply interfaces, and records its kind in the type field
 * when constructed. Type maps each kind name to its class, so a subclass with no entry cannot be
 * built. MutationTypeAdapter writes a mutation with its concrete class's fields and, on reading,
 * uses the stored type name to pick the class to rebuild.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public abstract class Mutation {

    /**
     * Apply methods change their argument in place and return whether the change took effect; in
     * the shown subclasses, false comes back when the target entry is absent or already in the
     * requested state.
     */
    public interface AssignmentApplicable extends HasAssignmentUuid {
        boolean applyToAssignment(Assignment assignment);
    }

    /**
     * This interface and the next three receive a whole list or map rather than one item, so they
     * need no uuid accessor; the mutation finds its own entry inside the collection.
     */
    public interface TankAgreementListApplicable {
        boolean applyToTankAgreementList(List<TankAgreement> tankAgreements);
    }

    public interface ChatChannelMapApplicable {
        boolean applyToChatChannelMap(Map<String, ChatChannel> chatChannels);
    }

    public interface AssignmentListApplicable {
        boolean applyToAssignmentList(List<LightweightAssignment> assignmentList);
    }

    public interface WorkLogListApplicable {
        boolean applyToWorkLogList(List<LightweightWorkLog> workLogList);
    }

    public interface LightweightAssignmentApplicable extends HasAssignmentUuid {
        boolean applyToLightweightAssignment(LightweightAssignment assignment);
    }

    public interface LightweightWorkLogApplicable extends HasWorkLogUuid {
        boolean applyToLightweightWorkLog(LightweightWorkLog workLog);
    }

    /**
     * Keeping the uuid accessors as separate interfaces lets one class serve both a full and a
     * lightweight apply interface through a single getter, as StartAssignmentMutation does.
     */
    public interface HasAssignmentUuid {
        String getAssignmentUuid();
    }

    public interface HasWorkLogUuid {
        String getWorkLogUuid();
    }

    public interface WorkLogApplicable extends HasWorkLogUuid {
        boolean applyToWorkLog(WorkLog workLog);
    }

    /**
     * Set once at construction; Gson writes it under the field name type, which is the key
     * deserialize reads back.
     */
    private final Type type;

    /**
     * Runs for every subclass and throws RuntimeException if that subclass has no entry in Type.
     */
    public Mutation() {
        type = Type.getTypeForInstance(this);
    }

    /**
     * Constant names are the strings stored in the type field, so renaming one means mutations
     * saved under the old name no longer load and deserialize returns null for them.
     */
    public enum Type {
        updateAssignment(UpdateAssignmentValuesMutation.class),
        createAssignment(CreateAssignmentMutation.class),
        deleteAssignment(DeleteAssignmentMutation.class),
        deleteAssignmentPart(DeleteAssignmentPartMutation.class),
        deleteObservation(DeleteObservationMutation.class),
        deleteImage(DeleteImageMutation.class),
        deleteAttachment(DeleteAttachmentMutation.class),
        deleteVideo(DeleteVideoMutation.class),
        deleteWasteDisposal(DeleteWasteDisposalMutation.class),
        deleteAssignmentPartWasteDisposal(DeleteAssignmentPartWasteDisposalMutation.class),
        setAssignmentRecipients(SetAssignmentRecipientsMutation.class),
        sendAssignmentReport(SendAssignmentReportMutation.class),
        startAssignment(StartAssignmentMutation.class),
        completeAssignment(CompleteAssignmentMutation.class),
        changeTankCode(ChangeTankCodeMutation.class),
        generateGuaranteeCertificate(GenerateGuaranteeCertificateMutation.class),
        changeUserStatus(ChangeUserStatusMutation.class),
        updateDrivingList(UpdateDrivingListValuesMutation.class),
        deleteDrivingListWorkRow(DeleteDrivingListWorkRowMutation.class),
        deleteDrivingListWasteType(DeleteDrivingListWasteTypeMutation.class),
        deleteDrivingListWorkDescription(DeleteDrivingListWorkDescriptionMutation.class),
        completeDrivingList(CompleteDrivingListMutation.class),
        refuseDrivingList(RefuseDrivingListMutation.class),
        startDrivingList(StartDrivingListMutation.class),
        deleteDrivingListVideo(DeleteDrivingListVideoMutation.class),
        deleteDrivingListImage(DeleteDrivingListImageMutation.class),
        updateWorkLog(UpdateWorkLogValuesMutation.class),
        deleteWorkLogWorkRow(DeleteWorkLogWorkRowMutation.class),
        deleteWorkLogWasteType(DeleteWorkLogWasteTypeMutation.class),
        deleteWorkLogWorkDescription(DeleteWorkLogWorkDescriptionMutation.class),
        deleteWorkLogOrderLine(DeleteWorkLogOrderLineMutation.class),
        completeWorkLog(CompleteWorkLogMutation.class),
        refuseWorkLog(RefuseWorkLogMutation.class),
        startWorkLog(StartWorkLogMutation.class),
        deleteWorkLogVideo(DeleteWorkLogVideoMutation.class),
        deleteWorkLogImage(DeleteWorkLogImageMutation.class),
        addChatMessage(AddChatMessageMutation.class),
        markChatMessagesRead(MarkChatMessagesReadMutation.class);

        private Class clazz;

        private Type(Class clazz) {
            this.clazz = clazz;
        }

        /**
         * A linear scan in declaration order where the first class the instance belongs to wins,
         * so a subclass of a listed class would have to appear before its parent.
         */
        public static Type getTypeForInstance(Object instance) {
            for (Type t : Type.values()) {
                if (t.clazz.isInstance(instance))
                    return t;
            }

            throw new RuntimeException("Invalid mutation object");
        }
    }

    public static class MutationTypeAdapter implements JsonDeserializer<Mutation>, JsonSerializer<Mutation> {
        @Override
        public Mutation deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Non-objects and objects without a type key yield null rather than an exception, so
            // callers must be ready for null entries.
            if (json.isJsonObject() && json.getAsJsonObject().has("type")) {
                String typeName = json.getAsJsonObject().get("type").getAsString();
                try {
                    // Type.valueOf throws IllegalArgumentException for a name with no matching
                    // constant; that case is logged and turned into null.
                    return context.deserialize(json, Type.valueOf(typeName).clazz);
                } catch (IllegalArgumentException e) {
                    Log.e("Mutation", "Failed to deserialize object of unknown type: " + typeName);
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public JsonElement serialize(Mutation src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            // Passing the runtime class makes Gson write the subclass's own fields as well as the
            // inherited type field.
            return context.serialize(src, src.getClass());
        }
    }
}
