package no.melmeren.apps.jtr.oppdrag;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.sync.Mutation;
import no.melmeren.apps.jtr.oppdrag.util.BooleanDeserializer;

public class JtrApplication extends Application {

    /**
     * The one Gson setup of the app, the sync and the backend: the type adapters the model defines,
     * and nulls written, so a value set to null in a mutation reaches the device model and the server.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(Mutation.class, new Mutation.MutationTypeAdapter())
                .registerTypeAdapter(AssignmentPart.class, new AssignmentPart.AssignmentPartTypeAdapter())
                .registerTypeAdapter(ImageAnnotated.ImageAnnotation.class, new ImageAnnotated.ImageAnnotationGsonSerializer())
                .registerTypeAdapter(Boolean.class, new BooleanDeserializer())
                .registerTypeAdapter(boolean.class, new BooleanDeserializer())
                .create();
    }
}
