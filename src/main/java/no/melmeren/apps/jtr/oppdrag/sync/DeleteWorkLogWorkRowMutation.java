/*
 * Deletes one work row, by its uuid, from the work log it names.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogWorkRowMutation extends Mutation implements Mutation.WorkLogApplicable {
    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // Returns false and changes nothing when the map is null or lacks the uuid; otherwise the
        // log and work-row revisions each rise by one before the removal.
        if(workLog.work_rows == null || !workLog.work_rows.containsKey(workRowUuid)) return false;
        workLog.revision++;
        workLog.workRowsRevision++;
        workLog.work_rows.remove(workRowUuid);
        return true;
    }

    public String workLogUuid;
    public String workRowUuid;
    public DeleteWorkLogWorkRowMutation(String workLogUuid, String workRowUuid) {
        this.workLogUuid = workLogUuid;
        this.workRowUuid = workRowUuid;
    }
}
