/*
 * Sets an assignment to in progress in both its full and lightweight forms, using one uuid
 * accessor for both interfaces.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

public class StartAssignmentMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.LightweightAssignmentApplicable {
    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToLightweightAssignment(LightweightAssignment assignment) {
        assignment.status = LightweightAssignment.Status.in_progress;
        return true;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // Both forms use LightweightAssignment.Status; only the full form's revision is raised,
        // and both methods return true even if the status was already in_progress.
        assignment.status = LightweightAssignment.Status.in_progress;
        assignment.revision++;
        return true;
    }
    public String assignmentUuid;
    public StartAssignmentMutation(String assignmentUuid) {
        this.assignmentUuid = assignmentUuid;
    }
}
