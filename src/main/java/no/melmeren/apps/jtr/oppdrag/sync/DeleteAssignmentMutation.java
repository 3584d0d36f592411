/*
 * Deletes one assignment in two forms. The full Assignment is soft-deleted: its revision is bumped
 * and deleted_at is set to the current epoch second. The lightweight list loses its entry
 * outright.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

public class DeleteAssignmentMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.AssignmentListApplicable {
    public String assignmentUuid;

    public DeleteAssignmentMutation(String assignmentUuid) {
        this.assignmentUuid = assignmentUuid;
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        assignment.revision++;
        assignment.deleted_at = System.currentTimeMillis() / 1000;
        return true;
    }

    @Override
    public boolean applyToAssignmentList(List<LightweightAssignment> assignmentList) {
        // Removes only the first entry whose uuid equals the target and returns right away, so the
        // indexes shifted by the removal are never visited. If no entry matches, it returns false.
        for (int i = 0; i < assignmentList.size(); i++) {
            if (assignmentList.get(i).uuid.equals(assignmentUuid)) {
                assignmentList.remove(i);
                return true;
            }
        }
        return false;
    }
}
