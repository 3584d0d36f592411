/*
 * Holds an inspection part's fields and its observations, ordered by position with SI first and IA
 * or IF last. From that order it derives the environment value in force at each observation.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inspection extends AssignmentPart {
    public String from = "";
    public String to = "";
    public String weather = "";
    public String purpose = "";
    public String temperature = "";
    public String dimension = "";
    public String material = "";
    public String direction = "";
    public String pipe_type = "";
    public String preparation = "";
    public String camera = "";
    public String remark = "";
    public String conclusion = "";
    public String gnr = "";
    public String bnr = "";
    @Deprecated
    public Video video = null;
    public Map<String, Video> videos = new LinkedHashMap<>();
    public Map<String, Observation> observations = new LinkedHashMap<>();
    /**
     * Transient, so Gson neither writes nor reads it; each instance starts at 1.
     */
    public transient int observationsRevision = 1;

    public Inspection() {
        this.type = Type.inspection;
    }

    public List<Observation> getSortedObservations() {
        List<Observation> sortedObservations = new ArrayList<>(observations.values());
        // Ranks SI at -1, IA and IF at Float.MAX_VALUE, others at position: SI, one at 12.5, IA,
        // one at 3.0 sort to SI, 3.0, 12.5, IA. Collections.sort is stable, so equal ranks keep
        // map insertion order.
        Collections.sort(sortedObservations, (o1, o2) -> {
            float p1, p2;

            if ("SI".equals(o1.type)) {
                p1 = -1f;
            } else if ("IA".equals(o1.type) || "IF".equals(o1.type)) {
                p1 = Float.MAX_VALUE;
            } else {
                p1 = o1.position;
            }

            if ("SI".equals(o2.type)) {
                p2 = -1f;
            } else if ("IA".equals(o2.type) || "IF".equals(o2.type)) {
                p2 = Float.MAX_VALUE;
            } else {
                p2 = o2.position;
            }

            return Float.compare(p1, p2);
        });
        return sortedObservations;
    }

    /**
     * Scans the sorted list up to the given observation, matched by identity, keeping the
     * secondary of the last SI or OG seen; with none it stays "BL", and an observation absent from
     * the map gets the value from the whole list.
     */
    public String getEnvironmentForObservation(Observation observation) {
        String environment = "BL";
        for (Observation o : getSortedObservations()) {
            if (o == observation) {
                break;
            }
            if ("SI".equals(o.type) || "OG".equals(o.type)) {
                environment = o.secondary;
            }
        }
        return environment;
    }
}
