/*
 * Appends a prepared lightweight assignment to an assignment list. The apply method adds the
 * stored object itself, does not check for an existing entry with the same uuid, and always
 * returns true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

public class CreateAssignmentMutation extends Mutation implements Mutation.AssignmentListApplicable {
    public LightweightAssignment assignment;

    public CreateAssignmentMutation(LightweightAssignment assignment) {
        this.assignment = assignment;
    }

    @Override
    public boolean applyToAssignmentList(List<LightweightAssignment> assignmentList) {
        assignmentList.add(assignment);
        return true;
    }
}
