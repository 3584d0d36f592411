/*
 * Models an image with vector annotations drawn over it, and maps both to and from JSON with Gson.
 * The original file name is stored, and the annotated and thumbnail names are derived from it; a
 * SHA-1 of each file can be read back from a folder. ImageAnnotationGsonSerializer writes each
 * annotation subclass with a type tag and rebuilds the matching subclass from that tag. Copies are
 * made by a JSON round trip, so they depend on the Gson instance passed in.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

public class ImageAnnotated {
    /**
     * Appended to the whole original name, extension included: "IMG_1.jpg" gives
     * "IMG_1.jpg_annotated.jpg".
     */
    public static final String IMAGE_ANNOTATED_SUFFIX = "_annotated.jpg";
    /**
     * Same scheme as the annotated suffix: "IMG_1.jpg" gives "IMG_1.jpg_thumb.jpg".
     */
    public static final String IMAGE_ANNOTATED_THUMBNAIL_SUFFIX = "_thumb.jpg";

    public String uuid;
    public String imageOriginalFilename;
    /**
     * Filled by updateFileSha1FromDisk; the annotated and thumbnail digests become empty strings
     * when those files were absent.
     */
    public String imageOriginalFileSha1;
    public String imageAnnotatedFileSha1;
    public String imageAnnotatedThumbnailFileSha1;
    /**
     * Holds concrete subclasses; reading them back needs a Gson with ImageAnnotationGsonSerializer
     * registered, as Gson cannot instantiate the abstract base itself.
     */
    public ImageAnnotation[] imageAnnotations;

    public String videoUuid = null;
    public Long videoPos = null;

    public String getImageAnnotatedFilename() {
        return imageOriginalFilename + IMAGE_ANNOTATED_SUFFIX;
    }

    public String getImageAnnotatedThumbnailFilename() {
        return imageOriginalFilename + IMAGE_ANNOTATED_THUMBNAIL_SUFFIX;
    }

    public File getImageOriginalFile(File folder) {
        return new File(folder, imageOriginalFilename);
    }

    /**
     * The last path segment is the name, a "#" and the stored digest, e.g. "IMG_1.jpg#<sha1>"; an
     * empty digest leaves a bare trailing "#".
     */
    public File getImageOriginalFileWithSha1(File folder) {
        return new File(folder, imageOriginalFilename + "#" + imageOriginalFileSha1);
    }

    public File getImageAnnotatedFile(File folder) {
        return new File(folder, getImageAnnotatedFilename());
    }

    public File getImageAnnotatedFileWithSha1(File folder) {
        return new File(folder, getImageAnnotatedFilename() + "#" + imageAnnotatedFileSha1);
    }

    public File getImageAnnotatedThumbnailFile(File folder) {
        return new File(folder, getImageAnnotatedThumbnailFilename());
    }

    public File getImageAnnotatedThumbnailFileWithSha1(File folder) {
        return new File(folder, getImageAnnotatedThumbnailFilename() + "#" + imageAnnotatedThumbnailFileSha1);
    }

    /**
     * The digests reflect the files at call time, so a later rewrite of any file leaves them stale
     * until this runs again.
     */
    public void updateFileSha1FromDisk(File folder) throws IOException {
        File imageOriginalFile = new File(folder, imageOriginalFilename);
        // The original is hashed without an existence check, unlike the two derived files below,
        // so it must be present in folder.
        imageOriginalFileSha1 = FileUtil.getFileSha1Digest(imageOriginalFile);

        File imageAnnotated = new File(folder, getImageAnnotatedFilename());
        if (imageAnnotated.exists()) {
            imageAnnotatedFileSha1 = FileUtil.getFileSha1Digest(imageAnnotated);
        } else {
            imageAnnotatedFileSha1 = "";
        }

        File imageAnnotatedThumbnail = new File(folder, getImageAnnotatedThumbnailFilename());
        if (imageAnnotatedThumbnail.exists()) {
            imageAnnotatedThumbnailFileSha1 = FileUtil.getFileSha1Digest(imageAnnotatedThumbnail);
        } else {
            imageAnnotatedThumbnailFileSha1 = "";
        }
    }

    /**
     * Deep copy through JSON with the same Gson: only fields Gson writes survive, and annotations
     * need the custom adapter to come back.
     */
    public ImageAnnotated copy(Gson gson) {
        return deserializeImageAnnotated(gson, serializeImageAnnotated(gson, this));
    }

    public static String serializeImagesAnnotated(Gson gson, ImageAnnotated[] imagesAnnotated) {
        return gson.toJson(imagesAnnotated);
    }

    public static String serializeImageAnnotated(Gson gson, ImageAnnotated imageAnnotated) {
        return gson.toJson(imageAnnotated);
    }

    public static ImageAnnotated[] deserializeImagesAnnotated(Gson gson, String json) {
        return gson.fromJson(json, ImageAnnotated[].class);
    }

    public static ImageAnnotated deserializeImageAnnotated(Gson gson, String json) {
        return gson.fromJson(json, ImageAnnotated.class);
    }

    /**
     * Adapter for the abstract ImageAnnotation: serialize writes a flat object tagged "line",
     * "point" or "text" under "type", and deserialize reads that tag to choose the subclass.
     */
    public static class ImageAnnotationGsonSerializer implements JsonDeserializer<ImageAnnotation>, JsonSerializer<ImageAnnotation> {
        private static final String JSON_ATTR_ANNOTATION_TYPE = "type";
        private static final String JSON_ATTR_ANNOTATION_TYPE_LINE = "line";
        private static final String JSON_ATTR_ANNOTATION_TYPE_POINT = "point";
        private static final String JSON_ATTR_ANNOTATION_TYPE_TEXT = "text";
        private static final String JSON_ATTR_COLOR_FOREGROUND_RGB = "colorForegroundRGB";
        private static final String JSON_ATTR_COLOR_BACKGROUND_RGB = "colorBackgroundRGB";
        private static final String JSON_ATTR_ANCHOR_X = "anchorX";
        private static final String JSON_ATTR_ANCHOR_Y = "anchorY";
        private static final String JSON_ATTR_POINT_SIZE_PERCENT = "pointSizePct";
        private static final String JSON_ATTR_TARGET_X = "targetX";
        private static final String JSON_ATTR_TARGET_Y = "targetY";
        private static final String JSON_ATTR_DASHED = "dashed";
        private static final String JSON_ATTR_DASH_LENGTHS = "dashLengths";
        private static final String JSON_ATTR_TEXT = "text";

        public ImageAnnotation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = (JsonObject) json;

            // A missing "type" key makes get return null and this call throw, so every stored
            // annotation needs the tag.
            String type = jsonObject.get(JSON_ATTR_ANNOTATION_TYPE).getAsString();
            ImageAnnotation annotation;
            switch (type) {
                case JSON_ATTR_ANNOTATION_TYPE_LINE:
                    ImageAnnotationLine annotationLine;
                    annotation = annotationLine = new ImageAnnotationLine();
                    // Lines require targetX and targetY; an absent key makes get return null and
                    // getAsDouble throw.
                    annotationLine.targetX = jsonObject.get(JSON_ATTR_TARGET_X).getAsDouble();
                    annotationLine.targetY = jsonObject.get(JSON_ATTR_TARGET_Y).getAsDouble();

                    JsonElement jsonDash = jsonObject.get(JSON_ATTR_DASHED);
                    JsonElement jsonDashLengths = jsonObject.get(JSON_ATTR_DASH_LENGTHS);
                    // Dash settings are taken only when both keys exist; otherwise the line is
                    // solid and dashLengths stays null.
                    if (jsonDash != null && jsonDashLengths != null) {
                        annotationLine.dashed = jsonDash.getAsBoolean();
                        annotationLine.dashLengths = context.deserialize(jsonDashLengths, double[].class);
                    } else {
                        annotationLine.dashed = false;
                    }
                    break;
                case JSON_ATTR_ANNOTATION_TYPE_POINT:
                    annotation = new ImageAnnotationPoint();
                    JsonElement jsonPointSize = jsonObject.get(JSON_ATTR_POINT_SIZE_PERCENT);
                    // Optional; when absent the field keeps its initializer value of 5.
                    if (jsonPointSize != null) {
                        ((ImageAnnotationPoint) annotation).pointSizePct = jsonPointSize.getAsInt();
                    }
                    break;
                case JSON_ATTR_ANNOTATION_TYPE_TEXT:
                    ImageAnnotationText annotationText;
                    annotation = annotationText = new ImageAnnotationText();
                    annotationText.colorBackgroundRGB = jsonObject.get(JSON_ATTR_COLOR_BACKGROUND_RGB).getAsInt();
                    annotationText.text = jsonObject.get(JSON_ATTR_TEXT).getAsString();
                    break;
                // An unknown tag is not rejected: it becomes a point with the default size, and
                // the common fields are still read.
                default:
                    annotation = new ImageAnnotationPoint();
                    break;
            }
            // Read after the switch for every subclass and required in all of them.
            annotation.anchorX = jsonObject.get(JSON_ATTR_ANCHOR_X).getAsDouble();
            annotation.anchorY = jsonObject.get(JSON_ATTR_ANCHOR_Y).getAsDouble();
            annotation.colorForegroundRGB = jsonObject.get(JSON_ATTR_COLOR_FOREGROUND_RGB).getAsInt();
            return annotation;
        }

        /**
         * Common fields go first, then tag and subclass fields; a subclass other than the three
         * checked gets no "type" key, which deserialize needs.
         */
        public JsonElement serialize(ImageAnnotation src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(JSON_ATTR_ANCHOR_X, src.anchorX);
            jsonObject.addProperty(JSON_ATTR_ANCHOR_Y, src.anchorY);
            jsonObject.addProperty(JSON_ATTR_COLOR_FOREGROUND_RGB, src.colorForegroundRGB);

            if (src instanceof ImageAnnotationPoint) {
                ImageAnnotationPoint annotationPoint = (ImageAnnotationPoint) src;
                jsonObject.addProperty(JSON_ATTR_ANNOTATION_TYPE, JSON_ATTR_ANNOTATION_TYPE_POINT);
                jsonObject.addProperty(JSON_ATTR_POINT_SIZE_PERCENT, annotationPoint.pointSizePct);
            } else if (src instanceof ImageAnnotationLine) {
                ImageAnnotationLine annotationLine = (ImageAnnotationLine) src;
                jsonObject.addProperty(JSON_ATTR_ANNOTATION_TYPE, JSON_ATTR_ANNOTATION_TYPE_LINE);
                jsonObject.addProperty(JSON_ATTR_TARGET_X, annotationLine.targetX);
                jsonObject.addProperty(JSON_ATTR_TARGET_Y, annotationLine.targetY);
                jsonObject.addProperty(JSON_ATTR_DASHED, annotationLine.dashed);
                jsonObject.add(JSON_ATTR_DASH_LENGTHS, context.serialize(annotationLine.dashLengths));
            } else if (src instanceof ImageAnnotationText) {
                ImageAnnotationText annotationText = (ImageAnnotationText) src;
                jsonObject.addProperty(JSON_ATTR_ANNOTATION_TYPE, JSON_ATTR_ANNOTATION_TYPE_TEXT);
                jsonObject.addProperty(JSON_ATTR_COLOR_BACKGROUND_RGB, annotationText.colorBackgroundRGB);
                jsonObject.addProperty(JSON_ATTR_TEXT, annotationText.text);
            }

            return jsonObject;
        }
    }

    /**
     * Shared base with anchor coordinates and foreground colour; the deserializer uses the
     * no-argument constructors and then sets fields directly.
     */
    public static abstract class ImageAnnotation {
        public static final int COLOR_FOREGROUND_RGB_DEFAULT_RED = 0xffff0000;

        public double anchorX;
        public double anchorY;
        public int colorForegroundRGB;

        public ImageAnnotation() {
        }

        public ImageAnnotation(double anchorX, double anchorY, int colorForegroundRGB) {
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.colorForegroundRGB = colorForegroundRGB;
        }

        /**
         * Passing the runtime class lets Gson build the concrete subclass rather than the abstract
         * base.
         */
        public ImageAnnotation copy(Gson gson) {
            return gson.fromJson(gson.toJson(this), this.getClass());
        }
    }

    public static class ImageAnnotationPoint extends ImageAnnotation {
        public int pointSizePct = 5;

        public ImageAnnotationPoint() {
        }

        public ImageAnnotationPoint(double anchorX, double anchorY, int colorForegroundRGB) {
            super(anchorX, anchorY, colorForegroundRGB);
        }
    }

    public static class ImageAnnotationLine extends ImageAnnotation {
        public double targetX;
        public double targetY;
        public boolean dashed;
        /**
         * Can be null: the coordinate constructor and the deserializer leave it unset for solid
         * lines.
         */
        public double[] dashLengths;

        public ImageAnnotationLine() {
        }

        public ImageAnnotationLine(double anchorX, double anchorY, int colorForegroundRGB, double targetX, double targetY) {
            super(anchorX, anchorY, colorForegroundRGB);
            this.targetX = targetX;
            this.targetY = targetY;
            this.dashed = false;
        }
    }

    public static class ImageAnnotationText extends ImageAnnotation {
        public static final int COLOR_BACKGROUND_RGB_DEFAULT_TEXT_WHITE = 0xffffffff;
        public static final int COLOR_FOREGROUND_RGB_DEFAULT_TEXT_BLACK = 0xff000000;

        /**
         * No constructor applies the class's default colour constants; callers pass both colours
         * explicitly.
         */
        public int colorBackgroundRGB;
        public String text;

        public ImageAnnotationText() {
        }

        public ImageAnnotationText(double anchorX, double anchorY, int colorForegroundRGB, int colorBackgroundRGB, String text) {
            super(anchorX, anchorY, colorForegroundRGB);
            this.colorBackgroundRGB = colorBackgroundRGB;
            this.text = text;
        }
    }
}
