/*
 * Removes one work row from a work log found by the driving list uuid. A null work_rows map or a
 * missing key returns false with nothing changed. Otherwise revision and workRowsRevision each
 * rise by one, the row is removed, and true is returned.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListWorkRowMutation extends Mutation implements Mutation.WorkLogApplicable {
    public String drivingListUuid;
    public String workRowUuid;

    public DeleteDrivingListWorkRowMutation(String drivingListUuid, String workRowUuid) {
        this.drivingListUuid = drivingListUuid;
        this.workRowUuid = workRowUuid;
    }

    @Override
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        if (workLog.work_rows == null || !workLog.work_rows.containsKey(workRowUuid))
            return false;

        workLog.revision++;
        workLog.workRowsRevision++;

        workLog.work_rows.remove(workRowUuid);
        return true;
    }
}
