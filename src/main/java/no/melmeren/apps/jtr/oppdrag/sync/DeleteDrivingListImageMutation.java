/*
 * Removes one image from a work log's images map, with the work log located by the driving list
 * uuid. The revision rises even when images is null, while imagesRevision rises only when the map
 * exists. The result says whether the image was present.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListImageMutation extends Mutation implements Mutation.WorkLogApplicable {
    public String imageUuid;
    public String drivingListUuid;

    public DeleteDrivingListImageMutation(String imageUuid, String drivingListUuid) {
        this.imageUuid = imageUuid;
        this.drivingListUuid = drivingListUuid;
    }

    @Override
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        workLog.revision++;
        if (workLog.images == null)
            return false;

        workLog.imagesRevision++;
        return workLog.images.remove(imageUuid) != null;
    }
}
