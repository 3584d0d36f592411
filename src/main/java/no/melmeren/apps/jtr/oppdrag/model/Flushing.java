/*
 * Assignment part of the flushing kind; it adds no fields and only sets the type tag.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class Flushing extends AssignmentPart {

    public Flushing() {
        this.type = Type.flushing;
    }

}
