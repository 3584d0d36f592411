/*
 * Deletes one order line, by its uuid, from the work log it names, and raises the log's change
 * counters only when that line exists.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogOrderLineMutation extends Mutation implements Mutation.WorkLogApplicable {
    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // With no map or no such key, nothing changes and no counter is raised, so repeating the
        // same delete returns false.
        if(workLog.order_lines == null || !workLog.order_lines.containsKey(orderLineUuid)) return false;
        workLog.revision++;
        workLog.orderLinesRevision++;
        workLog.order_lines.remove(orderLineUuid);
        return true;
    }

    public String workLogUuid;
    public String orderLineUuid;
    public DeleteWorkLogOrderLineMutation(String workLogUuid, String orderLineUuid) {
        this.workLogUuid = workLogUuid;
        this.orderLineUuid = orderLineUuid;
    }
}
