/*
 * Applies a keyed set of values to a model object by reflection, and is shared with the work log
 * mutations through applyValues. The values are first turned into a Gson tree. Each key is then
 * matched to a field found up the class chain. A map field is merged entry by entry, a model
 * object field by field with recursion, and anything else is replaced by the value parsed to the
 * field's generic type. Each object that changed gets its transient int revision counters bumped,
 * and the boolean result reports whether anything changed at all.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

/**
 * Sets values on an assignment by key. A value that is a map is merged into the map or object of
 * that key (so {"parts": {partUuid: {"title": …}}} changes one part's title), anything else
 * replaces the field. A new map entry is built from the value like the server's JSON, so a new
 * part gets the class of its "type". Values come live (enums, Floats, model objects) or, from the
 * stored queue, as Gson trees; both go through JSON.
 */
public class UpdateAssignmentValuesMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.LightweightAssignmentApplicable {
    /**
     * One Gson both builds the tree from incoming values and parses parts of that tree back into
     * field types, so both directions use the same type adapters.
     */
    private static final Gson GSON = JtrApplication.createGson();

    public String assignmentUuid;
    /**
     * Keys are field names of the target as declared in Java; values may be any object Gson can
     * serialize, or a Gson tree already.
     */
    public Map<String, Object> values;

    public UpdateAssignmentValuesMutation(String assignmentUuid, Map<String, Object> values) {
        this.assignmentUuid = assignmentUuid;
        this.values = values;
    }

    public UpdateAssignmentValuesMutation(String assignmentUuid, String key, Object value) {
        // Uses a fresh HashMap, so more keys can be put into values after construction.
        this(assignmentUuid, new HashMap<>());
        values.put(key, value);
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        return applyValues(assignment, values);
    }

    @Override
    public boolean applyToLightweightAssignment(LightweightAssignment assignment) {
        return applyValues(assignment, values);
    }

    /**
     * Merges the values into target and bumps the transient revision counters of each object it
     * changed: "revision", and the one named after the changed key ("parts" -> partsRevision).
     */
    static boolean applyValues(Object target, Map<String, Object> values) {
        // Serializing the whole map first gives live objects and queued Gson trees the same
        // JsonElement shape, so merge needs only one path.
        JsonObject tree = GSON.toJsonTree(values).getAsJsonObject();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> entry : tree.entrySet()) {
            // A compound assignment rather than a short-circuit, so every key is applied even
            // after an earlier one changed something.
            changed |= merge(target, entry.getKey(), entry.getValue());
        }
        return changed;
    }

    private static boolean merge(Object target, String key, JsonElement value) {
        Field field = findField(target.getClass(), key);
        // Unknown keys and transient fields are skipped and report no change, so counters and
        // other transient state are never set from values.
        if (field == null || Modifier.isTransient(field.getModifiers())) {
            return false;
        }
        try {
            Object current = field.get(target);
            boolean changed = false;
            if (value.isJsonObject() && current instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) current;
                // Index 1 is V of Map<K, V>; new entries are parsed to that type.
                java.lang.reflect.Type valueType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
                for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                    Object existing = map.get(entry.getKey());
                    if (entry.getValue().isJsonNull()) {
                        // A JSON null removes the entry, and counts as a change only if something
                        // was there.
                        changed |= map.remove(entry.getKey()) != null;
                    } else if (existing != null && entry.getValue().isJsonObject() && isModel(existing)) {
                        changed |= mergeObject(existing, entry.getValue().getAsJsonObject());
                    } else {
                        // New entries and entries holding non-model values are replaced whole and
                        // always count as a change.
                        map.put(entry.getKey(), GSON.fromJson(entry.getValue(), valueType));
                        changed = true;
                    }
                }
            } else if (value.isJsonObject() && current != null && isModel(current)) {
                changed = mergeObject(current, value.getAsJsonObject());
            } else {
                // Parsing with the generic type keeps the element types of lists and maps; change
                // is judged by equals, and the field is written either way.
                Object newValue = GSON.fromJson(value, field.getGenericType());
                changed = !Objects.equals(current, newValue);
                field.set(target, newValue);
            }
            if (changed) {
                // Bumps climb with the recursion: a title change on a part bumps that part's
                // revision and titleRevision, then the map branch marks the assignment changed and
                // bumps its revision and partsRevision.
                bump(target, "revision");
                bump(target, toCamelCase(key) + "Revision");
            }
            return changed;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean mergeObject(Object target, JsonObject values) {
        boolean changed = false;
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            changed |= merge(target, entry.getKey(), entry.getValue());
        }
        return changed;
    }

    private static boolean isModel(Object o) {
        // Enums nested in model classes also match the package prefix, so they are excluded and
        // replaced instead of merged.
        return o.getClass().getName().startsWith("no.melmeren.apps.jtr.oppdrag.model.") && !o.getClass().isEnum();
    }

    private static void bump(Object target, String counterName) throws IllegalAccessException {
        Field counter = findField(target.getClass(), counterName);
        // Only transient int fields count as counters; an object without a matching one is left as
        // it is.
        if (counter != null && counter.getType() == int.class && Modifier.isTransient(counter.getModifiers())) {
            counter.setInt(target, counter.getInt(target) + 1);
        }
    }

    private static Field findField(Class<?> clazz, String name) {
        // Walks up the superclasses, so a key declared on a base class is found; the nearest
        // declaration wins.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static String toCamelCase(String key) {
        // Maps snake case to camel case for the counter name: "po_number" becomes "poNumber", so
        // its counter is poNumberRevision.
        StringBuilder s = new StringBuilder();
        boolean upper = false;
        for (char c : key.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                s.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return s.toString();
    }
}
