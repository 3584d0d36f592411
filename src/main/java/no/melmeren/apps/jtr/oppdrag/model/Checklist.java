/*
 * Checklist definition holding its fields; the arrays default to empty rather than null when not
 * set, so they can be iterated without a null check.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class Checklist {

    public int id = 0;
    public String slug = "";
    public String name = "";
    public String description = "";
    public boolean requires_input = false;
    public String[] assignment_types = new String[0];
    public int order = 0;
    public ChecklistField[] fields = new ChecklistField[0];

}
