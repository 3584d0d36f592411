/*
 * Sets the named work log to in progress in both its full and lightweight forms, matching
 * StartDrivingListMutation except for the field name.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class StartWorkLogMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable {
    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // Returns true unconditionally and raises no revision, even when the log was already in
        // progress.
        workLog.status = LightweightWorkLog.Status.in_progress;
        return true;
    }

    @Override
    public boolean applyToLightweightWorkLog(LightweightWorkLog workLog) {
        workLog.status = LightweightWorkLog.Status.in_progress;
        return true;
    }
    public String workLogUuid;
    public StartWorkLogMutation(String workLogUuid) {
        this.workLogUuid = workLogUuid;
    }
}
