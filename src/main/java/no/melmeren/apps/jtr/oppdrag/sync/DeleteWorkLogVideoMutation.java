/*
 * Deletes one video, by its uuid, from the video map of the work log it names.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogVideoMutation extends Mutation implements Mutation.WorkLogApplicable {

    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // Short-circuits to false on a null map or a missing key; unlike the other work-log
        // deletes here, no revision counter is touched.
        return workLog.videos != null && workLog.videos.containsKey(videoUuid) && workLog.videos.remove(videoUuid) != null;
    }

    String videoUuid;
    String workLogUuid;
    public DeleteWorkLogVideoMutation(String workLogUuid, String videoUuid) {
        this.workLogUuid = workLogUuid;
        this.videoUuid = videoUuid;
    }
}
