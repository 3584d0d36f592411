/*
 * Marks an assignment completed in both its full and lightweight forms, and on the full form also
 * stores the report recipients.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.ArrayList;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;

public class SendAssignmentReportMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.LightweightAssignmentApplicable {
    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // A null recipients list becomes a new empty ArrayList, so the assignment does not receive
        // null from here; a non-null list is stored by reference, so later edits to it show up in
        // the assignment.
        assignment.recipients = recipients == null ? new ArrayList<Recipient>() : recipients;
        assignment.status = LightweightAssignment.Status.completed;
        return true;
    }

    @Override
    public boolean applyToLightweightAssignment(LightweightAssignment assignment) {
        assignment.status = LightweightAssignment.Status.completed;
        return true;
    }
    public String assignmentUuid;
    public List<Recipient> recipients;
    /**
     * Carried as data only; neither apply method reads it.
     */
    public String sendingUuid;

    public SendAssignmentReportMutation(String assignmentUuid, List<Recipient> recipients, String sendingUuid) {
        this.assignmentUuid = assignmentUuid;
        this.recipients = recipients;
        this.sendingUuid = sendingUuid;
    }
}
