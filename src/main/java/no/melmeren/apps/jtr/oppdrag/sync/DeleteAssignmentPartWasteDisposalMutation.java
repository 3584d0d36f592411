/*
 * Removes one waste disposal from within a specific part of an assignment. The apply method walks
 * from the assignment to the part to the part's waste_disposals map, and returns false with no
 * changes if any level is missing. On success it raises revision counters on both the assignment
 * and the part, then removes the entry.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;

public class DeleteAssignmentPartWasteDisposalMutation extends Mutation implements Mutation.AssignmentApplicable {
    public String assignmentUuid;
    public String assignmentPartUuid;
    public String wasteDisposalUuid;

    public DeleteAssignmentPartWasteDisposalMutation(String assignmentUuid, String assignmentPartUuid, String wasteDisposalUuid) {
        this.assignmentUuid = assignmentUuid;
        this.assignmentPartUuid = assignmentPartUuid;
        this.wasteDisposalUuid = wasteDisposalUuid;
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        if (assignment.parts == null || !assignment.parts.containsKey(assignmentPartUuid))
            return false;

        // The part stored under this uuid must be a WasteDisposalsContainingAssignmentPart,
        // otherwise this cast throws ClassCastException.
        WasteDisposalsContainingAssignmentPart assignmentPart = (WasteDisposalsContainingAssignmentPart) assignment.parts.get(assignmentPartUuid);
        if (assignmentPart.waste_disposals == null || !assignmentPart.waste_disposals.containsKey(wasteDisposalUuid))
            return false;

        assignment.revision++;
        assignment.partsRevision++;

        // The part gets both its general revision and its waste-disposal revision bumped,
        // mirroring the assignment's revision and partsRevision above.
        assignmentPart.revision++;
        assignmentPart.wasteDisposalsRevision++;
        assignmentPart.waste_disposals.remove(wasteDisposalUuid);

        return true;
    }
}
