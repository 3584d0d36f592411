/*
 * Removes one image, by its uuid, from the image map of the work log it names.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogImageMutation extends Mutation implements Mutation.WorkLogApplicable {
    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // The log revision rises even when there is no image map; imagesRevision rises only when
        // the map exists.
        workLog.revision++;
        if(workLog.images == null) {
            return false;
        }
        workLog.imagesRevision++;
        // Returns false if the uuid was not a key, though both counters have already been raised
        // by then.
        return workLog.images.remove(imageUuid) != null;
    }

    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
    }
    public String imageUuid;

    public String workLogUuid;

    public DeleteWorkLogImageMutation(String imageUuid, String workLogUuid) {
        this.imageUuid = imageUuid;
        this.workLogUuid = workLogUuid;
    }
}
