/*
 * Shows a set of annotated images as a horizontal strip of thumbnails above one large image, and
 * lets the user edit or delete the selected image. The set and the selected index arrive as intent
 * extras, or from saved state after recreation. Both are kept in imagesAnnotated and
 * selectedImageIndex, which every handler reads and updatePlainImageView and
 * updateThumbnailScrollView redraw from. Editing round-trips one entry through ImageEditorActivity
 * and writes the result back into the same slot. Deleting shrinks the array and reports the
 * removed entry to the sync manager. Going back returns the whole current array as JSON with
 * RESULT_OK.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.rxbinding4.view.RxView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.util.ImageMaxSizeTransformation;

public class ImageBrowserActivity extends BaseActivity {

    public static final String INTENT_EXTRA_IMAGES_ANNOTATED = "jtr_images_annotated";
    public static final String INTENT_EXTRA_INITIAL_SELECTED_INDEX = "initial_selected_index";
    public static final String INTENT_EXTRA_ASSIGNMENT_EDITABLE = "assignment_editable";
    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the editor's
     * reply.
     */
    private static final int INTENT_REQUEST_CODE_IMAGE_EDITOR = 1762;

    private JtrApplication application;
    private ImageAnnotated[] imagesAnnotated;
    private int selectedImageIndex;
    private boolean assignmentEditable;
    private ViewGroup thumbnailScrollViewContainer;
    private HorizontalScrollView thumbnailScrollView;
    private ImageView mainImageView;
    private View mainImageViewPlaceholder;
    private float displayDensity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (JtrApplication) getApplication();
        displayDensity = getResources().getDisplayMetrics().density;
        // A recreated browser takes the set and the index it saved, with its deletions and edits,
        // rather than the ones it was opened with.
        String imagesAnnotatedJson = savedInstanceState != null
                ? savedInstanceState.getString(INTENT_EXTRA_IMAGES_ANNOTATED)
                : getIntent().getStringExtra(INTENT_EXTRA_IMAGES_ANNOTATED);
        if (imagesAnnotatedJson != null) {
            imagesAnnotated = ImageAnnotated.deserializeImagesAnnotated(application.getGson(), imagesAnnotatedJson);
        } else {
            imagesAnnotated = new ImageAnnotated[0];
        }

        // The index is not checked here; updateMainImageView resets an out-of-range value to 0
        // before it is used.
        selectedImageIndex = savedInstanceState != null
                ? savedInstanceState.getInt(INTENT_EXTRA_INITIAL_SELECTED_INDEX)
                : getIntent().getIntExtra(INTENT_EXTRA_INITIAL_SELECTED_INDEX, 0);
        // The editable flag is read from the intent on every creation, because onSaveInstanceState
        // does not store it.
        assignmentEditable = getIntent().getBooleanExtra(INTENT_EXTRA_ASSIGNMENT_EDITABLE, false);

        setContentView(R.layout.activity_image_browser);

        mainImageViewPlaceholder = findViewById(R.id.image_browser_main_image_placeholder);
        mainImageView = findViewById(R.id.image_browser_main_image_view);
        thumbnailScrollView = findViewById(R.id.image_browser_thumbnail_scroll_view);
        thumbnailScrollViewContainer = findViewById(R.id.image_browser_thumbnail_scroll_view_container);

        // Both views draw only from the fields set above, so they must run after those fields are
        // filled.
        updateThumbnailScrollView();
        updateMainImageView();

        View actionBar = showCustomActionBar(R.layout.actionbar_image_browser, true);
        setupModelSyncIndicators(
                actionBar.findViewById(R.id.last_sync_error_icon),
                actionBar.findViewById(R.id.last_sync_error_backend_icon),
                actionBar.findViewById(R.id.synchronizing_indicator));
        RxView.clicks(actionBar.findViewById(R.id.back_button))
                .compose(bindToLifecycle())
                .subscribe(__ -> onBackPressed());

        RxView.clicks(actionBar.findViewById(R.id.edit_button))
                .compose(bindToLifecycle())
                .subscribe(__ -> {
                    if (assignmentEditable) {
                        // An empty set has nothing to edit, and indexing it would throw.
                        if (imagesAnnotated.length == 0) {
                            return;
                        }
                        // The editor receives a serialized copy of the selected entry; any changes
                        // come back only through onActivityResult.
                        ImageAnnotated ia = imagesAnnotated[selectedImageIndex];
                        Intent intent = new Intent(ImageBrowserActivity.this, ImageEditorActivity.class);
                        intent.putExtra(ImageEditorActivity.INTENT_EXTRA_IMAGE_ANNOTATED, ImageAnnotated.serializeImageAnnotated(application.getGson(), ia));
                        startActivityForResult(intent, INTENT_REQUEST_CODE_IMAGE_EDITOR);
                    } else {
                        showAssignmentCompletedDialog();
                    }
                });

        RxView.clicks(actionBar.findViewById(R.id.delete_button))
                .compose(bindToLifecycle())
                .subscribe(__ -> {
                    if (assignmentEditable) {
                        // With no images there is nothing to delete, and the length-minus-one
                        // array below would have a negative size.
                        if (imagesAnnotated.length == 0) {
                            return;
                        }
                        new AlertDialog
                                .Builder(ImageBrowserActivity.this)
                                .setTitle("Bekreft sletting av bilde")
                                .setPositiveButton("Slett", (DialogInterface d, int which) -> {
                                    d.dismiss();

                                    // The selected image is read when the deletion is confirmed,
                                    // not when the dialog opens.
                                    ImageAnnotated ia = imagesAnnotated[selectedImageIndex];

                                    // Removes one slot by copying around it: with length 4 and
                                    // index 1, element 0 is copied first, then elements 2..3 go to
                                    // positions 1..2 (4 - 1 - 1 = 2 elements), giving length 3.
                                    ImageAnnotated[] imagesAnnotatedNew = new ImageAnnotated[imagesAnnotated.length - 1];
                                    System.arraycopy(imagesAnnotated, 0, imagesAnnotatedNew, 0, selectedImageIndex);
                                    System.arraycopy(imagesAnnotated, selectedImageIndex + 1, imagesAnnotatedNew, selectedImageIndex, imagesAnnotated.length - selectedImageIndex - 1);
                                    imagesAnnotated = imagesAnnotatedNew;

                                    // The local array is already updated at this point; the sync
                                    // manager is only told which entry was removed.
                                    application.getModelSyncManager().applyImageDeleteFromImageBrowser(ia);

                                    // After deleting the last entry, the index equals the new
                                    // length, so updateMainImageView resets it to 0. For example,
                                    // deleting index 2 of 3 leaves length 2 and index 0. Deleting
                                    // index 1 of 3 keeps index 1, which now shows the former third
                                    // image.
                                    updateMainImageView();
                                    updateThumbnailScrollView();
                                })
                                .setNegativeButton("Avbryt", (DialogInterface d, int which) -> d.dismiss())
                                .show();
                    } else {
                        showAssignmentCompletedDialog();
                    }
                });
    }

    /**
     * Shown instead of the edit or delete action when the assignment is not editable; its only
     * button cancels the dialog.
     */
    public void showAssignmentCompletedDialog() {
        new AlertDialog
                .Builder(ImageBrowserActivity.this)
                .setTitle("Opppdraget er fullført")
                .setView(R.layout.dialog_assignment_is_completed)
                .setPositiveButton("Lukk", (dialog, which) -> dialog.cancel())
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the intent extras, so onCreate reads both sources the same way.
        outState.putString(INTENT_EXTRA_IMAGES_ANNOTATED, ImageAnnotated.serializeImagesAnnotated(application.getGson(), this.imagesAnnotated));
        outState.putInt(INTENT_EXTRA_INITIAL_SELECTED_INDEX, selectedImageIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // The result always carries the full current array, including deletions and edits, and
        // always uses RESULT_OK.
        resultIntent.putExtra(INTENT_EXTRA_IMAGES_ANNOTATED, ImageAnnotated.serializeImagesAnnotated(application.getGson(), this.imagesAnnotated));
        setResult(Activity.RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == INTENT_REQUEST_CODE_IMAGE_EDITOR) {
            if (resultCode == Activity.RESULT_OK) {
                // The entry is replaced only when the editor reports a change; a missing flag
                // counts as no change.
                boolean hasChanged = resultIntent.getBooleanExtra(ImageEditorActivity.INTENT_EXTRA_RESULT_IMAGE_ANNOTATED_HAS_CHANGED, false);
                if (hasChanged) {
                    String imageAnnotatedJson = resultIntent.getStringExtra(ImageEditorActivity.INTENT_EXTRA_IMAGE_ANNOTATED);
                    ImageAnnotated imageAnnotatedNew = ImageAnnotated.deserializeImageAnnotated(application.getGson(), imageAnnotatedJson);
                    // Relies on selectedImageIndex still being the slot whose entry was sent to
                    // the editor; after recreation it is restored from saved state.
                    this.imagesAnnotated[selectedImageIndex] = imageAnnotatedNew;
                    updateMainImageView();
                    updateThumbnailScrollView();
                }
            } else {
                Log.d("JtrApplication", "ImageEditor returned non-OK resultCode [" + resultCode + "]");
            }
        }
    }

    protected void updateThumbnailScrollView() {
        // The strip is rebuilt from scratch so that each thumbnail's child position equals its
        // array index, which the click handler below depends on.
        thumbnailScrollViewContainer.removeAllViews();

        for (ImageAnnotated ia : imagesAnnotated) {
            ImageView imageView = new ImageView(this);
            // Thumbnails are 48 dp square with 8 dp margins; at density 2.0 that is 96 px with 16
            // px margins.
            int sizePx = (int)(displayDensity * 48);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sizePx, sizePx);
            layoutParams.setMargins((int)(8* displayDensity), (int)(8* displayDensity), (int)(8* displayDensity), (int)(8* displayDensity));
            Picasso.get().load(ia.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages())).into(imageView);
            thumbnailScrollViewContainer.addView(imageView, layoutParams);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewGroup vg = (ViewGroup) view.getParent();
                    // The tapped view's position in its parent becomes the selected index.
                    selectedImageIndex = vg.indexOfChild(view);
                    updateMainImageView();
                }
            });
        }
    }

    protected void updateMainImageView() {
        // Defensive program; ensure that any index is valid
        if (selectedImageIndex < 0 || selectedImageIndex >= imagesAnnotated.length) {
            // The same reset also applies to an empty set, where any index is out of range.
            selectedImageIndex = 0;
        }

        if (imagesAnnotated.length > 0) {
            ImageAnnotated imageAnnotated = imagesAnnotated[selectedImageIndex];
            
            // Use the edited image if it exists, otherwise fall back to the original image

            File imageToRender;

            if (imageAnnotated.imageAnnotatedFileSha1 != null && !imageAnnotated.imageAnnotatedFileSha1.isEmpty()) {
                imageToRender = imageAnnotated.getImageAnnotatedFileWithSha1(application.getFileLocationForImages());
            } else {
                imageToRender = imageAnnotated.getImageOriginalFileWithSha1(application.getFileLocationForImages());
            }


            // The placeholder stays visible until Picasso reports either success or error; both
            // outcomes hide it.
            mainImageViewPlaceholder.setVisibility(View.VISIBLE);
            // The file is passed through ImageMaxSizeTransformation with 2000 by 2000 before it is
            // shown.
            Picasso.get().load(imageToRender).transform(ImageMaxSizeTransformation.from(2000, 2000)).into(mainImageView, new Callback() {
                @Override
                public void onSuccess() {
                    mainImageViewPlaceholder.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    mainImageViewPlaceholder.setVisibility(View.GONE);
                }
            });

        } else {
            // With no images left, the large view is cleared; the placeholder's visibility is left
            // as it was.
            mainImageView.setImageDrawable(null);
        }
    }
}
