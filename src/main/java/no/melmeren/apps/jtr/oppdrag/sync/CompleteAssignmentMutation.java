/*
 * Marks one assignment, located by the uuid from getAssignmentUuid, as completed. The full
 * Assignment form also has its revision incremented, while the lightweight form only has its
 * status set. Both apply methods always return true, with no check of the current status.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

public class CompleteAssignmentMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.LightweightAssignmentApplicable {
    public String assignmentUuid;

    public CompleteAssignmentMutation(String assignmentUuid) {
        this.assignmentUuid = assignmentUuid;
    }

    @Override
    public String getAssignmentUuid() {
        return this.assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        assignment.status = LightweightAssignment.Status.completed;
        assignment.revision++;
        return true;
    }

    @Override
    public boolean applyToLightweightAssignment(LightweightAssignment lightweightAssignment) {
        lightweightAssignment.status = LightweightAssignment.Status.completed;
        return true;
    }
}
