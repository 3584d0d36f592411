/*
 * Carries a work log uuid and a key-to-value map, and applies the map to a full or a lightweight
 * work log through UpdateAssignmentValuesMutation.applyValues. It therefore skips, merges and
 * bumps revision counters by exactly the same rules. The uuid it holds is what getWorkLogUuid
 * returns.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.HashMap;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

/**
 * Sets values on a work log by key, merged as UpdateAssignmentValuesMutation merges them.
 */
public class UpdateDrivingListValuesMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable {
    public String drivingListUuid;
    public Map<String, Object> values;

    public UpdateDrivingListValuesMutation(String drivingListUuid, Map<String, Object> values) {
        this.drivingListUuid = drivingListUuid;
        this.values = values;
    }

    public UpdateDrivingListValuesMutation(String drivingListUuid, String key, Object value) {
        // Single-key form; the fresh HashMap lets callers add more keys afterwards.
        this(drivingListUuid, new HashMap<>());
        values.put(key, value);
    }

    @Override
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        return UpdateAssignmentValuesMutation.applyValues(workLog, values);
    }

    @Override
    public boolean applyToLightweightWorkLog(LightweightWorkLog workLog) {
        return UpdateAssignmentValuesMutation.applyValues(workLog, values);
    }
}
