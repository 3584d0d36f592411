package no.melmeren.apps.jtr.oppdrag.util;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteObservationMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class AssignmentPartPagerAdapter extends PagerAdapter {

    private AssignmentActivity activity;
    private JtrApplication application;
    private String assignmentUuid;

    /**
     * Holds the current form values. Strings default to empty and type and position to null, and
     * Save stays disabled until these are filled in.
     */
    class EditObservationFormState {
        public ObservationType type = null;
        String grade = "";
        public Float position = null;
        public Float positionEnd = null;
        String remark = "";
        String clock = "";
        String secondary = "";
        String tertiary = "";

        boolean isFirstRun = true;

        private EditObservationFormState() {}
    }

    private boolean editObservationImagesAdded;

    private AlertDialog editObservationDialog = null;
    private Observation editObservationObject = null;
    private String editObservationUuid = null;
    private ViewGroup editObservationImageContainer = null;

    /**
     * Non-null only while an observation form is open in the video dialog.
     */
    EditObservationFormState videoObservationEditorState = null;
    BehaviorSubject<EditObservationFormState> videoObservationEditorSubject = null;

    VLCVideoLayout videoObservationEditorVideoView = null;
    /**
     * Last applied container sizes. They let the poll skip unchanged layout updates and are reset
     * to 0 when the dialog closes.
     */
    int videoObservationEditorPrevContainerWidth = 0;
    int videoObservationEditorPrevContainerHeight = 0;

    /**
     * Shows a video player dialog with seek controls. Observations can be added with frames
     * captured from the current playback position as images.
     */
    private void showVideoObservationEditorDialog(Inspection inspection, View anchor, Video video) {
        anchor.getRootView().requestFocus();
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        final ScrollView dialogView = (ScrollView) inflater.inflate(R.layout.dialog_video_observation_editor, null);

        final View videoViewContainer = dialogView.findViewById(R.id.video_view_container);
        videoObservationEditorVideoView = dialogView.findViewById(R.id.video_view);

        final ProgressBar videoProgress = dialogView.findViewById(R.id.video_progress);
        final TextView videoPosition = dialogView.findViewById(R.id.video_position);

        final View controlVideoGotoStart = dialogView.findViewById(R.id.control_video_goto_start);
        final View controlVideoBack30sec = dialogView.findViewById(R.id.control_video_back_30sec);
        final View controlVideoBack10sec = dialogView.findViewById(R.id.control_video_back_10sec);
        final View controlVideoBack1sec = dialogView.findViewById(R.id.control_video_back_1sec);

        final View controlVideoPause = dialogView.findViewById(R.id.control_video_pause);
        final View controlVideoPlay = dialogView.findViewById(R.id.control_video_play);

        final View controlVideoForward1sec = dialogView.findViewById(R.id.control_video_forward_1sec);
        final View controlVideoForward10sec = dialogView.findViewById(R.id.control_video_forward_10sec);
        final View controlVideoForward30sec = dialogView.findViewById(R.id.control_video_forward_30sec);
        final View controlVideoGotoEnd = dialogView.findViewById(R.id.control_video_goto_end);

        final View addObservationButton = dialogView.findViewById(R.id.add_observation_button);
        final ViewGroup editObservationFormContainer = dialogView.findViewById(R.id.edit_observation_form_container);
        final View editObservationButtons = dialogView.findViewById(R.id.edit_observation_buttons);
        final View editObservationCancel = dialogView.findViewById(R.id.edit_observation_cancel);
        final View editObservationSave = dialogView.findViewById(R.id.edit_observation_save);

        editObservationDialog = new AlertDialog.Builder(anchor.getContext())
                .setTitle("Video")
                .setView(dialogView)
                .setPositiveButton("Lukk", (dialog, id) -> dialog.dismiss())
                .setOnDismissListener(dialog -> {
                    // Closing the video dialog while a new form holds captured images removes the
                    // unsaved observation, the same as Cancel does. This dialog has no cancel
                    // listener, so the check lives here.
                    if (editObservationImagesAdded && editObservationObject == null && editObservationUuid != null) {
                        application.getModelSyncManager().applyMutation(new DeleteObservationMutation(
                                assignmentUuid,
                                inspection.uuid,
                                editObservationUuid
                        ));
                    }
                    // These fields are shared with showEditObservationDialog, so everything is
                    // reset to the idle state (subject null, no uuid, no cached sizes) on every
                    // close.
                    editObservationUuid = null;
                    editObservationDialog = null;
                    editObservationImageContainer = null;
                    if (videoObservationEditorSubject != null) {
                        videoObservationEditorSubject.onComplete();
                        videoObservationEditorSubject = null;
                        videoObservationEditorState = null;
                    }
                    editObservationObject = null;
                    editObservationUuid = null;
                    editObservationImageContainer = null;
                    editObservationImagesAdded = false;
                    videoObservationEditorVideoView = null;
                    videoObservationEditorPrevContainerWidth = 0;
                    videoObservationEditorPrevContainerHeight = 0;
                })
                .create();
        editObservationDialog.show();
        // AlertDialog can mark its window as not taking input when no editable view exists at
        // creation. The observation form is added later, so these flags are cleared after show()
        // to let the soft keyboard appear.
        editObservationDialog.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        editObservationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editObservationDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final List<String> vlcArgs = new ArrayList<>();
        vlcArgs.add("--no-drop-late-frames");
        vlcArgs.add("--no-skip-frames");
        vlcArgs.add("--rtsp-tcp");
        vlcArgs.add("--network-caching=150");
        vlcArgs.add("--clock-jitter=0");
        vlcArgs.add("--clock-synchro=0");
        // With these options, playback starts paused and pauses at the end instead of stopping. So
        // play() below only loads the media.
        vlcArgs.add("--start-paused");
        vlcArgs.add("--play-and-pause");
        vlcArgs.add("-vvv");

        final LibVLC vlcAudioOnly = new LibVLC(anchor.getContext(), vlcArgs);
        final MediaPlayer mediaPlayerAudioOnly = new MediaPlayer(vlcAudioOnly);
        // Rendering goes through a TextureView without subtitles. This is what lets the image
        // capture below read the current frame with getBitmap().
        mediaPlayerAudioOnly.attachViews(videoObservationEditorVideoView, null, false, true);
        final TextureView videoTexture = videoObservationEditorVideoView.findViewById(R.id.texture_video);
        videoTexture.setOpaque(false);

        Media media;
        File videoCacheFile = new File(application.getFileLocationForVideos(), video.uuid + "." + video.extension);
        // A video already in the local cache is played from file. Otherwise it is streamed from
        // the backend download URL.
        if (videoCacheFile.exists()) {
            media = new Media(vlcAudioOnly, Uri.parse("file://" + videoCacheFile));
        } else {
            Uri uri = Uri.parse(anchor.getContext().getResources().getString(R.string.app_backend) + "report/" + assignmentUuid + "/media/videodownload/" + video.uuid + "." + video.extension + "/video." + video.extension);
            media = new Media(vlcAudioOnly, uri);
        }
        media.setHWDecoderEnabled(true, false);
        mediaPlayerAudioOnly.setVideoScale(MediaPlayer.ScaleType.SURFACE_ORIGINAL);
        mediaPlayerAudioOnly.setMedia(media);
        mediaPlayerAudioOnly.setVideoTrack(0);
        mediaPlayerAudioOnly.play();

        // The UI is polled every 200 ms on the main thread to update the video layout, progress
        // and time text. Polling stops when the dialog view detaches.
        Observable
                .interval(200, TimeUnit.MILLISECONDS, Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(t -> {
                    IMedia.VideoTrack videoTracks = mediaPlayerAudioOnly.getCurrentVideoTrack();
                    if (videoTracks != null) {
                        int containerWidth = videoViewContainer.getWidth();
                        float containerHeight = videoViewContainer.getHeight();
                        int videoWidth = videoTracks.width;
                        int videoHeight = videoTracks.height;

                        // The decoded size is corrected by the sample aspect ratio, stretching one
                        // side instead of shrinking the other. For example, 720x576 with SAR 16:15
                        // becomes 768x576, and 720x480 with SAR 8:9 becomes 720x540. A zero
                        // denominator or a 1:1 ratio leaves the size untouched.
                        if (videoTracks.sarDen > 0) {
                            if (videoTracks.sarNum != videoTracks.sarDen) {
                                if (videoTracks.sarNum > videoTracks.sarDen) {
                                    videoWidth = videoWidth * videoTracks.sarNum / videoTracks.sarDen;
                                } else {
                                    videoHeight = videoHeight * videoTracks.sarDen / videoTracks.sarNum;
                                }
                            }
                        }
                        // The container height follows the video aspect at the container's width.
                        // For example, a 768x576 video in a 1080 wide container gives 576*1080/768
                        // = 810.
                        final int videoContainerHeight = videoHeight * containerWidth / videoWidth;
                        if (videoObservationEditorPrevContainerHeight != videoContainerHeight) {
                            ViewGroup.LayoutParams videoViewContainerLayoutParams = videoViewContainer.getLayoutParams();
                            videoViewContainerLayoutParams.height = videoContainerHeight;
                            videoViewContainer.setLayoutParams(videoViewContainerLayoutParams);
                            videoObservationEditorPrevContainerHeight = videoContainerHeight;
                        }

                        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) videoObservationEditorVideoView.getLayoutParams();
                        float scale = (float) containerWidth / videoWidth;
                        float yscale = containerHeight / (float) videoHeight;
                        // The smaller factor keeps the whole frame visible. containerHeight is
                        // read from the current layout, so it can lag one tick behind a height
                        // just set above.
                        scale = Math.min(scale, yscale);
                        // Layout is only reapplied when the width, video size or scale changed, so
                        // the 200 ms poll does not force a relayout on every tick.
                        if (containerWidth != videoObservationEditorPrevContainerWidth
                                || params.width != videoWidth
                                || videoObservationEditorVideoView.getScaleX() != scale
                        ) {
                            // The view keeps the video's own pixel size, is centred in the
                            // container, and is then scaled about its centre (the default pivot).
                            // For example, 768x576 in 1080x810 gives x=156, y=117 and scale
                            // 1.40625.
                            params.x = (int) ((float) (containerWidth - videoWidth) / 2);
                            params.y = (int) ((float) (containerHeight - videoHeight) / 2);
                            params.width = videoWidth;
                            params.height = videoHeight;
                            videoObservationEditorVideoView.setLayoutParams(params);
                            videoObservationEditorVideoView.setScaleX(scale);
                            videoObservationEditorVideoView.setScaleY(scale);
                            videoObservationEditorPrevContainerWidth = containerWidth;
                        }
                    } else {
                        Log.d("APPA", "track is null");
                    }

                    final long totalDuration = mediaPlayerAudioOnly.getLength();
                    final long currentPosition = mediaPlayerAudioOnly.getTime();
                    // A length of zero or less means the duration is not known yet, so the bar
                    // shows indeterminate progress.
                    if (totalDuration > 0) {
                        videoProgress.setIndeterminate(false);
                        videoProgress.setMax((int) totalDuration);
                        videoProgress.setProgress((int) currentPosition);
                    } else {
                        videoProgress.setIndeterminate(true);
                    }
                    if (mediaPlayerAudioOnly.isPlaying()) {
                        controlVideoPlay.setVisibility(View.GONE);
                        controlVideoPause.setVisibility(View.VISIBLE);
                    } else {
                        controlVideoPlay.setVisibility(View.VISIBLE);
                        controlVideoPause.setVisibility(View.GONE);
                    }

                    // Milliseconds are formatted as h:mm:ss. For example, 3725000 ms gives 3725 s,
                    // which is "1:02:05".
                    int elapsedTime = (int) currentPosition / 1000;
                    int positionMinutes = elapsedTime / 60;
                    int positionSeconds = elapsedTime % 60;
                    int positionHours = positionMinutes / 60;
                    positionMinutes = positionMinutes % 60;
                    String positionText = String.format("%d:%02d:%02d", positionHours, positionMinutes, positionSeconds);

                    if (totalDuration > 0) {
                        elapsedTime = (int) totalDuration / 1000;
                        int totalMinutes = elapsedTime / 60;
                        int totalSeconds = elapsedTime % 60;
                        int totalHours = totalMinutes / 60;
                        totalMinutes = totalMinutes % 60;
                        positionText += String.format(" / %d:%02d:%02d", totalHours, totalMinutes, totalSeconds);
                    }

                    videoPosition.setText(positionText);
                });

        RxView.clicks(controlVideoGotoStart)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.setTime(0));
        // Seeking backwards is clamped at 0, and seeking forward below is clamped at getLength().
        RxView.clicks(controlVideoBack30sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.setTime(Math.max(0, mediaPlayerAudioOnly.getTime() - 30000)));
        RxView.clicks(controlVideoBack10sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.setTime(Math.max(0, mediaPlayerAudioOnly.getTime() - 10000)));
        RxView.clicks(controlVideoBack1sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.setTime(Math.max(0, mediaPlayerAudioOnly.getTime() - 1000)));

        RxView.clicks(controlVideoPause)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.pause());
        RxView.clicks(controlVideoPlay)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(play -> mediaPlayerAudioOnly.play());

        RxView.clicks(controlVideoForward1sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.setTime(Math.min(mediaPlayerAudioOnly.getLength(), mediaPlayerAudioOnly.getTime() + 1000)));
        RxView.clicks(controlVideoForward10sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.setTime(Math.min(mediaPlayerAudioOnly.getLength(), mediaPlayerAudioOnly.getTime() + 10000)));
        RxView.clicks(controlVideoForward30sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.setTime(Math.min(mediaPlayerAudioOnly.getLength(), mediaPlayerAudioOnly.getTime() + 30000)));
        RxView.clicks(controlVideoGotoEnd)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(pause -> mediaPlayerAudioOnly.setTime(mediaPlayerAudioOnly.getLength()));

        RxView.clicks(addObservationButton)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(addObservationClicked -> {
                    addObservationButton.setVisibility(View.GONE);
                    editObservationButtons.setVisibility(View.VISIBLE);

                    videoObservationEditorState = new EditObservationFormState();
                    // BehaviorSubject replays the current state to the subscriber below, so Save
                    // starts out disabled until the form is filled in.
                    videoObservationEditorSubject = BehaviorSubject.createDefault(videoObservationEditorState);
                    // Close is hidden while a form is open and shown again on save or cancel.
                    editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                    videoObservationEditorSubject.subscribe(state -> {
                                // Save is enabled only when a type and position are set, and every
                                // field the type requires is non-empty. Unlike the plain dialog,
                                // there is no exception for the clock field here.
                                editObservationSave.setEnabled(
                                        state.type != null
                                                && state.position != null
                                                && (!state.type.graded || (state.grade != null && state.grade.length() > 0))
                                                && (!state.type.clock || (state.clock != null && state.clock.length() > 0))
                                                && (!state.type.hasSecondarySelector() || state.type.allowSecondaryEmpty || (state.secondary != null && state.secondary.length() > 0))
                                                && (!state.type.hasTertiary() || state.type.allowTertiaryEmpty || (state.tertiary != null && state.tertiary.length() > 0))
                                );
                            },
                            e -> Log.e("APPA", "state update failed"),
                            () -> Log.d("APPA", "state update completed")
                    );

                    final View editForm = inflater.inflate(R.layout.dialog_edit_observation, editObservationFormContainer, false);
                    editObservationFormContainer.addView(editForm);
                    // A fresh uuid is made before any frame is captured, so captured images are
                    // filed under this observation.
                    editObservationUuid = UUID.randomUUID().toString();
                    editObservationObject = null;
                    editObservationImageContainer = editForm.findViewById(R.id.images_container);
                    editObservationImagesAdded = false;

                    // Posted so the scroll runs after the new form has been laid out.
                    editObservationFormContainer.post(() -> dialogView.fullScroll(View.FOCUS_DOWN));

                    prepareEditObservationForm(editForm, inspection, null, videoObservationEditorState, videoObservationEditorSubject);

                    View addImageButton = editForm.findViewById(R.id.add_image_button);
                    RxView.clicks(addImageButton)
                            .takeUntil(RxView.detaches(addImageButton))
                            .subscribe(imageCapture -> {
                                // The playback time is read before grabbing the frame, so the
                                // stored video position matches the captured image as closely as
                                // possible.
                                final long playbackPosition = mediaPlayerAudioOnly.getTime();
                                mediaPlayerAudioOnly.getVLCVout();
                                final Bitmap videoBitmap = videoTexture.getBitmap();
                                videoBitmap.setHasAlpha(false);

                                String imageUuid = UUID.randomUUID().toString();
                                File imagePath = application.getFileLocationForImages(assignmentUuid, inspection.uuid, editObservationUuid);
                                File imageFile = new File(imagePath, imageUuid + ".jpg");
                                applyAssignmentImageMutation(imageUuid, imageFile, videoBitmap, video.uuid, playbackPosition);
                                // The bitmap is only recycled after the mutation has finished
                                // writing it to disk.
                                videoBitmap.recycle();
                            });
                });

        RxView.clicks(editObservationCancel)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(next -> {
                    // Images captured for this unsaved form were stored under editObservationUuid,
                    // so the observation is deleted to drop them. An existing observation
                    // (editObservationObject set) is left alone.
                    if (editObservationImagesAdded && editObservationObject == null) {
                        application.getModelSyncManager().applyMutation(new DeleteObservationMutation(
                                assignmentUuid,
                                inspection.uuid,
                                editObservationUuid
                        ));
                    }

                    addObservationButton.setVisibility(View.VISIBLE);
                    editObservationFormContainer.removeAllViews();
                    editObservationButtons.setVisibility(View.GONE);
                    editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

                    // Completing the subject ends the Save-enable subscription. The fields are
                    // then reset so the next Add starts clean.
                    videoObservationEditorSubject.onComplete();
                    videoObservationEditorSubject = null;
                    videoObservationEditorState = null;
                    editObservationObject = null;
                    editObservationUuid = null;
                    editObservationImageContainer = null;
                    editObservationImagesAdded = false;

                    InputMethodManager imm = (InputMethodManager) dialogView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                });

        RxView.clicks(editObservationSave)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(next -> {
                    // This reads editObservationUuid, so it must run before the field is cleared
                    // below.
                    createObservationFromState(inspection, videoObservationEditorState);

                    addObservationButton.setVisibility(View.VISIBLE);
                    editObservationFormContainer.removeAllViews();
                    editObservationButtons.setVisibility(View.GONE);
                    editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

                    videoObservationEditorSubject.onComplete();
                    videoObservationEditorSubject = null;
                    videoObservationEditorState = null;
                    editObservationObject = null;
                    editObservationUuid = null;
                    editObservationImageContainer = null;
                    editObservationImagesAdded = false;

                    InputMethodManager imm = (InputMethodManager) dialogView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                });
    }

    /**
     * Writes a captured frame as the original JPEG (quality 80), a thumbnail, and an annotated
     * JPEG (quality 85, no annotations yet). Each file gets a SHA-1, and then the upload is
     * queued. On IOException only a log line is written and nothing is queued, though files
     * already written stay on disk.
     */
    private void applyAssignmentImageMutation(String imageUuid, File imageFile, Bitmap imageBitmap, String videoUuid, Long videoPosition) {
        ImageAnnotated imageAnnotated = new ImageAnnotated();
        imageAnnotated.uuid = imageUuid;
        imageAnnotated.videoUuid = videoUuid;
        imageAnnotated.videoPos = videoPosition;
        File basePath = application.getFileLocationForImages();
        // The stored filename is relative to the images base directory, not an absolute path.
        imageAnnotated.imageOriginalFilename = FileUtil.getRelativePath(imageFile.getPath(), basePath.getPath());
        imageAnnotated.imageAnnotations = new ImageAnnotated.ImageAnnotation[0];

        try {
            // Store the image and thumbnail files on disk
            try (FileOutputStream originalStream = new FileOutputStream(imageFile)) {
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, originalStream);
            }
            // The digest is taken after try-with-resources has closed the stream, so the whole
            // file is hashed.
            imageAnnotated.imageOriginalFileSha1 = FileUtil.getFileSha1Digest(imageFile);

            BitmapUtil.writeBitmapThumbnailToFile(imageBitmap, imageAnnotated.getImageAnnotatedThumbnailFile(basePath));
            try (FileOutputStream stream = new FileOutputStream(imageAnnotated.getImageAnnotatedFile(basePath))) {
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            }

            imageAnnotated.imageAnnotatedThumbnailFileSha1 = FileUtil.getFileSha1Digest(imageAnnotated.getImageAnnotatedThumbnailFile(basePath));
            imageAnnotated.imageAnnotatedFileSha1 = FileUtil.getFileSha1Digest(imageAnnotated.getImageAnnotatedFile(basePath));

            application.getModelSyncManager().applyAssignmentImageUploadFromImageAnnotated(imageAnnotated, true);
        } catch (IOException e) {
            Log.e("AssignmentActivity", "Failed to create image/thumbnail");
        }
    }

    /**
     * Inflates and displays a dialog where the user can edit or create a new observation.
     * @param anchor view whose context is used for the dialog
     * @param observation the observation to edit or null to create a new one
     */
    private void showEditObservationDialog(Inspection inspection, View anchor, final Observation observation) {
        anchor.getRootView().requestFocus();
        View editForm = LayoutInflater.from(anchor.getContext()).inflate(R.layout.dialog_edit_observation, null);

        final EditObservationFormState state = new EditObservationFormState();
        final BehaviorSubject<EditObservationFormState> subject = BehaviorSubject.createDefault(state);
        // Editing keeps the observation's own uuid. A new observation gets a random one, which
        // image capture also files under.
        editObservationUuid = observation != null ? observation.uuid : UUID.randomUUID().toString();
        editObservationImageContainer = editForm.findViewById(R.id.images_container);
        editObservationImagesAdded = false;

        prepareEditObservationForm(editForm, inspection, observation, state, subject);

        View addImageButton = editForm.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton)
                .takeUntil(RxView.detaches(addImageButton))
                .subscribe(next -> activity.runImageCapture(inspection.uuid, editObservationUuid));

        editObservationDialog = new AlertDialog.Builder(anchor.getContext())
                .setTitle(observation != null ? "Endre observasjon" : "Ny observasjon")
                .setView(editForm)
                .setPositiveButton("Ok", (dialog, id) -> {
                    createObservationFromState(inspection, state);
                    dialog.dismiss();
                    Toast.makeText(anchor.getContext(), "Observasjonen ble lagret.", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Avbryt", (dialog, id) -> dialog.cancel())
                .setOnDismissListener(dialog -> {
                    editObservationUuid = null;
                    editObservationDialog = null;
                    editObservationImageContainer = null;
                })
                .setOnCancelListener(dialog -> {
                    // Images captured for a new observation were stored under editObservationUuid.
                    // If the dialog is cancelled, that observation is deleted so the images do not
                    // stay attached to an unsaved entry. Dialog.cancel() delivers cancel before
                    // dismiss, so the uuid is still set here.
                    if (editObservationImagesAdded && observation == null) {
                        application.getModelSyncManager().applyMutation(new DeleteObservationMutation(
                                assignmentUuid,
                                inspection.uuid,
                                editObservationUuid
                        ));
                    }
                })
                .create();

        editObservationDialog.show();

        // getButton() returns null until the dialog is shown. BehaviorSubject emits the current
        // state at once on subscribe, so this must come after show().
        subject.subscribe(state1 -> {
                    editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                            state1.type != null
                                && state1.position != null
                                && (!state1.type.graded || (state1.grade != null && state1.grade.length() > 0))
                                && (!state1.type.clock || ("RE".equals(state1.type.code) && "UL".equals(state1.secondary)) || (state1.clock != null && state1.clock.length() > 0))
                                && (!state1.type.hasSecondarySelector() || state1.type.allowSecondaryEmpty || (state1.secondary != null && state1.secondary.length() > 0))
                                && (!state1.type.hasTertiary() || state1.type.allowTertiaryEmpty || (state1.tertiary != null && state1.tertiary.length() > 0))
                    );
                },
                e -> Log.e("APPA", "state update failed"),
                () -> Log.d("APPA", "state update completed")
        );
    }

    /**
     * Writes the observation as a nested map: parts, then inspection uuid, then "observations",
     * then observation uuid, then the fields. state.type must be non-null, which the Save/OK
     * enable rule guarantees. Unset fields such as positionEnd are written as null.
     */
    private void createObservationFromState(Inspection inspection, EditObservationFormState state) {
        Map<String, Object> observation = new HashMap<>();
        // The uuid comes from the shared field, so it must still be set when this is called.
        observation.put("uuid", editObservationUuid);
        observation.put("type", state.type.code);
        observation.put("clock", state.clock);
        observation.put("grade", state.grade);
        observation.put("position", state.position);
        observation.put("positionEnd", state.positionEnd);
        observation.put("remark", state.remark);
        observation.put("secondary", state.secondary);
        observation.put("tertiary", state.tertiary);

        Map<String, Object> observationParent = new HashMap<>();
        observationParent.put(editObservationUuid, observation);

        Map<String, Object> observationsParent = new HashMap<>();
        observationsParent.put("observations", observationParent);

        Map<String, Object> inspectionParent = new HashMap<>();
        inspectionParent.put(inspection.uuid, observationsParent);

        UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "parts", inspectionParent);
        application.getModelSyncManager().applyMutation(mutation);
    }
}
