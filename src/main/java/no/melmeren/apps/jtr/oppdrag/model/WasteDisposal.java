/*
 * One disposal record that names a disposal location and a waste type, each by id and name, with
 * an amount kept as text, a comment and a uuid.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class WasteDisposal {
    public int disposal_location_id;
    public String disposal_location_name;
    public String amount;
    public String comment;
    public int waste_type_id;
    public String waste_type_name;
    public String uuid;
}
