/*
 * Removes one waste type from a work log located by the driving list uuid. A null map or a missing
 * key returns false with nothing changed. On success three counters rise by one before the
 * removal, and the method returns true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListWasteTypeMutation extends Mutation implements Mutation.WorkLogApplicable {
    public String drivingListUuid;
    public String wasteTypeUuid;

    public DeleteDrivingListWasteTypeMutation(String drivingListUuid, String wasteTypeUuid) {
        this.drivingListUuid = drivingListUuid;
        this.wasteTypeUuid = wasteTypeUuid;
    }

    @Override
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        if (workLog.waste_types == null || !workLog.waste_types.containsKey(wasteTypeUuid))
            return false;

        workLog.revision++;
        workLog.wasteTypesRevision++;
        // The work rows revision is also raised when a waste type is deleted, although work_rows
        // itself is not modified here.
        workLog.workRowsRevision++;

        workLog.waste_types.remove(wasteTypeUuid);
        return true;
    }
}
