/*
 * Removes one part, keyed by its uuid, from an assignment's parts map. When the map is missing or
 * lacks the key, the assignment is left as is and false is returned. Otherwise the assignment's
 * revision and partsRevision each rise by one before the removal, and true is returned.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;

public class DeleteAssignmentPartMutation extends Mutation implements Mutation.AssignmentApplicable {
    public String assignmentUuid;
    public String assignmentPartUuid;

    public DeleteAssignmentPartMutation(String assignmentUuid, String assignmentPartUuid) {
        this.assignmentUuid = assignmentUuid;
        this.assignmentPartUuid = assignmentPartUuid;
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        if (assignment.parts == null || !assignment.parts.containsKey(assignmentPartUuid))
            return false;

        assignment.revision++;
        assignment.partsRevision++;

        assignment.parts.remove(assignmentPartUuid);
        return true;
    }
}
