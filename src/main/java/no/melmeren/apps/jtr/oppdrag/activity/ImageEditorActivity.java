/*
 * Runs an image editor where the user places point, line and text annotations over a photo, then
 * returns the edited annotation model to the calling screen. The ImageAnnotated model arrives as a
 * JSON intent extra and the photo is loaded by Picasso. A container view is sized and positioned
 * over the visible image so each annotation view can lay itself out relative to it. Edits either
 * swap in a changed copy of the model or snapshot the current one, pushing the earlier state as
 * JSON onto an undo stack before the overlay views and action bar buttons are refreshed. On save
 * or back, a changed model is rendered at the photo's own resolution into a JPEG and a thumbnail,
 * its file hash is refreshed and an upload is applied before the result intent is set.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.rxbinding4.view.RxView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.util.BitmapUtil;
import no.melmeren.apps.jtr.oppdrag.util.ImageMaxSizeTransformation;
import no.melmeren.apps.jtr.oppdrag.view.imageeditor.ImageAnnotationLineView;
import no.melmeren.apps.jtr.oppdrag.view.imageeditor.ImageAnnotationPointView;
import no.melmeren.apps.jtr.oppdrag.view.imageeditor.ImageAnnotationTextView;
import no.melmeren.apps.jtr.oppdrag.view.imageeditor.ImageAnnotationView;

/**
 * Receives update callbacks from annotation views through ImageAnnotationViewUpdateEventListener,
 * because makeImageAnnotationView registers the activity as the listener on every view it creates.
 */
public class ImageEditorActivity extends BaseActivity implements ImageAnnotationView.ImageAnnotationViewUpdateEventListener {
    /**
     * Key for the serialized ImageAnnotated JSON, used both for the input extra read in onCreate
     * and for the result extra written in onBackPressed.
     */
    public static final String INTENT_EXTRA_IMAGE_ANNOTATED = "jtr_image_annotated";
    /**
     * Result extra carrying imageAnnotatedHasChanged, so the caller can tell whether the returned
     * model was edited.
     */
    public static final String INTENT_EXTRA_RESULT_IMAGE_ANNOTATED_HAS_CHANGED = "jtr_image_result_has_changed";

    /**
     * Shown while Picasso loads the photo, and hidden again on both success and error.
     */
    private View mainImageViewPlaceholder;
    private ImageView mainImageView;
    /**
     * Overlay laid over the displayed image area. Its layout params width and height are read as
     * the container size for annotation views, so they must hold pixel sizes before any views are
     * created.
     */
    private ViewGroup mainImageAnnotationsContainerView;

    private View actionBar;
    private float displayDensity;
    private JtrApplication application;
    /**
     * The live model. Every push or undo replaces it with a new instance, so a reference to an
     * older instance no longer reflects what is shown.
     */
    private ImageAnnotated currentImageAnnotated;

    /**
     * Set by any push or undo and never cleared. onBackPressed renders and uploads only when it is
     * true.
     */
    private boolean imageAnnotatedHasChanged = false;
    /**
     * Index into currentImageAnnotated.imageAnnotations, which is also the matching child of the
     * overlay container, or -1 for no selection. The edit button is enabled only when it is not
     * -1.
     */
    private int currentlySelectedAnnotationIndex = -1;

    /**
     * Stack of earlier model states as JSON, newest last. Pushes append a snapshot of the state
     * being left, and undo removes and restores the last one.
     */
    private ArrayList<String> imageAnnotatedJsonUndoHistory;

    /**
     * Wires the action bar buttons, reads the model from the intent, starts the image load and
     * listens for layout changes. The intent extra is required, and onCreate throws if it is
     * missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (JtrApplication)getApplication();
        // Get device specific display density
        this.displayDensity = getResources().getDisplayMetrics().density;

        actionBar = showCustomActionBar(R.layout.actionbar_image_editor, false);

        // Cancel finishes with RESULT_CANCELED and an empty intent, so no edits or rendered files
        // are reported to the caller.
        RxView.clicks(actionBar.findViewById(R.id.image_editor_cancel_button))
            .compose(bindToLifecycle())
            .subscribe(unit -> {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            });
        RxView.clicks(actionBar.findViewById(R.id.image_editor_reset_button))
            .compose(bindToLifecycle())
            .subscribe(unit -> {
                // Ask for confirmation before removing all annotations
                new AlertDialog.Builder(this)
                    .setTitle("Bekreft nullstilling")
                    .setPositiveButton("Fjern alle annoteringer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The selection is cleared first because, once the annotations are
                            // removed, no index points at an annotation.
                            currentlySelectedAnnotationIndex = -1;
                            // Clearing goes through a copy and pushNewImageAnnotated, so the full
                            // annotation list lands on the undo stack and a single undo brings it
                            // back.
                            ImageAnnotated nextImageAnnotated = currentImageAnnotated.copy(application.getGson());
                            nextImageAnnotated.imageAnnotations = new ImageAnnotated.ImageAnnotation[0];
                            pushNewImageAnnotated(nextImageAnnotated);
                        }
                    })
                    .setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* no-op: dialog closes automatically */
                        }
                    }).show();
            });
        RxView.clicks(actionBar.findViewById(R.id.image_editor_undo_button))
            .compose(bindToLifecycle())
            .subscribe(unit -> {
                // Cleared before undo because the restored model may hold fewer annotations, so
                // the old index could point past the end of the array.
                currentlySelectedAnnotationIndex = -1;
                popUndoImageAnnotated();
            });
        RxView.clicks(actionBar.findViewById(R.id.image_editor_edit_button))
            .compose(bindToLifecycle())
            .subscribe(unit -> {
                // Edit currently selected item
                if (currentlySelectedAnnotationIndex < 0 || currentlySelectedAnnotationIndex >= currentImageAnnotated.imageAnnotations.length) {
                    return;
                }
                // The index is captured in a final local because the field can change before the
                // dialog's button callbacks run, for example when a view update selects another
                // annotation.
                final int currentlySelectedIndex = currentlySelectedAnnotationIndex;
                // The dialog edits a copy, so pressing Avbryt or confirming without a choice
                // leaves the live model untouched. Only the positive action swaps the copy in at
                // the captured index.
                ImageAnnotated.ImageAnnotation selectedImageAnnotation = currentImageAnnotated.imageAnnotations[currentlySelectedAnnotationIndex]
                    .copy(application.getGson());
                showImageAnnotationEditDialog(
                    selectedImageAnnotation,
                    true,
                    () -> {
                        // Replace existing image annotation with edited copy
                        pushReplacementImageAnnotation(selectedImageAnnotation, currentlySelectedIndex);
                    },
                    () -> {
                        // Delete existing image annotation
                        pushDeleteImageAnnotation(currentlySelectedIndex);
                    }
                );
            });
        // Save reuses onBackPressed, so the save button and the system back button produce the
        // same result.
        RxView.clicks(actionBar.findViewById(R.id.image_editor_save_button))
            .compose(bindToLifecycle())
            .subscribe(unit -> onBackPressed());
        RxView.clicks(actionBar.findViewById(R.id.image_editor_add_text_button))
            .compose(bindToLifecycle())
            .subscribe(unit -> {
                // The new text annotation exists only as an object until the dialog is confirmed.
                // Cancelling therefore adds nothing and leaves no undo entry.
                final ImageAnnotated.ImageAnnotation newImageAnnotation = new ImageAnnotated.ImageAnnotationText(0.5, 0.5, Color.BLACK, Color.WHITE, "");
                showImageAnnotationEditDialog(newImageAnnotation, false, () -> {
                    // Add newly edited image annotation
                    pushNewImageAnnotation(newImageAnnotation);
                }, null);
            });
        RxView.clicks(actionBar.findViewById(R.id.image_editor_add_point_button))
            .compose(bindToLifecycle())
            .subscribe(unit -> {
                // Points and lines skip the dialog and are pushed at once with fixed starting
                // values. Their style can be changed later through the edit button.
                pushNewImageAnnotation(new ImageAnnotated.ImageAnnotationPoint(0.5, 0.5, Color.RED));
            });
        RxView.clicks(actionBar.findViewById(R.id.image_editor_add_line_button))
            .compose(bindToLifecycle())
            .subscribe(unit -> {
                // As with points, the new line becomes the selected annotation, because
                // pushNewImageAnnotation selects the last index.
                pushNewImageAnnotation(new ImageAnnotated.ImageAnnotationLine(0.25, 0.25, Color.RED, 0.75, 0.75));
            });

        setContentView(R.layout.activity_image_editor);

        // Get references to views
        mainImageViewPlaceholder = findViewById(R.id.image_editor_main_image_placeholder);
        mainImageView = findViewById(R.id.image_editor_main_image_view);
        mainImageAnnotationsContainerView = findViewById(R.id.image_editor_main_image_annotations_container_view);

        // Initialize types and lists
        imageAnnotatedJsonUndoHistory = new ArrayList<>();

        // A missing input makes the activity throw instead of opening an empty editor.
        String imageAnnotatedInBundle = getIntent().getStringExtra(INTENT_EXTRA_IMAGE_ANNOTATED);
        if (imageAnnotatedInBundle == null) {
            throw new IllegalArgumentException("Missing bundle extra " + INTENT_EXTRA_IMAGE_ANNOTATED);
        }
        // Deserialized before any overlay or button work, since the Picasso callback, the layout
        // listener and updateImageEditorButtonStates all read currentImageAnnotated.
        currentImageAnnotated = ImageAnnotated.deserializeImageAnnotated(application.getGson(), imageAnnotatedInBundle);

        // Start loading image
        mainImageViewPlaceholder.setVisibility(View.VISIBLE);
        // Loads asynchronously into the on-screen view. The overlay cannot be positioned until the
        // drawable exists, which is why updateCurrentImageAnnotationOverlay returns early until
        // then.
        Picasso.get()
            .load(currentImageAnnotated.getImageOriginalFileWithSha1(application.getFileLocationForImages()))
            .transform(ImageMaxSizeTransformation.from(4000, 4000))
            .into(mainImageView, new Callback() {
                @Override
                public void onSuccess() {
                    mainImageViewPlaceholder.setVisibility(View.GONE);
                    // Retrigger overlay view updates to make sure initial overlay is visible
                    updateCurrentImageAnnotationOverlay(true);
                }

                @Override
                public void onError(Exception e) {
                    // Hiding the placeholder on error does not give the view a drawable from this
                    // request, and the overlay is never built while the view has no drawable.
                    mainImageViewPlaceholder.setVisibility(View.GONE);
                }
            });

        // Intialize edit button state and set global listener
        updateImageEditorButtonStates();
        // Fires after every layout pass, including changes to the image view's size. These
        // unforced updates rebuild the overlay only when the displayed image rectangle actually
        // moved or changed size.
        mainImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateCurrentImageAnnotationOverlay(false);
            }
        });
    }

    /**
     * Dispatches on the annotation's runtime type to the matching dialog; any other type shows no
     * dialog. The delete runnable is run only from the neutral button, so it may be null only when
     * showNeutralDeleteButton is false, as in the add-text path.
     */
    protected void showImageAnnotationEditDialog(
        final ImageAnnotated.ImageAnnotation selectedImageAnnotation,
        final boolean showNeutralDeleteButton,
        final Runnable addImageAnnotationAction,
        final Runnable deleteImageAnnotationAction
    ) {
        if (selectedImageAnnotation instanceof ImageAnnotated.ImageAnnotationText) {
            showImageAnnotationTextEditDialog((ImageAnnotated.ImageAnnotationText)selectedImageAnnotation, showNeutralDeleteButton, addImageAnnotationAction, deleteImageAnnotationAction);
        } else if (selectedImageAnnotation instanceof ImageAnnotated.ImageAnnotationLine) {
            showImageAnnotationLineEditDialog((ImageAnnotated.ImageAnnotationLine)selectedImageAnnotation, showNeutralDeleteButton, addImageAnnotationAction, deleteImageAnnotationAction);
        } else if (selectedImageAnnotation instanceof ImageAnnotated.ImageAnnotationPoint) {
            showImageAnnotationPointEditDialog((ImageAnnotated.ImageAnnotationPoint)selectedImageAnnotation, showNeutralDeleteButton, addImageAnnotationAction, deleteImageAnnotationAction);
        }
    }

    protected void showImageAnnotationTextEditDialog(
            final ImageAnnotated.ImageAnnotationText imageAnnotationText,
            final boolean showNeutralDeleteButton,
            final Runnable addImageAnnotationAction,
            final Runnable deleteImageAnnotationAction
    ) {
        // Prefilled with the annotation's current text, so editing starts from what is already
        // shown.
        final EditText editText = new EditText(this);
        editText.setPadding(20, 20, 20, 20);
        editText.setText(imageAnnotationText.text);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Skriv inn tekst")
                .setView(editText)
                .setPositiveButton("Legg til tekst", new DialogInterface.OnClickListener() {
                    // The text is written into the given annotation object only on confirm. In the
                    // edit path that object is a copy, so the live model changes only through the
                    // action.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Modify image annotation text with value of editText
                        imageAnnotationText.text = editText.getText().toString();
                        // Apply edit
                        addImageAnnotationAction.run();
                    }
                })
                .setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* no-op: dialog closes automatically */
                    }
                });
        // The neutral Slett button appears only when editing an existing annotation. The add path
        // passes false and a null delete action.
        if (showNeutralDeleteButton) {
            builder.setNeutralButton("Slett", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteImageAnnotationAction.run();
                }
            });
        }
        builder.show();
    }

    protected void showImageAnnotationLineEditDialog(
            final ImageAnnotated.ImageAnnotationLine imageAnnotationLine,
            final boolean showNeutralDeleteButton,
            final Runnable addImageAnnotationAction,
            final Runnable deleteImageAnnotationAction
    ) {
        // Inflated without a parent, so the layout root must be the RadioGroup that the cast
        // expects. No radio button is preselected from the line's current style.
        final RadioGroup lineStyleRadioGroup = (RadioGroup)getLayoutInflater().inflate(R.layout.dialog_image_editor_edit_line, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Velg linje-stil")
                .setView(lineStyleRadioGroup)
                .setPositiveButton("Velg stil", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Confirming with no style chosen returns without running the action, so
                        // the model stays unchanged and no undo entry is pushed.
                        final int checkedId = lineStyleRadioGroup.getCheckedRadioButtonId();
                        if (checkedId == -1) {
                            // No selection
                            return;
                        }
                        switch(checkedId) {
                            case R.id.image_editor_edit_line_radio_style_red_solid:
                                imageAnnotationLine.colorForegroundRGB = Color.RED;
                                imageAnnotationLine.dashed = false;
                                imageAnnotationLine.dashLengths = new double[] { 1.0, 0.0 };
                                break;
                            case R.id.image_editor_edit_line_radio_style_green_dashed:
                                imageAnnotationLine.colorForegroundRGB = 0xFF00FF3F;
                                imageAnnotationLine.dashed = true;
                                imageAnnotationLine.dashLengths = new double[] { 6.0, 2.95, 0.1, 2.95 };
                                break;
                            case R.id.image_editor_edit_line_radio_style_blue_solid:
                                imageAnnotationLine.colorForegroundRGB = Color.BLUE;
                                imageAnnotationLine.dashed = false;
                                imageAnnotationLine.dashLengths = new double[] { 1.0, 0.0 };
                                break;
                            case R.id.image_editor_edit_line_radio_style_black_dashed:
                                imageAnnotationLine.colorForegroundRGB = Color.BLACK;
                                imageAnnotationLine.dashed = true;
                                imageAnnotationLine.dashLengths = new double[] { 6.0, 3.0 };
                                break;
                            // An id from the layout that is not handled above is treated the same
                            // as no selection.
                            default:
                                return;
                        }
                        // Reached only after one known style has set colour, the dashed flag and
                        // the dash pattern together on the annotation.
                        addImageAnnotationAction.run();
                    }
                })
                .setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* no-op: dialog closes automatically */
                    }
                });
        if (showNeutralDeleteButton) {
            builder.setNeutralButton("Slett", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteImageAnnotationAction.run();
                }
            });
        }
        builder.show();
    }

    protected void showImageAnnotationPointEditDialog(
            final ImageAnnotated.ImageAnnotationPoint imageAnnotationPoint,
            final boolean showNeutralDeleteButton,
            final Runnable addImageAnnotationAction,
            final Runnable deleteImageAnnotationAction
    ) {
        // The current size is preselected when it is one of the listed percentages. Any other
        // value leaves the group unchecked, and confirming then changes nothing.
        final RadioGroup pointStyleRadioGroup = (RadioGroup)getLayoutInflater().inflate(R.layout.dialog_image_editor_edit_point, null);
        // Initialize radio group
        switch(imageAnnotationPoint.pointSizePct) {
            case 1:
                ((RadioButton)pointStyleRadioGroup.findViewById(R.id.image_editor_edit_point_radio_size_1pct)).setChecked(true);
                break;
            case 2:
                ((RadioButton)pointStyleRadioGroup.findViewById(R.id.image_editor_edit_point_radio_size_2pct)).setChecked(true);
                break;
            case 3:
                ((RadioButton)pointStyleRadioGroup.findViewById(R.id.image_editor_edit_point_radio_size_3pct)).setChecked(true);
                break;
            case 4:
                ((RadioButton)pointStyleRadioGroup.findViewById(R.id.image_editor_edit_point_radio_size_4pct)).setChecked(true);
                break;
            case 5:
                ((RadioButton)pointStyleRadioGroup.findViewById(R.id.image_editor_edit_point_radio_size_5pct)).setChecked(true);
                break;
            case 10:
                ((RadioButton)pointStyleRadioGroup.findViewById(R.id.image_editor_edit_point_radio_size_10pct)).setChecked(true);
                break;
            case 15:
                ((RadioButton)pointStyleRadioGroup.findViewById(R.id.image_editor_edit_point_radio_size_15pct)).setChecked(true);
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Velg punkt-stil")
                .setView(pointStyleRadioGroup)
                .setPositiveButton("Velg stil", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final int checkedId = pointStyleRadioGroup.getCheckedRadioButtonId();
                        if (checkedId == -1) {
                            // No selection
                            return;
                        }
                        // Maps each radio id back to its percentage, the inverse of the
                        // preselection switch above. Adding a size requires updating both switches
                        // and the layout.
                        switch(checkedId) {
                            case R.id.image_editor_edit_point_radio_size_1pct:
                                imageAnnotationPoint.pointSizePct = 1;
                                break;
                            case R.id.image_editor_edit_point_radio_size_2pct:
                                imageAnnotationPoint.pointSizePct = 2;
                                break;
                            case R.id.image_editor_edit_point_radio_size_3pct:
                                imageAnnotationPoint.pointSizePct = 3;
                                break;
                            case R.id.image_editor_edit_point_radio_size_4pct:
                                imageAnnotationPoint.pointSizePct = 4;
                                break;
                            case R.id.image_editor_edit_point_radio_size_5pct:
                                imageAnnotationPoint.pointSizePct = 5;
                                break;
                            case R.id.image_editor_edit_point_radio_size_10pct:
                                imageAnnotationPoint.pointSizePct = 10;
                                break;
                            case R.id.image_editor_edit_point_radio_size_15pct:
                                imageAnnotationPoint.pointSizePct = 15;
                                break;
                            default:
                                return;
                        }
                        addImageAnnotationAction.run();
                    }
                })
                .setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* no-op: dialog closes automatically */
                    }
                });
        if (showNeutralDeleteButton) {
            builder.setNeutralButton("Slett", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteImageAnnotationAction.run();
                }
            });
        }
        builder.show();
    }

    /**
     * Reached from both the back button and the save button. Rendering and the upload run before
     * serializing, so the returned JSON reflects the file hash refreshed during rendering.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        try {
            // Update image rendering, sha1 of changed imageAnnotated object, and image upload to ensure result of
            // edit is persisted.
            if (imageAnnotatedHasChanged) {
                // Render annotated image
                renderAndUpdateImageAnnotatedOffscreen(currentImageAnnotated);
                // Apply update image
                application.getModelSyncManager().applyImageUploadFromImageAnnotated(currentImageAnnotated, false);
            }

            // Serialized even when nothing changed, so any successful exit gives the caller a
            // model.
            resultIntent.putExtra(INTENT_EXTRA_IMAGE_ANNOTATED, ImageAnnotated.serializeImageAnnotated(application.getGson(), currentImageAnnotated));
            resultIntent.putExtra(INTENT_EXTRA_RESULT_IMAGE_ANNOTATED_HAS_CHANGED, imageAnnotatedHasChanged);
            setResult(RESULT_OK, resultIntent);
        } catch (IOException e) {
            Log.e("JtrApplication", "Failed to render annotated image", e);
            // A failed load, render or write reports RESULT_CANCELED, and super.onBackPressed
            // still closes the editor.
            setResult(RESULT_CANCELED, resultIntent);
        }
        super.onBackPressed();
    }

    /**
     * Recomputes all three button states from the current fields and dims disabled buttons to half
     * alpha. It is called after every change to the undo stack, the model or the selection.
     */
    protected void updateImageEditorButtonStates() {
        // Control the state of "undo" button
        View undoButton = actionBar.findViewById(R.id.image_editor_undo_button);
        // Undo is possible only while at least one snapshot exists.
        undoButton.setEnabled(imageAnnotatedJsonUndoHistory.size() > 0);
        undoButton.setAlpha(undoButton.isEnabled() ? 1.0f : 0.5f);
        View resetButton = actionBar.findViewById(R.id.image_editor_reset_button);
        // Reset requires at least one annotation to clear.
        resetButton.setEnabled(currentImageAnnotated.imageAnnotations.length > 0);
        resetButton.setAlpha(resetButton.isEnabled() ? 1.0f : 0.5f);

        // Control the state of "edit" button
        View editButton = actionBar.findViewById(R.id.image_editor_edit_button);
        editButton.setEnabled(currentlySelectedAnnotationIndex != -1);
        editButton.setAlpha(editButton.isEnabled() ? 1.0f : 0.5f);
    }

    /**
     * Restores the newest snapshot by deserializing it into a fresh model, then forces a full
     * overlay rebuild, because the existing views were built from the replaced instance. The
     * changed flag is set even if undo returns to the starting state.
     */
    protected void popUndoImageAnnotated() {
        // Shortcut escape
        if (imageAnnotatedJsonUndoHistory.size() == 0) {
            return;
        }

        // Unselect current object
        currentlySelectedAnnotationIndex = -1;

        // Parse json from undo history
        imageAnnotatedHasChanged = true;
        // Removing from the end makes the list behave as a stack. For example, after pushes that
        // saved states A and then B, the first undo restores B and a second undo restores A.
        String previousImageAnnotatedJson = imageAnnotatedJsonUndoHistory.remove(imageAnnotatedJsonUndoHistory.size() - 1);
        currentImageAnnotated = ImageAnnotated.deserializeImageAnnotated(application.getGson(), previousImageAnnotatedJson);

        // Redraw image annotation views and update button state
        updateCurrentImageAnnotationOverlay(true);
        updateImageEditorButtonStates();
    }

    /**
     * Replaces one annotation in a copy of the model and commits it. The index must be in range
     * for that copy, which the edit button handler checked when it was clicked.
     */
    protected void pushReplacementImageAnnotation(ImageAnnotated.ImageAnnotation replacementImageAnnotation, int replacementImageIndex) {
        imageAnnotatedHasChanged = true;

        // Clone current image annotated and set replacementImageAnnotation at index=replacementImageIndex
        ImageAnnotated nextImageAnnotated = currentImageAnnotated.copy(application.getGson());
        nextImageAnnotated.imageAnnotations[replacementImageIndex] = replacementImageAnnotation;
        pushNewImageAnnotated(nextImageAnnotated);
    }

    /**
     * Builds a copy whose array is one element shorter and leaves out deleteImageIndex. With four
     * annotations and index 1, the first arraycopy moves element 0, and the second moves elements
     * 2 and 3 into positions 1 and 2 (count 4 - 1 - 1 = 2). An index outside 0 to length - 1 makes
     * arraycopy throw.
     */
    protected void pushDeleteImageAnnotation(int deleteImageIndex) {
        imageAnnotatedHasChanged = true;

        ImageAnnotated nextImageAnnotated = currentImageAnnotated.copy(application.getGson());
        ImageAnnotated.ImageAnnotation[] newImageAnnotations = new ImageAnnotated.ImageAnnotation[nextImageAnnotated.imageAnnotations.length-1];

        System.arraycopy(nextImageAnnotated.imageAnnotations, 0, newImageAnnotations, 0, deleteImageIndex);
        System.arraycopy(nextImageAnnotated.imageAnnotations, deleteImageIndex+1, newImageAnnotations, deleteImageIndex, nextImageAnnotated.imageAnnotations.length-deleteImageIndex-1);

        // The selection is cleared because the deleted annotation was the selected one, and every
        // later index shifts down by one.
        currentlySelectedAnnotationIndex = -1;
        nextImageAnnotated.imageAnnotations = newImageAnnotations;
        pushNewImageAnnotated(nextImageAnnotated);
    }

    /**
     * Appends the new annotation after all existing ones and selects it. Views are added in array
     * order, so the newest annotation is drawn on top.
     */
    protected void pushNewImageAnnotation(ImageAnnotated.ImageAnnotation newImageAnnotation) {
        imageAnnotatedHasChanged = true;

        // Create nextImageAnnotated from previous, with newImageAnnotation on top of imageAnnotations array
        ImageAnnotated nextImageAnnotated = currentImageAnnotated.copy(application.getGson());
        ImageAnnotated.ImageAnnotation[] newImageAnnotations = new ImageAnnotated.ImageAnnotation[nextImageAnnotated.imageAnnotations.length+1];
        System.arraycopy(nextImageAnnotated.imageAnnotations, 0, newImageAnnotations, 0, nextImageAnnotated.imageAnnotations.length);
        newImageAnnotations[newImageAnnotations.length-1] = newImageAnnotation;
        // For example, with two existing annotations the new array has length 3, the new
        // annotation sits at index 2, and that index becomes the selection, which enables the edit
        // button.
        currentlySelectedAnnotationIndex = newImageAnnotations.length-1;
        nextImageAnnotated.imageAnnotations = newImageAnnotations;

        pushNewImageAnnotated(nextImageAnnotated);
    }

    /**
     * Central commit step for structural edits: snapshot the current model, swap in the next one,
     * force an overlay rebuild and refresh the buttons. The rebuild must be forced because the
     * container position has not changed, so an unforced update would skip it.
     */
    protected void pushNewImageAnnotated(ImageAnnotated nextImageAnnotated) {
        imageAnnotatedHasChanged = true;

        // Push serialized currentImageAnnotated to undo list
        String previousImageAnnotatedJson = ImageAnnotated.serializeImageAnnotated(application.getGson(), currentImageAnnotated);
        // The snapshot is taken before the assignment below. Otherwise the stack would hold the
        // new state, and undo would appear to do nothing.
        imageAnnotatedJsonUndoHistory.add(previousImageAnnotatedJson);

        // Set nextImageAnnotated as current
        currentImageAnnotated = nextImageAnnotated;

        // Redraw image annotation views and update button state
        updateCurrentImageAnnotationOverlay(true);
        updateImageEditorButtonStates();
    }

    /**
     * Records the current model as an undo snapshot without replacing it, for changes reported
     * through OnImageAnnotationViewUpdate. No overlay rebuild happens here, so the reporting view
     * stays in place.
     */
    protected void pushCurrentImageAnnotated() {
        imageAnnotatedHasChanged = true;

        // Push serialized currentImageAnnotated to undo list
        String previousImageAnnotatedJson = ImageAnnotated.serializeImageAnnotated(application.getGson(), currentImageAnnotated);
        imageAnnotatedJsonUndoHistory.add(previousImageAnnotatedJson);

        updateImageEditorButtonStates();
    }

    /**
     * Computes the pixel rectangle the drawable occupies inside the view, using the image matrix
     * scale and assuming the scaled image is centred. A 2000 by 1000 drawable at scale 0.5 in a
     * 1080 by 800 view gives 1000 by 500, padding 40 and 150, and the rect 40, 150, 1040, 650. The
     * drawable must not be null.
     */
    protected static Rect getRectFromImageViewMatrix(ImageView imageView) {
        float[] values = new float[9];
        Matrix m = imageView.getImageMatrix();
        m.getValues(values);
        // Determine X/Y scale factor from transformation matrix.
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        // Compute the drawable's actual W/H.
        Drawable drawable = imageView.getDrawable();
        int actualWidth = drawable.getIntrinsicWidth();
        int actualHeight = drawable.getIntrinsicHeight();
        // Only the scale entries are read. The offset below comes from centring, not from the
        // matrix translation.
        int realWidth = Math.round(actualWidth * scaleX);
        int realHeight = Math.round(actualHeight * scaleY);
        // Compute the combined X/Y padding.
        int paddingX = (imageView.getWidth() - realWidth) / 2;
        int paddingY = (imageView.getHeight() - realHeight) / 2;
        return new Rect(paddingX, paddingY, realWidth + paddingX, realHeight + paddingY);
    }

    /**
     * Moves and sizes the overlay container to the image rectangle and reports whether anything
     * changed. The equality check is needed because setLayoutParams requests a new layout, which
     * fires the global layout listener again; without it, every pass would trigger another one.
     */
    protected boolean repositionCurrentImageAnnotationOverlay() {
        Rect imageRect = getRectFromImageViewMatrix(mainImageView);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mainImageAnnotationsContainerView.getLayoutParams();
        // Check if updating is needed
        if (p.width == imageRect.width() && p.height == imageRect.height() && p.leftMargin == imageRect.left && p.topMargin == imageRect.top) {
            return false;
        }
        // Only the left and top margins are set, because width and height size the container
        // exactly to the image.
        p.setMargins(imageRect.left, imageRect.top, 0, 0);
        p.width = imageRect.width();
        p.height = imageRect.height();
        mainImageAnnotationsContainerView.setLayoutParams(p);
        return true;
    }

    /**
     * Rebuilds all annotation views when forced or when the image rectangle moved. Repositioning
     * must run first, because createImageAnnotationOverlayViews reads the container's layout
     * params as its size.
     */
    protected void updateCurrentImageAnnotationOverlay(boolean forceUpdate) {
        // Shortcut escape: No drawable available
        if (mainImageView.getDrawable() == null) {
            // getRectFromImageViewMatrix needs a drawable, so nothing happens until the image has
            // loaded.
            return;
        }
        // Reposition imageAnnotationContainer based on image view matrix
        boolean hasUpdatedContainerPosition = repositionCurrentImageAnnotationOverlay();
        // Update image annotation views if mandatory or imageView matrix has changed
        if (forceUpdate || hasUpdatedContainerPosition) {
            // Old views are dropped rather than updated, because they were built with the previous
            // container size and model instance.
            mainImageAnnotationsContainerView.removeAllViews();
            createImageAnnotationOverlayViews(mainImageAnnotationsContainerView, currentImageAnnotated);
        }
    }

    /**
     * Places a view inside the FrameLayout container using its anchor point as the top-left
     * margins, while the view sizes itself with WRAP_CONTENT.
     */
    protected FrameLayout.LayoutParams makeImageAnnotationViewLayoutParams(ImageAnnotationView imageAnnotationView) {
        Point pos = imageAnnotationView.getAnchorPoint();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(pos.x, pos.y, 0, 0);
        return params;
    }

    /**
     * Used after a view reports an update: new params move the view to its changed anchor, and
     * invalidate repaints it without rebuilding the other views.
     */
    protected void redrawSingleImageAnnotationView(ImageAnnotationView imageAnnotationView) {
        imageAnnotationView.setLayoutParams(makeImageAnnotationViewLayoutParams(imageAnnotationView));
        imageAnnotationView.invalidate();
    }

    /**
     * Creates one view per annotation in array order, so array indices and the container's child
     * indices match. OnImageAnnotationViewUpdate relies on this to turn a view back into
     * currentlySelectedAnnotationIndex.
     */
    protected void createImageAnnotationOverlayViews(ViewGroup viewGroup, ImageAnnotated imageAnnotated) {
        ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();

        // These must be explicit pixel sizes, set by repositionCurrentImageAnnotationOverlay on
        // screen or by renderImageAnnotatedOffscreen. A WRAP_CONTENT or MATCH_PARENT value here
        // would pass a negative constant.
        double width = layoutParams.width;
        double height = layoutParams.height;

        for (ImageAnnotated.ImageAnnotation imageAnnotation: imageAnnotated.imageAnnotations) {
            ImageAnnotationView imageAnnotationView = makeImageAnnotationView(imageAnnotation, width, height);
            viewGroup.addView(imageAnnotationView, makeImageAnnotationViewLayoutParams(imageAnnotationView));
        }
    }

    /**
     * Loads the full original image synchronously for offscreen rendering. Picasso's blocking get
     * must not run on the main thread, so it runs in an AsyncTask while the caller waits for the
     * result. Returns null for a null model, a load failure, an interruption or a task failure,
     * each of which is only logged.
     */
    protected Bitmap getOriginalBitmapFromImageAnnotated(ImageAnnotated imageAnnotated, int sampleRatio) {
        Bitmap bitmap = null;
        if (imageAnnotated != null) {
            try {
                bitmap = new AsyncTask<ImageAnnotated, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(ImageAnnotated... imageAnnotateds) {
                    File loadFromFile = imageAnnotateds[0].getImageOriginalFileWithSha1(application.getFileLocationForImages());
                    try {
                        return Picasso.get()
                                .load(loadFromFile)
                                .transform(ImageMaxSizeTransformation.from(4000, 4000))
                                .get();
                    } catch (IOException e) {
                        Log.e("ImageEditorActivity", "Failed to load bitmap from " + loadFromFile);
                        return null;
                    }
                }
            }.execute(imageAnnotated).get();

            } catch (InterruptedException e) {
                Log.e("ImageEditorActivity", "Interrupted while loading original bitmap", e);
            } catch (ExecutionException e) {
                Log.e("ImageEditorActivity", "Execution of AsyncTask failed while loading original bitmap", e);
            }
        }

        return bitmap;
    }

    /**
     * Writes the rendered image and a thumbnail under the images location, then recomputes the
     * model's file hash from disk. A missing original becomes an IOException, so onBackPressed
     * handles it like a failed write.
     */
    protected void renderAndUpdateImageAnnotatedOffscreen(ImageAnnotated imageAnnotated) throws IOException {
        Bitmap renderedBitmap = renderImageAnnotatedOffscreen(imageAnnotated);
        // Without the original there is nothing to render onto; that fails like a failed write.
        if (renderedBitmap == null) {
            throw new IOException("Failed to load the original image");
        }
        // Write rendered image as JPEG to the annotated image file
        File imageCache = application.getFileLocationForImages();
        File outputFile = new File(imageCache, imageAnnotated.getImageAnnotatedFilename());
        // Try-with-resources closes the stream before the hash is read from disk, so the hash
        // covers the fully written JPEG, saved at quality 85.
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        // The thumbnail is made from the same rendered bitmap, so it matches the saved image.
        BitmapUtil.writeBitmapThumbnailToFile(renderedBitmap, new File(imageCache, imageAnnotated.getImageAnnotatedThumbnailFilename()));
        // Update imageAnnotated object file hash information
        imageAnnotated.updateFileSha1FromDisk(imageCache);
    }

    /**
     * Draws the original image and all annotations into a detached view tree at the bitmap's own
     * size, so the saved file has full resolution rather than screen resolution. Annotation views
     * get the bitmap size as their container size, just as on-screen views get the displayed image
     * size. Returns null when the original cannot be loaded.
     */
    protected Bitmap renderImageAnnotatedOffscreen(ImageAnnotated imageAnnotated) {
        // Load image from original
        Bitmap bitmap = getOriginalBitmapFromImageAnnotated(imageAnnotated, 0);
        if (bitmap == null) {
            return null;
        }

        // Create temporary FrameLayout with containers of correct size for rendering image offscreen
        FrameLayout rootContainerLayout = new FrameLayout(this);
        // The image view and the overlay both get the bitmap's exact size, so the overlay's layout
        // params carry the pixel sizes that createImageAnnotationOverlayViews expects.
        ImageView backingImageView = new ImageView(this);
        FrameLayout annotationContainerOverlayLayout = new FrameLayout(this);

        // Create actual views
        backingImageView.setImageBitmap(bitmap);
        rootContainerLayout.addView(backingImageView, bitmap.getWidth(), bitmap.getHeight());
        rootContainerLayout.addView(annotationContainerOverlayLayout, new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        createImageAnnotationOverlayViews(annotationContainerOverlayLayout, imageAnnotated);

        // Need to call measure and layout on rootContainerLayout to proper set size and render order
        rootContainerLayout.measure(
            View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY)
        );
        // These views are never attached to a window, so measure and layout must be called by
        // hand. Without them every child keeps zero size and nothing is drawn.
        rootContainerLayout.layout(0, 0, rootContainerLayout.getMeasuredWidth(), rootContainerLayout.getMeasuredHeight());

        // Paint container to bitmap
        Bitmap renderedImage = Bitmap.createBitmap(rootContainerLayout.getMeasuredWidth(), rootContainerLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas bmpCanvas = new Canvas(renderedImage);
        // draw paints children in the order they were added, so the photo comes first and the
        // annotations are drawn over it.
        rootContainerLayout.draw(bmpCanvas);
        return renderedImage;
    }

    /**
     * Chooses the view class by runtime type and passes the container size along. An unsupported
     * type throws, which aborts the overlay rebuild or render in progress. The activity is set as
     * the listener so that updates from the view reach OnImageAnnotationViewUpdate.
     */
    protected ImageAnnotationView makeImageAnnotationView(ImageAnnotated.ImageAnnotation imageAnnotation, double containerWidth, double containerHeight) {
        ImageAnnotationView imageAnnotationView;
        if (imageAnnotation instanceof ImageAnnotated.ImageAnnotationPoint) {
            imageAnnotationView = new ImageAnnotationPointView(this, (ImageAnnotated.ImageAnnotationPoint) imageAnnotation, containerWidth, containerHeight);
        } else if (imageAnnotation instanceof ImageAnnotated.ImageAnnotationLine) {
            imageAnnotationView = new ImageAnnotationLineView(this, (ImageAnnotated.ImageAnnotationLine) imageAnnotation, containerWidth, containerHeight);
        } else if (imageAnnotation instanceof ImageAnnotated.ImageAnnotationText) {
            imageAnnotationView = new ImageAnnotationTextView(this, (ImageAnnotated.ImageAnnotationText) imageAnnotation, containerWidth, containerHeight);
        } else {
            throw new IllegalArgumentException("Unsupported imageAnnotation type");
        }
        imageAnnotationView.setUpdateEventListener(this);
        return imageAnnotationView;
    }

    /**
     * Handles an update reported by an annotation view. When requested, the snapshot captures
     * currentImageAnnotated as it is at the time of the call. The child index then equals the
     * annotation's array index, because views are added in array order, and a view outside the
     * on-screen container gives -1, which clears the selection.
     */
    @Override
    public void OnImageAnnotationViewUpdate(ImageAnnotationView imageAnnotationView, boolean doPushUndo) {
        // Push current image annotated to undo history
        if (doPushUndo) {
            pushCurrentImageAnnotated();
        }
        // Force redraw of the updated annotation view
        redrawSingleImageAnnotationView(imageAnnotationView);
        // Store currently active view index
        currentlySelectedAnnotationIndex = mainImageAnnotationsContainerView.indexOfChild(imageAnnotationView);
        // Update button state
        updateImageEditorButtonStates();
    }
}
