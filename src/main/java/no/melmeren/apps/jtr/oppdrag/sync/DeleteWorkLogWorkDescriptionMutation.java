/*
 * Deletes one work description, by its uuid, from the work log it names, raising the log revision
 * and the work-description revision only when the entry exists.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogWorkDescriptionMutation extends Mutation implements Mutation.WorkLogApplicable {
    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // A null map or an absent uuid returns false with no counter changed, so applying the same
        // delete twice leaves the log as it was.
        if(workLog.work_descriptions == null || !workLog.work_descriptions.containsKey(workDescriptionUuid)) return false;
        workLog.revision++;
        workLog.workDescriptionsRevision++;
        workLog.work_descriptions.remove(workDescriptionUuid);
        return true;
    }

    public String workLogUuid;
    public String workDescriptionUuid;
    public DeleteWorkLogWorkDescriptionMutation(String workLogUuid, String workDescriptionUuid) {
        this.workLogUuid = workLogUuid;
        this.workDescriptionUuid = workDescriptionUuid;
    }
}
