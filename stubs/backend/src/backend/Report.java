// Stand-in for the real backend's report page (stubs/backend): the assignment as the backend holds
// it, as plain HTML, for the app's preview. Labels are the model's field names.
package backend;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;

class Report {
    /** Bookkeeping and what stays in-house, not part of the report. */
    private static final List<String> SKIPPED = Arrays.asList("uuid", "title", "revision", "user_id", "updated_by",
            "updated_at", "deleted_at", "internal_note", "date");

    static String html(Assignment assignment) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"nb\"><head><meta charset=\"utf-8\"><title>Rapport ")
                .append(escape(assignment.display_id)).append("</title></head><body><h1>Rapport</h1><table>");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (assignment.date > 0) row(html, "date", day.format(new Date(assignment.date * 1000L)));
        fields(html, assignment);
        html.append("</table>");
        images(html, assignment.images);
        wasteDisposals(html, assignment.waste_disposals);
        for (AssignmentPart part : assignment.parts != null ? assignment.parts.values() : Arrays.<AssignmentPart>asList()) {
            html.append("<h2>").append(escape(part.title)).append("</h2><table>");
            fields(html, part);
            if (part instanceof WasteDisposalsContainingAssignmentPart) {
                for (WasteDisposalsContainingAssignmentPart.Field field : ((WasteDisposalsContainingAssignmentPart) part).checklist_fields.values()) {
                    if (field.value != null && !field.value.isEmpty()) row(html, field.label, field.value);
                }
            }
            html.append("</table>");
            images(html, part.images);
            if (part instanceof WasteDisposalsContainingAssignmentPart) {
                wasteDisposals(html, ((WasteDisposalsContainingAssignmentPart) part).waste_disposals);
            }
            if (part instanceof Inspection && ((Inspection) part).observations != null) {
                html.append("<h3>observations</h3>");
                for (Observation observation : ((Inspection) part).observations.values()) {
                    html.append("<table>");
                    row(html, "position", observation.positionEnd != null
                            ? observation.position + " - " + observation.positionEnd : String.valueOf(observation.position));
                    fields(html, observation);
                    html.append("</table>");
                    images(html, observation.images);
                }
            }
        }
        return html.append("</body></html>").toString();
    }

    /** A row for each public value field that is set: text, number, flag or choice. */
    private static void fields(StringBuilder html, Object owner) {
        for (Field field : owner.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                    || SKIPPED.contains(field.getName()) || field.getName().startsWith("position")) continue;
            Object value;
            try {
                value = field.get(owner);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            boolean simple = value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Enum;
            if (simple && !"".equals(value.toString()) && !Boolean.FALSE.equals(value)
                    && !(value instanceof Number && ((Number) value).doubleValue() == 0)) {
                row(html, field.getName(), value.toString());
            }
        }
    }

    private static void wasteDisposals(StringBuilder html, Map<String, WasteDisposal> disposals) {
        if (disposals == null || disposals.isEmpty()) return;
        html.append("<h3>waste_disposals</h3><table>");
        for (WasteDisposal disposal : disposals.values()) {
            row(html, disposal.waste_type_name, disposal.disposal_location_name + ": " + disposal.amount
                    + (disposal.comment != null && !disposal.comment.isEmpty() ? " (" + disposal.comment + ")" : ""));
        }
        html.append("</table>");
    }

    /** The annotated images, through the media route that serves stored files by sha1. */
    private static void images(StringBuilder html, Map<String, ImageAnnotated> images) {
        if (images == null) return;
        for (ImageAnnotated image : images.values()) {
            if (image.imageAnnotatedFileSha1 != null) {
                html.append("<img src=\"/media/attachment/").append(escape(image.imageAnnotatedFileSha1)).append(".jpg\" width=\"320\">");
            }
        }
    }

    private static void row(StringBuilder html, String label, String value) {
        html.append("<tr><th>").append(escape(label)).append("</th><td>").append(escape(value)).append("</td></tr>");
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
