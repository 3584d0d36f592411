/*
 * Removes one work description from a work log found by the driving list uuid. When
 * work_descriptions is null or lacks the key, nothing changes and false is returned. Otherwise
 * revision and workDescriptionsRevision each rise by one before the entry is removed, and true is
 * returned.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListWorkDescriptionMutation extends Mutation implements Mutation.WorkLogApplicable {
    public String drivingListUuid;
    public String workDescriptionUuid;

    public DeleteDrivingListWorkDescriptionMutation(String drivingListUuid, String workDescriptionUuid) {
        this.drivingListUuid = drivingListUuid;
        this.workDescriptionUuid = workDescriptionUuid;
    }

    @Override
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        if (workLog.work_descriptions == null || !workLog.work_descriptions.containsKey(workDescriptionUuid))
            return false;

        workLog.revision++;
        workLog.workDescriptionsRevision++;

        workLog.work_descriptions.remove(workDescriptionUuid);
        return true;
    }
}
