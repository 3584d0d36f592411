/*
 * Gson deserializer that reads loosely typed JSON flags as Boolean: strings, numbers and JSON
 * booleans are accepted, and any other primitive kind gives false.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class BooleanDeserializer implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();

            if (primitive.isString()) {
                String stringValue = primitive.getAsString();
                // Empty strings and "0" are false and any other string is true, for example "1" or
                // "yes".
                return (stringValue != null && stringValue.length() > 0 && !stringValue.equals("0"));
            } else if (primitive.isNumber()) {
                // Only positive numbers are true: 0 and -1 give false, 0.5 gives true.
                return (primitive.getAsNumber().doubleValue() > 0);
            } else if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            return false;

        }
        else {
            // Fails for elements that cannot be read as a string
            json.getAsString();

            // A non-primitive element that gets past getAsString gives null rather than a Boolean.
            return null;
        }
    }
}
