/*
 * Removes one observation from an Inspection part of an assignment. All checks run before any
 * counter changes, so a failed lookup returns false with the assignment untouched. On success four
 * counters rise by one: the assignment's revision and partsRevision, and the inspection's revision
 * and observationsRevision.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;

public class DeleteObservationMutation extends Mutation implements Mutation.AssignmentApplicable {
    String assignmentUuid;
    String assignmentPartUuid;
    String observationUuid;

    public DeleteObservationMutation(String assignmentUuid, String assignmentPartUuid, String observationUuid) {
        this.assignmentUuid = assignmentUuid;
        this.assignmentPartUuid = assignmentPartUuid;
        this.observationUuid = observationUuid;
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // instanceof is false for null, so this one test covers both a missing part and a part
        // that is not an Inspection.
        if (assignment.parts == null || !(assignment.parts.get(assignmentPartUuid) instanceof Inspection))
            return false;

        Inspection inspection = (Inspection) assignment.parts.get(assignmentPartUuid);
        if (inspection.observations == null || !inspection.observations.containsKey(observationUuid))
            return false;

        assignment.revision++;
        assignment.partsRevision++;

        inspection.revision++;
        inspection.observationsRevision++;

        inspection.observations.remove(observationUuid);
        return true;
    }
}
