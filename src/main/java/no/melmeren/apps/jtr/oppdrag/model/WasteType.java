/*
 * Waste type with id, name, description and the ids of its disposal locations.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.List;

public class WasteType implements Comparable<WasteType> {
    public int id;
    public String name;
    public String description;
    public List<Integer> disposalLocationIds;

    /**
     * Orders by hashCode, not by name or id.
     */
    @Override
    public int compareTo(WasteType other) {
        return Integer.compare(this.hashCode(), other.hashCode());
    }

    /**
     * Sums id with the hashes of name, description and the id list; for example, id 2 with hashes
     * 10, 5 and 1 gives 18.
     */
    @Override
    public int hashCode() {
        return id + name.hashCode() + description.hashCode() + disposalLocationIds.hashCode();
    }
}
