package no.melmeren.apps.jtr.oppdrag.model;

/**
 * Guarantee certificate entry: id, name and the assignment type string it applies to.
 */
public class GuaranteeCertificate {

    public int id = 0;
    public String name = "";
    public String assignment_type = "";

}
