/*
 * Removes an image at one of three levels: from an observation inside an Inspection part, from a
 * part, or from the assignment itself. A non-null assignmentPartUuid selects the part level, and a
 * non-null observationUuid then narrows it to an observation. Revision counters along the chosen
 * path rise before the final checks, so they can change even when false is returned. The result is
 * true only if the image was present.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;

public class DeleteImageMutation extends Mutation implements Mutation.AssignmentApplicable {
    public String imageUuid;
    public String assignmentUuid;
    public String assignmentPartUuid;
    public String observationUuid;

    public DeleteImageMutation(String imageUuid, String assignmentUuid, String assignmentPartUuid, String observationUuid) {
        this.imageUuid = imageUuid;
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
        assignment.revision++;

        if (assignmentPartUuid != null) {
            if (assignment.parts == null)
                return false;
            AssignmentPart part = assignment.parts.get(assignmentPartUuid);
            if (part == null)
                return false;

            assignment.partsRevision++;

            part.revision++;

            // Observation images can only be reached through an Inspection part. Any other part
            // type returns false after the part's revision has already been raised.
            if (observationUuid != null) {
                if (!(part instanceof Inspection))
                    return false;
                Inspection inspection = (Inspection) part;
                inspection.observationsRevision++;

                if (inspection.observations == null)
                    return false;
                Observation observation = inspection.observations.get(observationUuid);
                if (observation == null || observation.images == null)
                    return false;

                // No images revision counter on the observation itself is bumped here. Only the
                // inspection's observationsRevision above changes.
                return observation.images.remove(imageUuid) != null;
            }

            if (part.images == null)
                return false;
            part.imagesRevision++;
            return part.images.remove(imageUuid) != null;
        }

        // Reached only when assignmentPartUuid is null, and observationUuid is ignored on this
        // path.
        if (assignment.images == null)
            return false;
        assignment.imagesRevision++;
        return assignment.images.remove(imageUuid) != null;
    }
}
