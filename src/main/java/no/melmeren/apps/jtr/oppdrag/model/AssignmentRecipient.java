/*
 * Data holder for a recipient entry: label and email, the assignment type it applies to, and flags
 * for being checked initially and for being internal.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class AssignmentRecipient {

    public String label;
    public LightweightAssignment.Type assignment_type;
    public boolean initially_checked;
    public String email;
    public boolean internal_recipient;

}
