/*
 * Shows a list of attachments passed in as JSON, with a row of thumbnails labelled by file
 * extension and one main view. The main view loads images from the backend or, for other files,
 * shows the name and a button that opens the file externally. onCreate takes the list and selected
 * index from saved state or the launching intent, sets up the action bar and draws both views.
 * Thumbnail clicks and deletions change the shared list and selectedAttachmentIndex, and the views
 * are then redrawn. On back, the list, possibly shortened, is returned as JSON in the result.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding4.view.RxView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;
import no.melmeren.apps.jtr.oppdrag.util.ImageMaxSizeTransformation;

public class AttachmentBrowserActivity extends BaseActivity {
	public static final String INTENT_EXTRA_INITIAL_SELECTED_INDEX = "initial_selected_index";
	public static final String INTENT_EXTRA_ATTACHMENTS = "jtr_attachments";
    public static final String INTENT_EXTRA_ASSIGNMENT_EDITABLE = "assignment_editable";

	private static final int INTENT_REQUEST_CODE_IMAGE_EDITOR = 1762;

	private View mainAttachmentViewPlaceholder;
	private ImageView mainAttachmentImageView;
	private Button externalViewButton;
	private View mainAttachmentExternalView;
	private TextView externalViewName;
	private HorizontalScrollView thumbnailScrollView;
	private ViewGroup thumbnailScrollViewContainer;
	private View deleteButton;
	private JtrApplication application;
	private boolean assignmentEditable;

	private List<Attachment> attachments;
	/**
	 * Index into attachments of the attachment in the main view. It can fall out of range after a
	 * deletion; updateMainAttachmentView then resets it to 0.
	 */
	private int selectedAttachmentIndex;
	private float displayDensity;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (JtrApplication)getApplication();
		displayDensity = getResources().getDisplayMetrics().density;

		// A recreated browser takes the list and the index it saved, with its deletions, rather
		// than the ones it was opened with.
		String json = savedInstanceState != null
				? savedInstanceState.getString(INTENT_EXTRA_ATTACHMENTS)
				: getIntent().getStringExtra(INTENT_EXTRA_ATTACHMENTS);
		if (json != null) {
			attachments = application.getGson().fromJson(json, new TypeToken<List<Attachment>>() {}.getType());
		}
		else {
			attachments = new ArrayList<>();
		}
		selectedAttachmentIndex = savedInstanceState != null
				? savedInstanceState.getInt(INTENT_EXTRA_INITIAL_SELECTED_INDEX)
				: getIntent().getIntExtra(INTENT_EXTRA_INITIAL_SELECTED_INDEX, 0);

		// Read only from the intent, not from saved state, so a recreated activity keeps the flag
		// it was launched with.
		assignmentEditable = getIntent().getBooleanExtra(INTENT_EXTRA_ASSIGNMENT_EDITABLE, false);

		setContentView(R.layout.activity_attachment_browser);

		mainAttachmentViewPlaceholder = findViewById(R.id.attachment_browser_main_attachment_placeholder);
		mainAttachmentImageView = findViewById(R.id.attachment_browser_main_image_view);
		mainAttachmentExternalView = findViewById(R.id.attachment_browser_main_external_view);
		externalViewName = findViewById(R.id.attachment_browser_external_name);
		externalViewButton = findViewById(R.id.attachment_browser_external_button);

		thumbnailScrollView = findViewById(R.id.attachment_browser_thumbnail_scroll_view);
		thumbnailScrollViewContainer = findViewById(R.id.attachment_browser_thumbnail_scroll_view_container);

		View actionbar = showCustomActionBar(R.layout.actionbar_attachment_browser, true);
		setupModelSyncIndicators(
			actionbar.findViewById(R.id.last_sync_error_icon),
			actionbar.findViewById(R.id.last_sync_error_backend_icon),
			actionbar.findViewById(R.id.synchronizing_indicator));
		deleteButton = actionbar.findViewById(R.id.delete_button);

		// Thumbnails are built with the index as restored. The main view comes next and may reset
		// an out-of-range index to 0.
		updateThumbnailScrollView();
		updateMainAttachmentView();

		RxView.clicks(actionbar.findViewById(R.id.back_button)).compose(bindToLifecycle()).subscribe(v -> onBackPressed());

		RxView.clicks(deleteButton).compose(bindToLifecycle()).subscribe(v -> {
			if (assignmentEditable) {
				// With an empty list there is nothing to delete, so no confirmation dialog is
				// shown.
				if (attachments.size() == 0) return;
				new AlertDialog.Builder(this)
						.setTitle("Bekreft sletting av vedlegg")
						.setPositiveButton("Slett", (dialog, which) -> {
							dialog.dismiss();
							Attachment attachment = attachments.get(selectedAttachmentIndex);
							// The list is changed before the views are redrawn. The saved state
							// and the back result carry this shortened list.
							attachments.remove(selectedAttachmentIndex);
							application.getModelSyncManager().applyAttachmentDeleteFromAttachmentBrowser(attachment);
							// The main view is redrawn first so it can clamp the index before the
							// thumbnails mark the selected one. For example, deleting index 2 of
							// three leaves size 2, so the index is reset to 0, and the rebuilt
							// thumbnails then highlight the first item.
							updateMainAttachmentView();
							updateThumbnailScrollView();
						})
						.setNegativeButton("Avbryt", (dialog, which) -> dialog.dismiss())
						.show();
			} else {
				// When the assignment is not editable, the delete button only explains why through
				// this dialog.
				showAssignmentCompletedDialog();
			}
		});

		RxView.clicks(externalViewButton).compose(bindToLifecycle()).subscribe(v -> {
			// Opens the same backend URL that the main view would load, in whichever app handles
			// ACTION_VIEW for it.
			String url = getSelectedAttachmentUrl();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		});
	}

	public void showAssignmentCompletedDialog() {
		new AlertDialog.Builder(this)
				.setTitle("Opppdraget er fullf\u00f8rt")
				.setView(R.layout.dialog_assignment_is_completed)
				.setPositiveButton("Lukk", (dialog, i) -> dialog.cancel())
				.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the current list, with any deletions, so onCreate restores it instead of the
		// intent's original list.
		outState.putString(INTENT_EXTRA_ATTACHMENTS, application.getGson().toJson(attachments, new TypeToken<List<Attachment>>() {}.getType()));
		outState.putInt(INTENT_EXTRA_INITIAL_SELECTED_INDEX, selectedAttachmentIndex);
		super.onSaveInstanceState(outState);
	}

	@Override 
	public void onBackPressed() {
		// Pass back the attachment list since it can have been changed in deletion mode etc.
		Intent result = new Intent();
		result.putExtra(INTENT_EXTRA_ATTACHMENTS, application.getGson().toJson(attachments, new TypeToken<List<Attachment>>() {}.getType()));
		setResult(RESULT_OK, result);

		super.onBackPressed();
	}

	protected void updateThumbnailScrollView() {
		// The row is rebuilt from scratch, one child per attachment in list order. The click
		// handler and updateSelectedThumbnail depend on each child's position matching the
		// attachment's index.
		thumbnailScrollViewContainer.removeAllViews();
		for (int i = 0; i < attachments.size(); i++) {
			Attachment attachment = attachments.get(i);

			TextView v = (TextView) getLayoutInflater().inflate(R.layout.attachmentitem_rounded_framed_light,
					thumbnailScrollViewContainer, false);
			v.setText(FileUtil.getExtension(attachment.attachmentOriginalFilename).toUpperCase());

			if (i == selectedAttachmentIndex) {
				v.setSelected(true);
			}

			thumbnailScrollViewContainer.addView(v);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// Apply selected state and update main image view
					selectedAttachmentIndex = thumbnailScrollViewContainer.indexOfChild(clickedView);
					updateSelectedThumbnail();
					updateMainAttachmentView();
				}
			});
		}
	}

	protected void updateSelectedThumbnail() {
		// Assumes the container holds exactly one child per attachment, as
		// updateThumbnailScrollView builds it.
		for (int i = 0; i < attachments.size(); i++) {
			View v = thumbnailScrollViewContainer.getChildAt(i);
			v.setSelected(i == selectedAttachmentIndex);
		}
	}

	protected String getSelectedAttachmentUrl() {
		Attachment attachment = attachments.get(selectedAttachmentIndex);
		String assignmentUuid = application.getAssignmentUuidFromFilename(attachment.attachmentOriginalFilename);
		// The result has the form backend + "report/" + assignment uuid + "/media/attachment/" +
		// file SHA-1 + "." + extension. The uuid is derived from the original filename.
		return getResources().getString(R.string.app_backend) + "report/" + assignmentUuid
				+ "/media/" + "attachment" + "/" + attachment.attachmentOriginalFileSha1 + "." + FileUtil.getExtension(attachment.attachmentOriginalFilename);
	}

	protected void updateMainAttachmentView() {
		// Brings an index left stale by a deletion or restore back to the first attachment.
		if (selectedAttachmentIndex < 0 || selectedAttachmentIndex >= attachments.size()) {
			selectedAttachmentIndex = 0;
		}
		if (attachments.size() > 0) {
			Attachment attachment = attachments.get(selectedAttachmentIndex);
			// Delete is offered only for attachments without a document_uuid.
			deleteButton.setVisibility((attachment.document_uuid == null || attachment.document_uuid.length() == 0) ? View.VISIBLE : View.GONE);
			mainAttachmentViewPlaceholder.setVisibility(View.VISIBLE);

			String url = getSelectedAttachmentUrl();
			String extension = FileUtil.getExtension(url);
			// The MIME type comes from the URL's extension, lowercased for the lookup. Unknown
			// extensions give null and go to the external view below.
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

			mainAttachmentImageView.setVisibility(View.GONE);
			// The old image is hidden and cleared so the previous attachment does not show while a
			// new one loads or while the external view is shown.
			mainAttachmentImageView.setImageDrawable(null);

			if (!url.startsWith(getResources().getString(R.string.app_backend)) || mime == null || !mime.startsWith("image")) {
				mainAttachmentViewPlaceholder.setVisibility(View.GONE);
				mainAttachmentExternalView.setVisibility(View.VISIBLE);
				externalViewName.setText(attachment.name);
			} else {
				mainAttachmentExternalView.setVisibility(View.GONE);
				mainAttachmentViewPlaceholder.setVisibility(View.VISIBLE);

				// The placeholder stays visible until Picasso reports back. Images are limited to
				// 2000 by 2000 by the transformation.
				Picasso.get().load(url).transform(ImageMaxSizeTransformation.from(2000, 2000)).into(mainAttachmentImageView, new Callback() {
					@Override
					public void onSuccess() {
						mainAttachmentViewPlaceholder.setVisibility(View.GONE);
						mainAttachmentImageView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onError(Exception e) {
						// On failure the placeholder is hidden as well, leaving the image view
						// visible but empty rather than loading forever.
						mainAttachmentViewPlaceholder.setVisibility(View.GONE);
						mainAttachmentImageView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		else {
			// With no attachments, an empty image view is shown and the other views are hidden.
			mainAttachmentImageView.setVisibility(View.VISIBLE);
			mainAttachmentExternalView.setVisibility(View.GONE);
			mainAttachmentViewPlaceholder.setVisibility(View.GONE);
			mainAttachmentImageView.setImageDrawable(null);
		}
	}
}
