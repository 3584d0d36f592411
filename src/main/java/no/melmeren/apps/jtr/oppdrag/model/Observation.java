/*
 * Plain observation data; position is a primitive defaulting to 0, while positionEnd stays null
 * when absent.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.Map;

public class Observation {
    public String uuid;
    public String type;
    public String secondary;
    public String tertiary;
    public String clock;
    public float position;
    public Float positionEnd;
    public String grade;
    public String remark;
    public Map<String, ImageAnnotated> images;
}
