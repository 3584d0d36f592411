/*
 * Disposal location record ordered by comparing hash codes, which combine the id, name, address,
 * description and list of waste type IDs.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.List;

public class DisposalLocation implements Comparable<DisposalLocation> {

    public int id;
    public String name;
    public String description;
    public String address;
    public List<Integer> wasteTypeIds;

    @Override
    public int compareTo(DisposalLocation other) {
        // Two different locations with the same hash sum compare as equal.
        return Integer.compare(hashCode(), other.hashCode());
    }

    @Override
    public int hashCode() {
        return id + name.hashCode() + address.hashCode() + description.hashCode() + wasteTypeIds.hashCode();
    }

}
