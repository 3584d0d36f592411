/*
 * Removes a video from an Inspection part of an assignment, covering two storage forms: the videos
 * map and the single video field. The two are checked independently, so one call can clear both,
 * and the result is true if either changed. Only the map path raises revision counters; clearing
 * the single field changes no counter.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;

public class DeleteVideoMutation extends Mutation implements Mutation.AssignmentApplicable {
    String assignmentUuid;
    String assignmentPartUuid;
    String videoUuid;

    public DeleteVideoMutation(String assignmentUuid, String assignmentPartUuid, String videoUuid) {
        this.assignmentUuid = assignmentUuid;
        this.assignmentPartUuid = assignmentPartUuid;
        this.videoUuid = videoUuid;
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        boolean updated = false;

        // A missing part or a part that is not an Inspection fails the instanceof test, leaving
        // updated false.
        if (assignment.parts != null && assignment.parts.get(assignmentPartUuid) instanceof Inspection) {
            Inspection inspection = (Inspection) assignment.parts.get(assignmentPartUuid);

            if (inspection.videos != null && inspection.videos.containsKey(videoUuid)) {
                assignment.revision++;
                assignment.partsRevision++;

                inspection.revision++;

                inspection.videos.remove(videoUuid);
                updated = true;
            }

            // equals is called on videoUuid, so videoUuid must be non-null whenever a single video
            // is set.
            if (inspection.video != null && videoUuid.equals(inspection.video.uuid)) {
                inspection.video = null;
                updated = true;
            }
        }

        return updated;
    }
}
