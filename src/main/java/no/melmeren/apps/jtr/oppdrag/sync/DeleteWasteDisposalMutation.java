/*
 * Removes one waste disposal kept directly on an assignment rather than inside a part. A null map
 * or a missing key returns false with nothing changed. Otherwise revision and
 * wasteDisposalsRevision each rise by one before the entry is removed, and true is returned.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;

public class DeleteWasteDisposalMutation extends Mutation implements Mutation.AssignmentApplicable {
    public String assignmentUuid;
    public String wasteDisposalUuid;

    public DeleteWasteDisposalMutation(String assignmentUuid, String wasteDisposalUuid) {
        this.assignmentUuid = assignmentUuid;
        this.wasteDisposalUuid = wasteDisposalUuid;
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        if (assignment.waste_disposals == null || !assignment.waste_disposals.containsKey(wasteDisposalUuid))
            return false;

        assignment.revision++;

        assignment.wasteDisposalsRevision++;

        assignment.waste_disposals.remove(wasteDisposalUuid);
        return true;
    }
}
