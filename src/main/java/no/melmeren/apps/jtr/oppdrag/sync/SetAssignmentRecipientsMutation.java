/*
 * Replaces the recipient list of the full assignment it names.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.ArrayList;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;

public class SetAssignmentRecipientsMutation extends Mutation implements Mutation.AssignmentApplicable {
    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // Null becomes a fresh empty list, otherwise the same list object is stored; no revision
        // is raised, and the result is always true.
        assignment.recipients = recipients == null ? new ArrayList<Recipient>() : recipients;
        return true;
    }

    public String assignmentUuid;
    public List<Recipient> recipients;
    public SetAssignmentRecipientsMutation(String assignmentUuid, List<Recipient> recipients) {
        this.assignmentUuid = assignmentUuid;
        this.recipients = recipients;
    }
}
