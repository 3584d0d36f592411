/*
 * Data holder for a stored document; role is "support" unless it is set.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class AssignmentDocument {

    public String uuid;
    public String name;
    public String mime_type;
    public String extension;
    public String assignment_type;
    public String role = "support";

}
