/*
 * Removes the lightweight work log whose uuid matches drivingListUuid from the given list.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;

public class RefuseDrivingListMutation extends Mutation implements Mutation.WorkLogListApplicable {
    @Override
    public boolean applyToWorkLogList(List<LightweightWorkLog> workLogs) {
        Iterator<LightweightWorkLog> it = workLogs.iterator();
        boolean success = false;
        while(it.hasNext()) {
            // The loop keeps going after a match, so every entry with that uuid is removed through
            // the iterator; Objects.equals also matches a null uuid against a null field.
            if(Objects.equals(drivingListUuid, it.next().uuid)) {
                it.remove();
                success = true;
            }
        }
        return success;
    }

    public String drivingListUuid;

    public RefuseDrivingListMutation(String drivingListUuid) {
        this.drivingListUuid = drivingListUuid;
    }
}
