/*
 * Marks a work log as completed, using the driving list uuid as the work log uuid for lookup. The
 * full WorkLog and the LightweightWorkLog both get only their status set to completed, and no
 * revision counter changes. Both apply methods always return true, whatever the previous status
 * was.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class CompleteDrivingListMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable {
    public String drivingListUuid;
    public boolean subOrderCompleted;

    public CompleteDrivingListMutation(String drivingListUuid, boolean subOrderCompleted) {
        this.drivingListUuid = drivingListUuid;
        this.subOrderCompleted = subOrderCompleted;
    }

    @Override
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        workLog.status = LightweightWorkLog.Status.completed;
        return true;
    }

    @Override
    public boolean applyToLightweightWorkLog(LightweightWorkLog lightweightWorkLog) {
        lightweightWorkLog.status = LightweightWorkLog.Status.completed;
        return true;
    }
}
