/*
 * Data holder for a department: numeric id, name, description and code.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class Department {

    public int id;
    public String name;
    public String description;
    public String code;

}
