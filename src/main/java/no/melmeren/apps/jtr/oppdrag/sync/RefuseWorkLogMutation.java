/*
 * Drops every lightweight work log whose uuid equals workLogUuid from the given list.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;

public class RefuseWorkLogMutation extends Mutation implements Mutation.WorkLogListApplicable {
    @Override
    public boolean applyToWorkLogList(List<LightweightWorkLog> workLogs) {
        Iterator<LightweightWorkLog> it = workLogs.iterator();
        boolean success = false;
        while(it.hasNext()) {
            // Removal goes through the iterator so the list can shrink during the loop; the result
            // is true if at least one entry was dropped.
            if(Objects.equals(workLogUuid, it.next().uuid)) {
                it.remove();
                success = true;
            }
        }
        return success;
    }
    public RefuseWorkLogMutation(String workLogUuid) {
        this.workLogUuid = workLogUuid;
    }
    public String workLogUuid;
}
