/*
 * Removes an attachment either from one assignment part or, when no part uuid is given, from the
 * assignment itself. The two-argument constructor leaves assignmentPartUuid null, and that selects
 * the assignment-level path in the apply method.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;

public class DeleteAttachmentMutation extends Mutation implements Mutation.AssignmentApplicable {
    public String attachmentUuid;
    public String assignmentUuid;
    public String assignmentPartUuid;

    public DeleteAttachmentMutation(String attachmentUuid, String assignmentUuid) {
        this.attachmentUuid = attachmentUuid;
        this.assignmentUuid = assignmentUuid;
    }

    public DeleteAttachmentMutation(String attachmentUuid, String assignmentUuid, String assignmentPartUuid) {
        this.attachmentUuid = attachmentUuid;
        this.assignmentUuid = assignmentUuid;
        this.assignmentPartUuid = assignmentPartUuid;
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // The assignment revision is raised before any check, so it has already changed even when
        // a later check returns false.
        assignment.revision++;

        if (assignmentPartUuid != null) {
            if (assignment.parts == null || !assignment.parts.containsKey(assignmentPartUuid))
                return false;
            AssignmentPart part = assignment.parts.get(assignmentPartUuid);
            // part is null here when the parts map holds the key with a null value.
            if (part == null || part.attachments == null)
                return false;

            assignment.partsRevision++;

            part.revision++;

            part.attachmentsRevision++;
            // Returns true only if the map actually held the attachment, since remove yields the
            // previous value. The counters are bumped either way.
            return part.attachments.remove(attachmentUuid) != null;
        }

        assignment.attachmentsRevision++;
        // On this path assignment.attachments must be non-null, because it is dereferenced without
        // a check.
        return assignment.attachments.remove(attachmentUuid) != null;
    }
}
