/*
 * Abstract base for the typed sections of an assignment, together with a Gson adapter for the
 * class hierarchy. On read, the adapter chooses the concrete subclass from the JSON "type" string
 * and delegates to the context. An unrecognised type becomes an Inspection. A value that is not an
 * object, or an object without "type", gives null. On write, it serializes by runtime subclass so
 * that subclass fields are included. Transient revision counters are left out of JSON.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AssignmentPart {

    public enum Type {
        inspection, flushing, pumping, waste_disposal, tank_report;
    }

    public String title;
    public String uuid;
    /**
     * Subclass constructors overwrite this default; Flushing sets flushing, for example.
     */
    public Type type = Type.inspection;
    /**
     * Unlike attachments, this map has no initializer, so it stays null unless JSON or a caller
     * fills it.
     */
    public Map<String, ImageAnnotated> images;

    public Map<String, Attachment> attachments = new LinkedHashMap<>();

    // Local revision counters, not serialized
    public transient int revision = 1;
    public transient int imagesRevision = 1;
    public transient int attachmentsRevision = 1;
    public transient int checklistFieldsRevision = 1;

    public static class AssignmentPartTypeAdapter implements JsonSerializer<AssignmentPart>, JsonDeserializer<AssignmentPart> {

        @Override
        public AssignmentPart deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Returning null puts a null entry wherever the caller stores the result, for example
            // as a value in Assignment.parts.
            if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) {
                return null;
            }
            String  typeStr = json.getAsJsonObject().get("type").getAsString();
            if (Type.flushing.name().equals(typeStr)) {
                return context.deserialize(json, Flushing.class);
            } else if (Type.pumping.name().equals(typeStr)) {
                return context.deserialize(json, Pumping.class);
            } else if (Type.waste_disposal.name().equals(typeStr)) {
                return context.deserialize(json, WasteDisposalPart.class);
            } else if (Type.tank_report.name().equals(typeStr)) {
                return context.deserialize(json, TankReportPart.class);
            } else {
                // Inspection is default
                AssignmentPart part = context.deserialize(json, Inspection.class);
                // The type is forced to inspection: both {"type":"inspection"} and {"type":"foo"}
                // end up as an Inspection tagged inspection.
                part.type = Type.inspection;
                return part;
            }

        }

        @Override
        public JsonElement serialize(AssignmentPart src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            // Serializing with the concrete type makes Gson write the subclass's own fields, not
            // only the base fields. Inspection is tested first.
            if (src instanceof Inspection) {
                return context.serialize(src, new TypeToken<Inspection>() {}.getType());
            } else if (src instanceof Flushing) {
                return context.serialize(src, new TypeToken<Flushing>() {}.getType());
            } else if (src instanceof Pumping) {
                return context.serialize(src, new TypeToken<Pumping>() {}.getType());
            } else if (src instanceof TankReportPart) {
                return context.serialize(src, new TypeToken<TankReportPart>() {}.getType());
            } else if (src instanceof WasteDisposalPart) {
                return context.serialize(src, new TypeToken<WasteDisposalPart>() {}.getType());
            } else  {
                // Any subclass not listed above serializes to null.
                return null;
            }
        }
    }

}
