/*
 * Sets a work log, identified here by drivingListUuid, to in progress in both its full and
 * lightweight forms.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class StartDrivingListMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable {
    public StartDrivingListMutation(String drivingListUuid) {
        this.drivingListUuid = drivingListUuid;
    }

    @Override
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // No revision counter changes, and the result is always true whatever the previous status;
        // the lightweight method below behaves the same way.
        workLog.status = LightweightWorkLog.Status.in_progress;
        return true;
    }

    @Override
    public boolean applyToLightweightWorkLog(LightweightWorkLog workLog) {
        workLog.status = LightweightWorkLog.Status.in_progress;
        return true;
    }
    public String drivingListUuid;
}
