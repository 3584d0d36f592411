package no.melmeren.apps.jtr.oppdrag.util;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import io.reactivex.rxjava3.functions.Consumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentPartMutation;
import no.melmeren.apps.jtr.oppdrag.sync.GenerateGuaranteeCertificateMutation;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

public class AssignmentPartPagerAdapter extends PagerAdapter {

    private AssignmentActivity activity;
    private JtrApplication application;

    private String assignmentUuid;
    private LightweightAssignment.Type assignmentType;

    /**
     * uuid => binder maps
     */
    private Map<String, EditTextBinder> uuidToFromFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToToFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToWeatherFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToPurposeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToDimensionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToMaterialFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToDirectionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTypeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToPreparationFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToCameraFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToRemarkFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToConclusionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToVolumeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToVolumeUnitFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToGnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToBnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToSIDFieldBinderMap = new HashMap<>();
    private Map<String, ManholeRadioButtonsBinder> uuidToManholeRadioButtonsBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTemperatureFieldBinderMap = new HashMap<>();
    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();
    /**
     * A part uuid and observation uuid pair whose dialog is reopened when that part's page is next
     * instantiated. Null means no reopen is pending.
     */
    private String reopenAssignmentPartUuid = null;
    private String reopenObservationUuid = null;

    /**
     * uuid => VideoViewInfo lists
     */
    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();

    private Map<String, Boolean> assignmentPartUuidToVideoEditTextFocusedMap = new HashMap<>();

    GoogleMap map = null;

    /**
     * Binds one inspection page. Each binder is stored under the inspection uuid, so instantiating
     * the same inspection again replaces the earlier binders.
     */
    private void instantiateInspectionItem(final View inspectionItem, final Inspection inspection) {

        uuidToFromFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "from", inspection.from, inspectionItem, R.id.from_edittext, null, false));
        uuidToToFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "to", inspection.to, inspectionItem, R.id.to_edittext, null, false));
        uuidToWeatherFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "weather", inspection.weather, inspectionItem, R.id.weather_edittext, "inspection_weather", false));
        uuidToPurposeFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "purpose", inspection.purpose, inspectionItem, R.id.purpose_edittext, new String[] {
                "Feillokalisering",
                "Planmessig kartlegging av tilstand",
                "Detaljplanlegging for renovering",
                "Kontroll av nyanlegg",
                "Tilsyn av viktige ledninger",
        }, true));
        // Temperature uses the numeric binder, so a stored "12.5" is shown as "12,5".
        uuidToTemperatureFieldBinderMap.put(inspection.uuid, new NumericEditTextBinder(inspection.uuid, "temperature", inspection.temperature, inspectionItem, R.id.temperature_edittext, null));
        uuidToDimensionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "dimension", inspection.dimension, inspectionItem, R.id.dimension_edittext, "inspection_dimension", false));
        uuidToMaterialFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "material", inspection.material, inspectionItem, R.id.material_edittext, "inspection_material", false));
        uuidToDirectionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "direction", inspection.direction, inspectionItem, R.id.direction_edittext, "inspection_direction", false));
        uuidToTypeFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "pipe_type", inspection.pipe_type, inspectionItem, R.id.type_edittext, "inspection_pipe_type", false));
        uuidToPreparationFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "preparation", inspection.preparation, inspectionItem, R.id.preparation_edittext, "inspection_preparation", false));
        uuidToCameraFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "camera", inspection.camera, inspectionItem, R.id.camera_edittext, "inspection_camera", false));
        uuidToRemarkFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "remark", inspection.remark, inspectionItem, R.id.remark_edittext, null, false));
        uuidToConclusionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "conclusion", inspection.conclusion, inspectionItem, R.id.conclusion_edittext, null, false));

        LayoutInflater inflater = LayoutInflater.from(inspectionItem.getContext());

        fillObservationsContainer(inspection, inflater, inspectionItem);
        ViewGroup imagesContainer = (ViewGroup)inspectionItem.findViewById(R.id.images_container);
        fillImagesContainer(inspection.images, inflater, imagesContainer);

        ViewGroup attachmentsContainer = (ViewGroup)inspectionItem.findViewById(R.id.inspection_attachments_container);
        fillAttachmentsContainer(inspection.attachments, inflater, attachmentsContainer);

        View addObservationButton = inspectionItem.findViewById(R.id.add_observation_button);
        // takeUntil(detaches) ends each click subscription when its view leaves the window, so a
        // destroyed and re-created page does not keep handlers bound to old views. Adding is gated
        // on assignmentEditable; otherwise the completed-assignment dialog is shown.
        RxView.clicks(addObservationButton).takeUntil(RxView.detaches(addObservationButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                if (activity.assignmentEditable) {
                    showEditObservationDialog(inspection, inspectionItem, null);
                } else {
                    activity.showAssignmentCompletedDialog();
                }
            }
        });

        // The video focus flag and the video info list for this inspection are reset before
        // updateVideoList runs, so each instantiation starts unfocused with an empty list.
        assignmentPartUuidToVideoEditTextFocusedMap.put(inspection.uuid, false);
        uuidToVideoViewInfosMap.put(inspection.uuid, new ArrayList<VideoViewInfo>());
        updateVideoList(inspectionItem, inspection);

        View uploadVideoButton = inspectionItem.findViewById(R.id.upload_video_button);
        RxView.clicks(uploadVideoButton).takeUntil(RxView.detaches(uploadVideoButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                // Video capture runs without checking assignmentEditable.
                activity.runVideoCapture(inspection.uuid);
            }
        });

        View deleteInspectionButton = inspectionItem.findViewById(R.id.delete_inspection_button);
        RxView.clicks(deleteInspectionButton).takeUntil(RxView.detaches(deleteInspectionButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                if (activity.assignmentEditable) {
                    new AlertDialog.Builder(inspectionItem.getContext())
                            .setTitle("Vil du slette denne inspeksjonen?")
                            .setNegativeButton("Avbryt", (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                            })
                            .setPositiveButton("Slett", (dialogInterface, i) -> {
                                // Deletion only applies a mutation through the sync manager;
                                // nothing is removed from the adapter here.
                                application.getModelSyncManager().applyMutation(new DeleteAssignmentPartMutation(assignmentUuid, inspection.uuid));
                            })
                            .show();
                } else {
                    activity.showAssignmentCompletedDialog();
                }
            }
        });

        View addImageButton = inspectionItem.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                if (activity.assignmentEditable) {
                    activity.runImageCapture(inspection.uuid, null);
                } else {
                    activity.showAssignmentCompletedDialog();
                }
            }
        });

        View addAttachmentButton = inspectionItem.findViewById(R.id.add_inspection_attachment_button);
        RxView.clicks(addAttachmentButton).takeUntil(RxView.detaches(addAttachmentButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                // Attachment capture runs without checking assignmentEditable.
                activity.runAttachmentCapture(inspection.uuid);
            }
        });

        // A pending reopen is consumed by the first inspection page whose uuid matches
        // reopenAssignmentPartUuid. Both fields are cleared even when no observation matches, so
        // the dialog opens at most once per request.
        if (reopenObservationUuid != null && inspection.uuid.equals(reopenAssignmentPartUuid)) {
            Observation observation = null;
            if (inspection.observations != null) {
                for (Map.Entry<String, Observation> o : inspection.observations.entrySet()) {
                    if (o.getValue().uuid.equals(reopenObservationUuid)) {
                        observation = o.getValue();
                        break;
                    }
                }
            }
            if (observation != null) {

                // Observations of type "SI" or "SS" reopen in the start-inspection dialog; every
                // other type reopens in the observation dialog.
                if ("SI".equals(observation.type) || "SS".equals(observation.type)) {
                    showEditStartInspectionDialog(inspection, inspectionItem, observation);
                } else {
                    showEditObservationDialog(inspection, inspectionItem, observation);
                }
            }

            reopenObservationUuid = null;
            reopenAssignmentPartUuid = null;
        }

        View addGuaranteeCertificateButton = inspectionItem.findViewById(R.id.add_guarantee_certificate_button);
        // The button is hidden when no certificate exists for the assignment type, or when an
        // attachment already carries a guarantee certificate. Visibility is decided only when the
        // page is instantiated.
        addGuaranteeCertificateButton.setVisibility(
                !hasGuaranteeCertificatesForAssignmentType(assignmentType) || hasGuaranteeCertificateAttachments(inspection)
                        ? View.GONE
                        : View.VISIBLE
        );
        RxView.clicks(addGuaranteeCertificateButton).takeUntil(RxView.detaches(addGuaranteeCertificateButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                showAddGuaranteeCertificateDialog(inspection.uuid);
            }
        });

    }

    /**
     * Returns true as soon as one attachment has a non-null guarantee_certificate_id. A null
     * attachments map gives false.
     */
    private boolean hasGuaranteeCertificateAttachments(Inspection inspection) {
        if (inspection.attachments != null) {
            for (Map.Entry<String, Attachment> a : inspection.attachments.entrySet()) {
                if (a.getValue().guarantee_certificate_id != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<GuaranteeCertificate> guaranteeCertificates = new ArrayList<>();
    private void showAddGuaranteeCertificateDialog(String assignmentPartUuid) {
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_add_guarantee_certificate, null);
        final List<GuaranteeCertificate> filteredGuaranteeCertificates = getGuaranteeCertificatesForAssignmentType(assignmentType);
        String[] guaranteeCertificates = new String[this.guaranteeCertificates.size()];
        Map<String, Integer> guaranteeCertificateNameToIdMap = new HashMap<>();
        for (int i=0; i<filteredGuaranteeCertificates.size(); i++) {
            GuaranteeCertificate guaranteeCertificate = filteredGuaranteeCertificates.get(i);
            guaranteeCertificates[i] = guaranteeCertificate.name;
            // Names are map keys, so when two certificates share a name, the later id wins.
            guaranteeCertificateNameToIdMap.put(guaranteeCertificate.name, guaranteeCertificate.id);
        }
        final AutoCompleteTextView guaranteeCertificateSpinner = (AutoCompleteTextView)v.findViewById(R.id.guarantee_certificate_spinner);
        final EditText gnrEditText = (EditText)v.findViewById(R.id.gnr_edittext);
        final EditText bnrEditText = (EditText)v.findViewById(R.id.bnr_edittext);
        setupSpinner(activity, guaranteeCertificateSpinner, guaranteeCertificates, false);
        AlertDialog dialog =
            new AlertDialog.Builder(activity)
                .setTitle("Opprett garantibevis")
                .setView(v)
                .setNegativeButton("Avbryt", (dialogInterface, i) -> dialogInterface.dismiss())
                .setPositiveButton("Opprett", (dialogInterface, i) -> {
                    ModelSyncManager mgr = application.getModelSyncManager();
                    String gnr = gnrEditText.getText().toString();
                    String bnr = bnrEditText.getText().toString();
                    String guaranteeCertificateName = guaranteeCertificateSpinner.getText().toString();
                    // A name that is not in the map creates nothing, but the dialog still closes.
                    if (guaranteeCertificateNameToIdMap.containsKey(guaranteeCertificateName)) {
                        Integer guaranteeCertificateId = guaranteeCertificateNameToIdMap.get(guaranteeCertificateName);
                        Map<String, String> gnrBnrMap = new HashMap<>();
                        gnrBnrMap.put("gnr", gnr);
                        gnrBnrMap.put("bnr", bnr);
                        Map<String, Map<String, String>> updateGnrBnrMap = new HashMap<>();
                        updateGnrBnrMap.put(assignmentPartUuid, gnrBnrMap);
                        // The part's gnr and bnr are stored first, then certificate generation is
                        // requested with the same values. The update map has the shape "parts" →
                        // {partUuid → {"gnr": …, "bnr": …}}.
                        mgr.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", updateGnrBnrMap));
                        mgr.applyMutation(new GenerateGuaranteeCertificateMutation(assignmentUuid, assignmentPartUuid, guaranteeCertificateId, gnr, bnr));
                    }
                    dialogInterface.dismiss();
                })
                .create();
        // The dialog must be shown before the listeners below run, because AlertDialog.getButton
        // returns null until then. textChanges emits the current text on subscribe, so the
        // positive button gets its state at once; with empty fields it starts disabled.
        dialog.show();
        RxTextView.textChanges(guaranteeCertificateSpinner).takeUntil(RxView.detaches(guaranteeCertificateSpinner)).subscribe(text -> {
            String guaranteeCertificateName = text.toString();
            String gnr = gnrEditText.getText().toString();
            String bnr = bnrEditText.getText().toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameToIdMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameToIdMap.get(guaranteeCertificateName) : null;
            // The positive button is enabled only when the typed name matches a certificate for
            // this assignment type and both gnr and bnr are non-empty. The three listeners compute
            // the same condition, each taking its own field's text from the event, and must be
            // kept identical.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                guaranteeCertificateId != null &&
                gnr != null &&
                gnr.length() > 0 &&
                bnr != null &&
                bnr.length() > 0
            );
        });
        RxTextView.textChanges(gnrEditText).takeUntil(RxView.detaches(gnrEditText)).subscribe(text -> {
            String guaranteeCertificateName = guaranteeCertificateSpinner.getText().toString();
            String gnr = text.toString();
            String bnr = bnrEditText.getText().toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameToIdMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameToIdMap.get(guaranteeCertificateName) : null;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                guaranteeCertificateId != null &&
                gnr != null &&
                gnr.length() > 0 &&
                bnr != null &&
                bnr.length() > 0
            );
        });
        RxTextView.textChanges(bnrEditText).takeUntil(RxView.detaches(bnrEditText)).subscribe(text -> {
            String guaranteeCertificateName = guaranteeCertificateSpinner.getText().toString();
            String gnr = gnrEditText.getText().toString();
            String bnr = text.toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameToIdMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameToIdMap.get(guaranteeCertificateName) : null;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                guaranteeCertificateId != null &&
                gnr != null &&
                gnr.length() > 0 &&
                bnr != null &&
                bnr.length() > 0
            );
        });
    }

    /**
     * Keeps certificates whose assignment_type equals the enum constant name of the type. A null
     * list gives an empty result, and type must not be null. The predicate must match
     * hasGuaranteeCertificatesForAssignmentType.
     */
    private List<GuaranteeCertificate> getGuaranteeCertificatesForAssignmentType(LightweightAssignment.Type type) {
        List<GuaranteeCertificate> certs = new ArrayList<>();
        if (guaranteeCertificates != null) {
            for (GuaranteeCertificate gc : guaranteeCertificates) {
                if (type.name().equals(gc.assignment_type)) {
                    certs.add(gc);
                }
            }
        }
        return certs;
    }

    /**
     * Same predicate as getGuaranteeCertificatesForAssignmentType; it returns on the first match
     * instead of building the list.
     */
    private boolean hasGuaranteeCertificatesForAssignmentType(LightweightAssignment.Type type) {
        if (guaranteeCertificates != null) {
            for (GuaranteeCertificate gc : guaranteeCertificates) {
                if (type.name().equals(gc.assignment_type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binds one pumping page. Binders are keyed by the pumping uuid in the same maps as
     * inspections, so the remark map holds both kinds of part.
     */
    private void instantiatePumpingItem(final View pumpingItem, final Pumping pumping) {
        LayoutInflater inflater = LayoutInflater.from(pumpingItem.getContext());
        uuidToManholeRadioButtonsBinderMap.put(pumping.uuid, new ManholeRadioButtonsBinder(assignmentUuid, pumping.uuid, pumping.manhole_type, pumpingItem));
        uuidToRemarkFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "remark", pumping.remark, pumpingItem, R.id.remark_edittext, null, false));
        uuidToVolumeFieldBinderMap.put(pumping.uuid, new NumericEditTextBinder(pumping.uuid, "volume", String.valueOf(pumping.volume), pumpingItem, R.id.volume_edittext, null));
        // A null or empty unit falls back to "m3". The spinner offers "m3" and "tonn", with labels
        // and stored values identical.
        String volumeUnit = pumping.volume_unit != null && pumping.volume_unit.length() != 0 ? pumping.volume_unit : "m3";
        uuidToVolumeUnitFieldBinderMap.put(pumping.uuid, new SpinnerBinder(pumping.uuid, "volume_unit", volumeUnit, new String[] {"m3", "tonn"}, new String[] {"m3", "tonn"}, pumpingItem, R.id.volume_unit_spinner));
        uuidToGnrFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "gnr", pumping.gnr, pumpingItem, R.id.gnr_edittext, null, false));
        uuidToBnrFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "bnr", pumping.bnr, pumpingItem, R.id.bnr_edittext, null, false));
        uuidToSIDFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "SID", pumping.SID, pumpingItem, R.id.sid_edittext, null, false));
        uuidToDeviationCheckBoxBinderMap.put(pumping.uuid, new CheckBoxBinder(pumping.uuid, "deviation", pumping.deviation, pumpingItem, R.id.deviation_checkbox));

        View showLocationDialogButton = pumpingItem.findViewById(R.id.norkart_show_location_dialog_button);
        // This subscription ends when the whole pumping item detaches, not when the button itself
        // does.
        RxView.clicks(showLocationDialogButton).takeUntil(RxView.detaches(pumpingItem)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                showNorkartLocationDialog(pumping.uuid, true);
            }
        });

        ViewGroup imagesContainer = (ViewGroup)pumpingItem.findViewById(R.id.images_container);
        LayoutInflater imagesLayoutInflater = LayoutInflater.from(pumpingItem.getContext());
        fillImagesContainer(pumping.images, imagesLayoutInflater, imagesContainer);

        View addImageButton = pumpingItem.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                if (activity.assignmentEditable) {
                    activity.runImageCapture(pumping.uuid, null);
                } else {
                    activity.showAssignmentCompletedDialog();
                }
            }
        });

        View deletePumpingButton = pumpingItem.findViewById(R.id.delete_pumping_button);
        RxView.clicks(deletePumpingButton).takeUntil(RxView.detaches(deletePumpingButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                if (activity.assignmentEditable) {
                    new AlertDialog.Builder(pumpingItem.getContext())
                            .setTitle("Vil du slette denne slamtømmingen?")
                            .setNegativeButton("Avbryt", (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                            })
                            .setPositiveButton("Slett", (dialogInterface, i) -> {
                                application.getModelSyncManager().applyMutation(new DeleteAssignmentPartMutation(assignmentUuid, pumping.uuid));
                            })
                            .show();
                } else {
                    activity.showAssignmentCompletedDialog();
                }
            }
        });

        View editNameButton = pumpingItem.findViewById(R.id.edit_pumping_name_button);
        // The rename button is hidden on non-editable assignments; the click handler still checks
        // assignmentEditable.
        if (!activity.assignmentEditable) {
            editNameButton.setVisibility(View.GONE);
        }
        RxView.clicks(editNameButton).takeUntil(RxView.detaches(editNameButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                if (activity.assignmentEditable) {
                    View v = activity.getLayoutInflater().inflate(R.layout.dialog_edit_assignment_part_title, null);
                    final EditText assignmentPartTitleEditText = (EditText)v.findViewById(R.id.assignment_part_title_edittext);
                    assignmentPartTitleEditText.setText(pumping.title);
                    AlertDialog dialog = new AlertDialog.Builder(pumpingItem.getContext())
                            .setTitle("Endre navn")
                            .setView(v)
                            .setNegativeButton("Avbryt", (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                            })
                            .setPositiveButton("Endre", (dialogInterface, i) -> {
                                String title = assignmentPartTitleEditText.getText().toString();
                                Map<String, String> titleUpdateMap = new HashMap<>();
                                titleUpdateMap.put("title", title);
                                // Same "parts" → {partUuid → {field → value}} shape as the
                                // guarantee certificate update, here with only "title".
                                Map<String, Map<String, String>> partUpdateMap = new HashMap<>();
                                partUpdateMap.put(pumping.uuid, titleUpdateMap);
                                application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partUpdateMap));
                            })
                            .create();
                    // Shown before the text listener so getButton is non-null. The initial
                    // emission enables "Endre" only when the prefilled title is non-empty.
                    dialog.show();

                    RxTextView.textChanges(assignmentPartTitleEditText).takeUntil(RxView.detaches(assignmentPartTitleEditText)).subscribe(text -> {
                        String title = text.toString();
                        // An empty title keeps the rename button disabled.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(title.length() > 0);
                    });
                } else {
                    activity.showAssignmentCompletedDialog();
                }
            }
        });

        // The type checkbox rows are replaced by the checklist row only when the part has a
        // checklist_id and a matching checklist is found. Otherwise the default rows stay visible.
        if (pumping.checklist_id != null) {
            Checklist checklist = getChecklist(pumping.checklist_id);
            if (checklist != null) {
                pumpingItem.findViewById(R.id.type_checkbox_row_1).setVisibility(View.GONE);
                pumpingItem.findViewById(R.id.type_checkbox_row_2).setVisibility(View.GONE);
                pumpingItem.findViewById(R.id.checklist_type_row).setVisibility(View.VISIBLE);
                TextView checklistDescriptionTextView = (TextView)pumpingItem.findViewById(R.id.checklist_description_textview);
                checklistDescriptionTextView.setText(pumping.checklist_description);

                addChecklistFields(pumpingItem, pumping, checklist);
            }
        }

        View wasteDisposalAddButton = pumpingItem.findViewById(R.id.waste_disposal_add_button);
        // The existing waste disposal entries are listed before the add button is wired.
        fillWasteDisposalListView(pumpingItem, pumping);
        RxView.clicks(wasteDisposalAddButton).takeUntil(RxView.detaches(pumpingItem)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                showWasteDisposalEditorDialog(pumpingItem, pumping.uuid, null);
            }
        });
    }

    /**
     * EditText binder that accepts decimal input and shows decimal points as commas
     */
    private class NumericEditTextBinder extends EditTextBinder {

        public NumericEditTextBinder(String assignmentPartUuid, String fieldName, String originalFieldValue, View parentView, int editTextResId, Object tag) {
            // Looks up the EditText by resource id inside parentView and delegates to the EditText
            // constructor.
            this(assignmentPartUuid, fieldName, originalFieldValue, parentView, (EditText)parentView.findViewById(editTextResId), tag);
        }

        public NumericEditTextBinder(final String assignmentPartUuid, final String fieldName, final String originalFieldValue, final View parentView, final EditText editText, Object tag) {
            super(
                    assignmentPartUuid,
                    fieldName,
                    originalFieldValue != null ? originalFieldValue.replace('.', ',') : originalFieldValue,
                    parentView,
                    CustomDigitsKeyListener.applyInstance(editText,true, true), tag,
                    false
            );
        }

        @Override
        void updateValue(String newValue) {
            // Incoming values get the same point-to-comma conversion as the initial value, so the
            // field never shows a '.' decimal separator from a model update.
            super.updateValue(newValue != null ? newValue.replace('.', ',') : newValue);
        }
    }

}
