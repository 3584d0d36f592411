/*
 * Summary of an assignment with a text and user filter over lists of them, plus the status and
 * type enums.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;

public class LightweightAssignment {
    public String uuid;
    public int revision;
    public Type type;
    public Status status = Status.draft;
    public String display_id;
    public String address1 = "";
    public String address2 = "";
    public long date = 0;
    public String operator = "";
    public int user_id;

    public static List<LightweightAssignment> filter(List<LightweightAssignment> inputList, String filterString, Integer userIdFilter) {
        List<LightweightAssignment> outputList = new ArrayList<>();
        for (LightweightAssignment assignment : inputList) {
            // A null or empty filterString and a null userIdFilter each match everything; the
            // searchable text is lower-case, so a filterString with upper-case letters never
            // matches.
            if ((filterString == null || filterString.equals("") || assignment.getSearchableString().contains(filterString))
                    && (userIdFilter == null || userIdFilter == assignment.user_id)
                    ) {
                outputList.add(assignment);
            }
        }
        return outputList;
    }

    /**
     * Appends each non-null field followed by "||" and lower-cases the result: "A1", "Main", ""
     * and null give "a1||main||||".
     */
    public String getSearchableString() {
        StringBuilder s = new StringBuilder();
        if (display_id != null) s.append(display_id).append("||");
        if (address1 != null) s.append(address1).append("||");
        if (address2 != null) s.append(address2).append("||");
        if (operator != null) s.append(operator).append("||");
        return s.toString().toLowerCase();
    }

    public static enum Status {
        draft,
        in_progress,
        completed,
        report_sent;

        /**
         * Only draft and in_progress count as editable.
         */
        public boolean editable() {
            return this == draft || this == in_progress;
        }
    }

    public static enum Type {
        inspection,
        post_renewal,
        flushing,
        pumping,
        waste_disposal,
        tank_report
    }
}
