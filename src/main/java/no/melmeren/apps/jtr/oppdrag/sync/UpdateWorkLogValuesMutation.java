/*
 * Carries a work log uuid and a key-to-value map, and applies the map to a full or a lightweight
 * work log through UpdateAssignmentValuesMutation.applyValues. It therefore skips, merges and
 * bumps revision counters by the same rules as the assignment mutation.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.HashMap;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

/**
 * Sets values on a work log by key, merged as UpdateAssignmentValuesMutation merges them.
 */
public class UpdateWorkLogValuesMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable {
    public String workLogUuid;
    public Map<String, Object> values;

    public UpdateWorkLogValuesMutation(String workLogUuid, Map<String, Object> values) {
        this.workLogUuid = workLogUuid;
        this.values = values;
    }

    public UpdateWorkLogValuesMutation(String workLogUuid, String key, Object value) {
        // Single-key form; the fresh HashMap lets callers add more keys afterwards.
        this(workLogUuid, new HashMap<>());
        values.put(key, value);
    }

    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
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
