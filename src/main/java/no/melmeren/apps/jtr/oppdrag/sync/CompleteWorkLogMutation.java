/*
 * Marks a work log, identified by the uuid given at construction, as completed. The full WorkLog
 * and the LightweightWorkLog forms both receive the same completed status and nothing else, so
 * their revision counters stay as they were. Both apply methods always return true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class CompleteWorkLogMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable {
    public String workLogUuid;
    public boolean subOrderCompleted;

    public CompleteWorkLogMutation(String workLogUuid, boolean subOrderCompleted) {
        this.workLogUuid = workLogUuid;
        this.subOrderCompleted = subOrderCompleted;
    }

    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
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
