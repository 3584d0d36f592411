/*
 * Removes one video from a work log's videos map, located by the driving list uuid. The
 * short-circuit chain returns false for a null map or a missing key before remove runs. No
 * revision counter is changed in any case.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListVideoMutation extends Mutation implements Mutation.WorkLogApplicable {
    String drivingListUuid;
    String videoUuid;

    public DeleteDrivingListVideoMutation(String drivingListUuid, String videoUuid) {
        this.drivingListUuid = drivingListUuid;
        this.videoUuid = videoUuid;
    }

    @Override
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        return workLog.videos != null && workLog.videos.containsKey(videoUuid) && workLog.videos.remove(videoUuid) != null;
    }
}
