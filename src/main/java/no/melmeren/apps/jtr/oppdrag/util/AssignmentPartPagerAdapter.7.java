package no.melmeren.apps.jtr.oppdrag.util;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteObservationMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteVideoMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

public class AssignmentPartPagerAdapter extends PagerAdapter {
    /**
     * Maps old observation type codes to current ones; it is consulted before observationTypeMap.
     */
    private final Map<String, String> oldObservationTypeConversions =  new HashMap<String, String>();
    private final Map<String, ObservationType> observationTypeMap;
    private AssignmentActivity activity;
    private JtrApplication application;
    private String assignmentUuid;
    private String reopenAssignmentPartUuid = null;
    private String reopenObservationUuid = null;

    /**
     * One video row. lastKnownName is the last name shown or sent, used to tell user edits from
     * the text already in the field.
     */
    public static class VideoViewInfo {
        public String uuid;
        public View view;
        public EditText editText;
        public String lastKnownName;
        public View videoEditObservationButton;
        public File videoFile;

        public VideoViewInfo(String uuid, View view, EditText editText, String lastKnownName, View videoEditObservationButton, File videoFile) {
            this.uuid = uuid;
            this.view = view;
            this.editText = editText;
            this.lastKnownName = lastKnownName;
            this.videoEditObservationButton = videoEditObservationButton;
            this.videoFile = videoFile;
        }
    }

    /**
     * Per inspection uuid, the video rows currently in that inspection's list.
     */
    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<String, List<VideoViewInfo>>();

    private void updateVideoList(View view, Inspection inspection) {
        Map<String, Object> videoNew;
        LayoutInflater inflater;
        ViewGroup videoContainer;
        List<VideoViewInfo> videoViewInfos;

        Set<String> activeVideoUuids;

        // Converts the single video field into the videos map by writing it back as a mutation.
        // This pass builds no rows; rows are only built on a call where videos is non-empty.
        if(inspection.video != null && inspection.video.uuid != null &&
                (inspection.videos == null || inspection.videos.size() == 0)) {
            HashMap<String,Object> valuesToUpdate;

            videoNew = new HashMap<String, Object>();
            videoNew.put("name", inspection.video.name);
            videoNew.put("uuid", inspection.video.uuid);
            videoNew.put("sha1", inspection.video.sha1);
            videoNew.put("extension", inspection.video.extension);

            HashMap<String,Object> videoUuidLabel = new HashMap<String,Object>();
            videoUuidLabel.put(inspection.video.uuid, videoNew);

            HashMap<String,Object> inspectionVideoList = new HashMap<String,Object>();
            valuesToUpdate = new HashMap<String,Object>();
            inspectionVideoList.put("videos", videoUuidLabel);

            // Resulting shape under "parts": {inspectionUuid: {"videos": {videoUuid: {name, uuid,
            // sha1, extension}}}}.
            valuesToUpdate.put(inspection.uuid, inspectionVideoList);

            application.getModelSyncManager().applyMutation(
                    new UpdateAssignmentValuesMutation(assignmentUuid, "parts", valuesToUpdate)
            );
        } else {
            if (inspection.videos == null) {
                inspection.videos = new LinkedHashMap<String, Video>();
            }

            inflater = LayoutInflater.from(view.getContext());
            videoContainer = (ViewGroup)view.findViewById(R.id.video_list);

            // A list must already be registered here for this inspection uuid. Rows are kept in it
            // across calls so existing EditTexts survive a refresh.
            videoViewInfos = uuidToVideoViewInfosMap.get(inspection.uuid);

            activeVideoUuids = new HashSet<String>();

            Iterator<VideoViewInfo> videoViewInfosIterator = videoViewInfos.iterator();

            // Reconcile pass: rows whose uuid has left videos are removed from both the container
            // and the list. Surviving uuids go into activeVideoUuids so the next loop inflates
            // only new videos.
            while (videoViewInfosIterator.hasNext()) {
                VideoViewInfo videoViewInfo = videoViewInfosIterator.next();
                if (!inspection.videos.containsKey(videoViewInfo.uuid)) {
                    videoContainer.removeView(videoViewInfo.view);
                    videoViewInfosIterator.remove();
                } else {
                    activeVideoUuids.add(videoViewInfo.uuid);

                    if (!inspection.videos.get(videoViewInfo.uuid).name.equals(videoViewInfo.lastKnownName)) {
                        // Skipped while the row has focus, so text the user is typing is not
                        // overwritten by an incoming name.
                        if (!videoViewInfo.view.isFocused()) {
                            videoViewInfo.editText.setText(inspection.videos.get(videoViewInfo.uuid).name);
                            videoViewInfo.videoEditObservationButton.setVisibility(videoViewInfo.videoFile.exists() ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }

            for (final Map.Entry<String, Video> entry : inspection.videos.entrySet()) {
                if (!activeVideoUuids.contains(entry.getKey())) {
                    Video video = entry.getValue();
                    View row = inflater.inflate(R.layout.item_video, videoContainer, false);

                    EditText editText = (EditText) row.findViewById(R.id.video_filename_edittext);
                    View deleteButton = row.findViewById(R.id.video_delete_button);
                    View videoEditObservationButton = row.findViewById(R.id.video_observation_editor_button);

                    editText.setText(entry.getValue().name);

                    videoContainer.addView(row);

                    // Local file name is "<uuid>.<extension>", e.g. uuid "ab12" with extension
                    // "mp4" gives "ab12.mp4" in the videos directory.
                    File videoFile = new File(application.getFileLocationForVideos(), video.uuid + "." + video.extension);
                    VideoViewInfo videoViewInfo = new VideoViewInfo(entry.getKey(), row, editText, video.name, videoEditObservationButton, videoFile);
                    videoViewInfos.add(videoViewInfo);

                    // textChanges emits the current text as soon as it is subscribed. That text
                    // was just set to video.name, which also seeds lastKnownName, so the first
                    // emission matches and sends no mutation. Only real edits reach the sync
                    // manager. takeUntil(detaches) ends the subscription once the row leaves the
                    // window.
                    RxTextView.textChanges(editText)
                            .takeUntil(RxView.detaches(editText))
                            .subscribe(charSequence -> {
                                String newValue = charSequence.toString();

                                if (!newValue.equals(videoViewInfo.lastKnownName)) {
                                    // The sanitized name is what gets stored and sent, not the raw
                                    // text typed.
                                    videoViewInfo.lastKnownName = FileUtil.sanitizeFilename(newValue);

                                    Map<String, String> updates = new HashMap<>();

                                    updates.put("name", videoViewInfo.lastKnownName);

                                    HashMap<String, Object> inspectionUpdates = new HashMap<>();
                                    inspectionUpdates.put(video.uuid, updates);

                                    HashMap<String, Object> partsUpdates = new HashMap<>();
                                    partsUpdates.put("videos", inspectionUpdates);

                                    HashMap<String, Object> valuesToUpdate = new HashMap<>();
                                    valuesToUpdate.put(inspection.uuid, partsUpdates);

                                    application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", valuesToUpdate));
                                }
                            });

                    RxView.clicks(deleteButton)
                            .takeUntil(RxView.detaches(deleteButton))
                            .subscribe(unit -> {
                                new AlertDialog.Builder(view.getContext())
                                        .setTitle("Vil du slette videoelementet med navn " + video.name + "?")
                                        .setPositiveButton("Slett", (dialog, whichButton) -> {
                                            dialog.dismiss();
                                            // Only the mutation is issued here. The row disappears
                                            // on a later updateVideoList once the uuid is gone
                                            // from videos.
                                            application.getModelSyncManager().applyMutation(
                                                    new DeleteVideoMutation(
                                                            assignmentUuid,
                                                            inspection.uuid,
                                                            entry.getValue().uuid));
                                        })
                                        .setNegativeButton("Avbryt", (dialog, whichButton) -> dialog.cancel()).show();
                            });

                    // The observation editor is wired only if the file existed when the row was
                    // built. The click re-checks it because the local copy can be deleted
                    // afterwards to free space.
                    if (videoFile.exists()) {
                        RxView.clicks(videoEditObservationButton)
                                .takeUntil(RxView.detaches(videoEditObservationButton))
                                .subscribe(unit -> {
                                    if(videoFile.exists()) {
                                        showVideoObservationEditorDialog(inspection, view, video);
                                    } else {
                                        new AlertDialog.Builder(view.getContext())
                                            .setTitle("Videofilen er ikke lenger tilgjengelig")
                                            .setMessage("På grunn av plassmangel på enheten er denne videofilen slettet lokalt, og denne funksjonen kan dessverre ikke brukes lenger.")
                                            .setPositiveButton("Ok", (dialog, i) -> dialog.dismiss()).show();
                                    }
                                });
                    } else {
                        videoEditObservationButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void fillImagesContainer(Map<String, ImageAnnotated> images,
                                     LayoutInflater inflater,
                                     ViewGroup imagesContainer) {
        // Always cleared first, so null images leave the container empty.
        imagesContainer.removeAllViews();

        if (images != null) {
            int index = -1;
            for (Map.Entry<String, ImageAnnotated> image : images.entrySet()) {
                index++;
                ImageAnnotated tmpImage = image.getValue();
                final int currentIndex = index;
                final Map<String, ImageAnnotated> tmpImages = images;

                ImageView imageView = (ImageView) inflater.inflate(
                        R.layout.imageitem_rounded_framed_light, imagesContainer, false
                );

                imagesContainer.addView(imageView);

                final File imageFile = tmpImage.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());

                Picasso.get()
                        .load(imageFile)
                        .into(imageView);

                // The index counts entries in the map's iteration order, and values() of the same
                // map is passed, so the browser opens at the tapped image.
                RxView.clicks(imageView)
                        .takeUntil(RxView.detaches(imageView))
                        .subscribe(unit -> activity.runImageBrowser(tmpImages.values(), currentIndex));
            }
        }
    }

    private void fillAttachmentsContainer(Map<String, Attachment> attachments,
                                    LayoutInflater inflater,
                                    ViewGroup attachmentContainer) {
        // With null attachments the container is left as it is. Only a non-null map clears and
        // rebuilds it.
        if(attachments != null) {
            attachmentContainer.removeAllViews();

            int index = -1;
            for(Map.Entry<String, Attachment> attachment: attachments.entrySet()) {
                index++;
                Attachment tmpAttachment = attachment.getValue();
                final int currentIndex = index;
                final Map<String, Attachment> tmpAttachments = attachments;

                TextView textView = (TextView)activity.getLayoutInflater().inflate(
                        R.layout.attachmentitem_rounded_framed_light, attachmentContainer, false
                );

                attachmentContainer.addView(textView);

                // The label is the upper-cased extension of the original file name.
                textView.setText(FileUtil.getExtension(tmpAttachment.attachmentOriginalFilename).toUpperCase());

                RxView.clicks(textView)
                    .takeUntil(RxView.detaches(textView))
                    .subscribe(unit -> activity.runAttachmentBrowser(tmpAttachments.values(), currentIndex));
            }
        }
    }

    private void fillObservationsContainer(final Inspection inspection,
                                           LayoutInflater inflater,
                                           View parent) {
        ViewGroup observationsLayout = parent.findViewById(R.id.observations_container);
        observationsLayout.removeAllViews();

        for(final Observation observation: inspection.getSortedObservations()) {
            ObservationType observationType1;

            // Legacy type codes are translated first. Observations whose type is still unknown are
            // left out of the list.
            if(oldObservationTypeConversions.containsKey(observation.type)) {
                observationType1 = observationTypeMap.get(oldObservationTypeConversions.get(observation.type));
            } else {
                observationType1 = observationTypeMap.get(observation.type);
            }

            final ObservationType observationType = observationType1;

            if(observationType == null) {
                continue;
            }

            Resources resources = parent.getResources();

            int gradingBackgroundColor, imageResourceId = 0;

            // Grades "1".."4" map to their own colour and icon; null or any other value uses the
            // "none" style.
            if(observation.grade != null) {
                switch(observation.grade) {
                    case "1":
                        gradingBackgroundColor = resources.getColor(R.color.observation_grading_1);
                        imageResourceId = R.drawable.icon_observation_grade_1;

                        break;

                    case "2":
                        gradingBackgroundColor = resources.getColor(R.color.observation_grading_2);
                        imageResourceId = R.drawable.icon_observation_grade_2;
                        break;

                    case "3":
                        gradingBackgroundColor = resources.getColor(R.color.observation_grading_3);
                        imageResourceId = R.drawable.icon_observation_grade_3;
                        break;

                    case "4":
                        gradingBackgroundColor = resources.getColor(R.color.observation_grading_4);
                        imageResourceId = R.drawable.icon_observation_grade_4;
                        break;

                    default:
                        gradingBackgroundColor = resources.getColor(R.color.observation_grading_none);
                        imageResourceId = R.drawable.icon_observation_grade_none;
                }
            } else {
                gradingBackgroundColor = resources.getColor(R.color.observation_grading_none);
                imageResourceId = R.drawable.icon_observation_grade_none;
            }

            View inspectionListItem = inflater.inflate(R.layout.observation_item, observationsLayout, false);

            TextView headingTextView = (TextView) inspectionListItem.findViewById(R.id.heading_textview),
                    typeTextView = (TextView) inspectionListItem.findViewById(R.id.type_textview),
                    gradeTextView = (TextView) inspectionListItem.findViewById(R.id.grade_textview);

            // Default to this icon initially
            String icon = observationType.code;
            float textSize = 15f;
            int textColor = resources.getColor(android.R.color.white);

            // Do something special based on specific observation type codes.
            switch(observationType.code) {
                case "IF":
                case "SF":
                    gradingBackgroundColor = resources.getColor(R.color.observation_grading_terminal);
                    imageResourceId = R.drawable.icon_inspection_end;
                    icon = "";
                    textSize = 15f;
                    break;

                case "IA":
                case "SA":
                    gradingBackgroundColor = resources.getColor(R.color.observation_grading_terminal);
                    imageResourceId = R.drawable.icon_inspection_aborted;
                    icon = "!";
                    textSize = 20f;
                    textColor = gradingBackgroundColor;
                    break;

                case "SI":
                case "SS":
                    gradingBackgroundColor = resources.getColor(R.color.observation_grading_terminal);
                    imageResourceId = R.drawable.icon_inspection_start;
                    icon = "";
                    textSize = 15f;
                    break;
            }

            typeTextView.setBackgroundResource(imageResourceId);
            typeTextView.setText(icon);
            typeTextView.setTextColor(textColor);
            typeTextView.setTextSize(textSize);

            // Ungraded types hide the grade label instead of showing an empty one.
            if(observationType.graded) {
                gradeTextView.setText(String.valueOf(observation.grade));
            } else {
                gradeTextView.setVisibility(View.GONE);
            }


            View backgroundContainer = inspectionListItem.findViewById(R.id.background_container);

            backgroundContainer.setBackgroundColor(gradingBackgroundColor);
            // Heading code example: graded code "RB" with grade "2", secondary "A" and tertiary
            // "X" gives "RB2-A-X". Ungraded types leave the grade out.
            String primaryAndSecondaryCodes = observationType.code + (observationType.graded ? observation.grade : "");

            if(observation.secondary != null && observation.secondary.length() > 0) {
                primaryAndSecondaryCodes += "-" + observation.secondary;

                if("RE".equals(observationType.code)) {
                    if("KL".equals(observation.secondary)) {
                        if(observation.clock != null && observation.clock.length() > 0) {
                            // Only the hour part before the first comma or hyphen is used, padded
                            // to two digits. For an ungraded RE with secondary KL and clock "3,5",
                            // the code becomes "RE-KL03"; clock "11-1" gives "RE-KL11".
                            String[] clockParts = observation.clock.split("[,-]", 2);

                            // Pad the first clock part with zeros to two digits
                            int charCount = clockParts[0].length();
                            while(charCount < 2) {
                                primaryAndSecondaryCodes += "0";
                                charCount++;
                            }

                            primaryAndSecondaryCodes += clockParts[0];

                        }
                    }
                }
            }

            if(observation.tertiary != null && observation.tertiary.length() > 0) {
                primaryAndSecondaryCodes += "-" + observation.tertiary;
            }

            headingTextView.setText(observationType.label +" (" + primaryAndSecondaryCodes + ")");

            // String.format uses the default locale, so the separator may already be a comma.
            // Either way 12.34 ends up as "12,3m", and with a span end of 15.0 as "12,3-15,0m".
            String positionString = String.format("%.1fm", (Float)observation.position);

            // Show a decimal comma
            positionString = positionString.replace('.', ',');

            // The range is shown only for span types with an end position set that differs from
            // the start.
            if(observationType.span && observation.positionEnd != null && observation.positionEnd != observation.position) {
                String positionEndString = String.format("%.1f", (Float)observation.positionEnd);

                // Show a decimal comma
                positionEndString = positionEndString.replace('.', ',');

                positionString = String.format("%s-%sm", positionString, positionEndString);
            }

            TextView positionTextView = inspectionListItem.findViewById(R.id.position_textview);
            positionTextView.setText(positionString);

            // Start observations (SI/SS) open the start-inspection editor and cannot be deleted.
            // All other codes open the observation editor and get a delete button.
            if(!"SI".equals(observationType.code) && !"SS".equals(observationType.code)) {
                RxView.clicks(backgroundContainer)
                    .takeUntil(RxView.detaches(backgroundContainer))
                    .subscribe(unit -> {
                        // Editability is read at click time, so a row built while editable still
                        // refuses edits after the assignment is completed.
                        if (activity.assignmentEditable) {
                            showEditObservationDialog(inspection, parent, observation);
                        } else {
                            activity.showAssignmentCompletedDialog();
                        }
                    });

                View deleteObservationButton = inspectionListItem.findViewById(R.id.delete_observation_button);

                RxView.clicks(deleteObservationButton)
                    .takeUntil(RxView.detaches(deleteObservationButton))
                    .subscribe(unit -> {
                        if (activity.assignmentEditable) {
                            new AlertDialog.Builder(parent.getContext())
                                .setTitle("Slett observasjon?")
                                .setNegativeButton("Avbryt", (dialog, which) -> dialog.dismiss())
                                .setPositiveButton("Slett", (dialog, which) -> {
                                    application.getModelSyncManager().applyMutation(
                                    new DeleteObservationMutation(assignmentUuid, inspection.uuid, observation.uuid));
                                    dialog.dismiss();
                                }).show();
                        } else {
                            activity.showAssignmentCompletedDialog();
                        }
                    });

            } else {
                RxView.clicks(backgroundContainer)
                        .takeUntil(RxView.detaches(backgroundContainer))
                        .subscribe(unit -> {
                            if (activity.assignmentEditable) {
                                showEditStartInspectionDialog(inspection, parent, observation);
                            } else {
                                activity.showAssignmentCompletedDialog();
                            }
                        });

                View deleteObservationButton = inspectionListItem.findViewById(R.id.delete_observation_button);
                deleteObservationButton.setVisibility(View.GONE);
            }

            TextView remarkTextView = inspectionListItem.findViewById(R.id.remark_textview);
            remarkTextView.setText(observation.remark);

            ImageView observationImage = (ImageView) inspectionListItem.findViewById(R.id.observation_image);

            // Only the first image's thumbnail is shown; the loop breaks after one load.
            if(observation.images != null && observation.images.size() > 0 && observationImage != null) {
                for(ImageAnnotated observationImageValue: observation.images.values()) {
                    final File imageFile = observationImageValue.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());

                    Picasso.get()
                        .load(imageFile)
                        .into(observationImage);

                    break;
                }
            }

            observationsLayout.addView(inspectionListItem);
        }
    }

    /**
     * Records which part and observation to reopen; it opens nothing itself.
     */
    public void prepareToReopenObservationDialog(String assignmentPartUuid, String observationUuid) {
        reopenAssignmentPartUuid = assignmentPartUuid;
        reopenObservationUuid = observationUuid;
    }

    /**
     * Working values of the observation dialog. Text fields start as "" rather than null, and
     * isFirstRun starts true.
     */
    class EditObservationFormState {
        public ObservationType type = null;
        String grade = "";
        public Float position = null, positionEnd = null;
        String remark = "";

        String clock = "";
        String secondary = "";
        String tertiary = "";
        boolean isFirstRun = true;

        private EditObservationFormState() {}
    }

    /**
     * Builds the default remark text; returns "" when no type is chosen.
     */
    private static String generateRemark(EditObservationFormState formState) {
        String remark = "";
        if (formState.type != null) {
            remark = formState.type.label;
            // DE appends the raw secondary value: label "X", secondary "5" gives "X til 5".
            if("DE".equals(formState.type.code)) {
                remark = remark + " til " + formState.secondary;
            }

            else if("OG".equals(formState.type.code)) {
                // OG uses the secondary's display label with its first "Til" lower-cased.
                String secondaryLabel = formState.type.getSecondaryLabelFromValue(formState.secondary);
                secondaryLabel = secondaryLabel != null ? secondaryLabel.replaceFirst("Til", "til") : secondaryLabel;
                remark = remark + " " + secondaryLabel;
            }

            else if("ME".equals(formState.type.code)) {
                // ME reads "label fra <secondary label> til <tertiary label>".
                remark = remark + " fra " + formState.type.getSecondaryLabelFromValue(formState.secondary) + " til " + formState.type.getTertiaryLabelFromValue(formState.tertiary);
            }

            else {
                // Other types join parts with ", " in the order grade, secondary, tertiary, clock.
                // For example, label "L" with grade "3" and clock "2" gives "L, Gradering 3, Kl
                // 2".
                if (formState.type.graded && formState.grade != null && formState.grade.length() > 0) {
                    remark = remark + ", Gradering " + formState.grade;
                }

                if (formState.type.hasSecondarySelector() && formState.secondary != null && formState.secondary.length() > 0) {
                    // The secondary value is left out for "RE" with "KL"
                    if(!"RE".equals(formState.type.code) || !"KL".equals(formState.secondary)) {
                        // The secondary value is left out for "TK" with "N"
                        if(!"TK".equals(formState.type.code) || !"N".equals(formState.secondary)) {
                            remark = remark + ", " + formState.type.secondaryLabel + ": "
                                    + formState.type.getSecondaryLabelFromValue(formState.secondary);
                        }
                    }
                }

                if (formState.type.hasTertiary() && formState.tertiary != null && !formState.tertiary.equals("")) {
                    remark = remark + ", " + formState.type.tertiaryLabel + ": "
                            + formState.type.getTertiaryLabelFromValue(formState.tertiary);
                }

                if (formState.type.clock && formState.clock != null && formState.clock.length() > 0) {
                    remark = remark + ", Kl " + formState.clock;
                }
            }
        }
        return remark;
    }

    /**
     * The flags record how far the host lifecycle has progressed. Each callback forwards to
     * mapView only when one exists.
     */
    Bundle savedInstanceState = null;
    boolean created = false, started = false, resumed = false;
    MapView mapView = null;
    GoogleMap map = null;

    /**
     * savedInstanceState is kept so it is available after this call returns.
     */
    public void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        this.created = true;
        if (this.mapView != null) {
            this.mapView.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        this.started = true;
        if (this.mapView != null) {
            this.mapView.onStart();
        }
    }

    public void onResume() {
        this.resumed = true;
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Clearing the flags in reverse order mirrors onResume/onStart/onCreate.
     */
    public void onPause() {
        this.resumed = false;
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onStop() {
        this.started = false;
        if (mapView != null) {
            mapView.onStop();
        }
    }

    public void onDestroy() {
        this.created = false;
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
