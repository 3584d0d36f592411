package no.melmeren.apps.jtr.oppdrag.model;

/**
 * A contact person of a Customer. AssignmentActivity offers the names and fills in the email.
 */
public class Contact {
    public String name;
    public String email;
}
