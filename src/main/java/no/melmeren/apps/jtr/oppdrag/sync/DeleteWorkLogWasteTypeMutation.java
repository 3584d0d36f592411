/*
 * Deletes one waste type, by its uuid, from the work log it names and marks the affected parts of
 * the log as changed.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogWasteTypeMutation extends Mutation implements Mutation.WorkLogApplicable {
    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        if(workLog.waste_types == null || !workLog.waste_types.containsKey(wasteTypeUuid)) return false;
        workLog.revision++;
        workLog.wasteTypesRevision++;
        // Work rows are also marked changed, along with the log and its waste types, whenever a
        // waste type is removed.
        workLog.workRowsRevision++;
        workLog.waste_types.remove(wasteTypeUuid);
        return true;
    }

    public String workLogUuid;
    public String wasteTypeUuid;
    public DeleteWorkLogWasteTypeMutation(String workLogUuid, String wasteTypeUuid) {
        this.workLogUuid = workLogUuid;
        this.wasteTypeUuid = wasteTypeUuid;
    }
}
