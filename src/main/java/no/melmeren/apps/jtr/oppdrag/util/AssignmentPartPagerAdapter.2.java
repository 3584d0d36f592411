package no.melmeren.apps.jtr.oppdrag.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager.widget.PagerAdapter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Flushing;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalPart;

// Adapts assignment parts to pages in a view pager; pages are keyed by the part's uuid.
public class AssignmentPartPagerAdapter extends PagerAdapter {
    /**
     * Per-uuid revisions of the images, observations and attachments last applied to each page.
     * Each one lets a section be skipped independently when its own revision is unchanged.
     */
    private Map<String, Integer> uuidToLastKnownPartImagesRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownObservationsRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartAttachmentsRevisionMap = new HashMap<>();
    private LightweightAssignment.Type assignmentType;

    /**
     * The list order defines page positions, titles and the page count.
     */
    private List<AssignmentPart> assignmentParts;
    private Map<String, Integer> uuidToPositionMap = new HashMap<>();
    /**
     * Holds the page view of every part the pager has instantiated. updateAssignmentPartsInner
     * refreshes only uuids present here.
     */
    private Map<String, View> uuidToViewMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartRevisionMap = new HashMap<>();

    // Refreshes the pages of parts whose revision changed since they were last bound.
    public void updateAssignmentPartsInner(List<AssignmentPart> newAssignmentParts) {
        for(AssignmentPart assignmentPart : newAssignmentParts) {
            String uuid = assignmentPart.uuid;
            // Only parts that currently have a page are touched. A part without a view gets its
            // data when instantiateItem binds it.
            if(uuidToViewMap.containsKey(uuid)) {
                // A page is refreshed only when its part revision differs from the one recorded
                // here or at instantiation. So edits that do not bump the revision never reach an
                // open page.
                if(!uuidToLastKnownPartRevisionMap.containsKey(uuid) || uuidToLastKnownPartRevisionMap.get(uuid) != assignmentPart.revision) {
                    // The revision is recorded before any refresh work. If a section below throws,
                    // the next call still treats this revision as already applied.
                    uuidToLastKnownPartRevisionMap.put(uuid, assignmentPart.revision);
                    View itemView = uuidToViewMap.get(uuid);
                    switch(assignmentPart.type) {
                        case inspection: {
                            Inspection inspection = (Inspection) assignmentPart;
                            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                            fillObservationsContainer(inspection, inflater, itemView);

                            ViewGroup imagesContainerView = (ViewGroup) itemView.findViewById(R.id.images_container);
                            // Images are refilled only when imagesRevision moves, on top of the
                            // part revision check. A part revision change with the same image
                            // revision leaves the images container as it is.
                            if(!uuidToLastKnownPartImagesRevisionMap.containsKey(inspection.uuid) || uuidToLastKnownPartImagesRevisionMap.get(inspection.uuid) != inspection.imagesRevision) {
                                uuidToLastKnownPartImagesRevisionMap.put(inspection.uuid, inspection.imagesRevision);
                                fillImagesContainer(inspection.images, inflater, imagesContainerView);
                            }

                            ViewGroup attachmentsContainerView = (ViewGroup) itemView.findViewById(R.id.inspection_attachments_container);
                            // The attachment list and the certificate button are rebuilt together,
                            // and only when attachmentsRevision changes.
                            if(!uuidToLastKnownPartAttachmentsRevisionMap.containsKey(inspection.uuid) || uuidToLastKnownPartAttachmentsRevisionMap.get(inspection.uuid) != inspection.attachmentsRevision) {
                                uuidToLastKnownPartAttachmentsRevisionMap.put(inspection.uuid, inspection.attachmentsRevision);
                                fillAttachmentsContainer(inspection.attachments, inflater, attachmentsContainerView);
                                View addGuaranteeCertificateButton = itemView.findViewById(R.id.add_guarantee_certificate_button);
                                int visibility;
                                // The button is hidden when the assignment type takes no guarantee
                                // certificates, or when one is already attached. It is shown only
                                // when a certificate is allowed and still absent.
                                if(!hasGuaranteeCertificatesForAssignmentType(assignmentType) || hasGuaranteeCertificateAttachments(inspection)) {
                                    visibility = View.GONE;
                                } else {
                                    visibility = View.VISIBLE;
                                }
                                addGuaranteeCertificateButton.setVisibility(visibility);
                            }

                            // Each of these binder maps must hold an entry for this uuid.
                            // Otherwise get returns null and updateValue throws
                            // NullPointerException.
                            uuidToFromFieldBinderMap.get(inspection.uuid).updateValue(inspection.from);
                            uuidToToFieldBinderMap.get(inspection.uuid).updateValue(inspection.to);
                            uuidToWeatherFieldBinderMap.get(inspection.uuid).updateValue(inspection.weather);
                            uuidToPurposeFieldBinderMap.get(inspection.uuid).updateValue(inspection.purpose);
                            uuidToTemperatureFieldBinderMap.get(inspection.uuid).updateValue(inspection.temperature);
                            uuidToDimensionFieldBinderMap.get(inspection.uuid).updateValue(inspection.dimension);
                            uuidToMaterialFieldBinderMap.get(inspection.uuid).updateValue(inspection.material);
                            uuidToDirectionFieldBinderMap.get(inspection.uuid).updateValue(inspection.direction);
                            uuidToTypeFieldBinderMap.get(inspection.uuid).updateValue(inspection.pipe_type);
                            uuidToPreparationFieldBinderMap.get(inspection.uuid).updateValue(inspection.preparation);
                            uuidToCameraFieldBinderMap.get(inspection.uuid).updateValue(inspection.camera);
                            uuidToRemarkFieldBinderMap.get(inspection.uuid).updateValue(inspection.remark);
                            uuidToConclusionFieldBinderMap.get(inspection.uuid).updateValue(inspection.conclusion);

                            // Refresh the images of the observation currently being edited
                            if(!uuidToLastKnownObservationsRevisionMap.containsKey(inspection.uuid) || uuidToLastKnownObservationsRevisionMap.get(inspection.uuid) != inspection.observationsRevision) {
                                uuidToLastKnownObservationsRevisionMap.put(inspection.uuid, inspection.observationsRevision);
                                // With no observations, or no observation open for editing, the
                                // edit view's images are left untouched. The observations revision
                                // is still recorded.
                                if(inspection.observations != null && editObservationUuid != null) {
                                    for(Map.Entry<String, Observation> entry : inspection.observations.entrySet()) {
                                        // The edited observation is found by key equality in a
                                        // linear scan. If editObservationUuid is not among the
                                        // keys, nothing is refilled.
                                        if(entry.getKey().equals(editObservationUuid)) {
                                            Observation editObservation = entry.getValue();
                                            Map<String, ImageAnnotated> images = editObservation.images;
                                            fillImagesContainer(images, inflater, editObservationImageContainer);
                                            // The flag is only ever set to true here, never
                                            // cleared, and only when the edited observation has at
                                            // least one image.
                                            if(images != null && images.size() > 0) editObservationImagesAdded = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            updateVideoList(itemView, inspection);
                            break;
                        }
                        // A flushing page has nothing to refresh after it is bound.
                        case flushing:
                            break;
                        case pumping: {
                            Pumping pumping = (Pumping) assignmentPart;
                            uuidToRemarkFieldBinderMap.get(pumping.uuid).updateValue(pumping.remark);
                            uuidToManholeRadioButtonsBinderMap.get(pumping.uuid).updateValue(pumping.manhole_type);
                            uuidToDeviationCheckBoxBinderMap.get(pumping.uuid).updateValue(pumping.deviation);
                            uuidToVolumeFieldBinderMap.get(pumping.uuid).updateValue(pumping.volume);
                            uuidToVolumeUnitFieldBinderMap.get(pumping.uuid).updateValue(pumping.volume_unit);
                            uuidToGnrFieldBinderMap.get(pumping.uuid).updateValue(pumping.gnr);
                            uuidToBnrFieldBinderMap.get(pumping.uuid).updateValue(pumping.bnr);
                            uuidToSIDFieldBinderMap.get(pumping.uuid).updateValue(pumping.SID);
                            ViewGroup imagesContainer = (ViewGroup) itemView.findViewById(R.id.images_container);
                            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                            // Unlike an inspection, pumping images are refilled on every part
                            // revision change, with no separate image revision check.
                            fillImagesContainer(pumping.images, inflater, imagesContainer);
                            fillWasteDisposalListView(itemView, pumping);
                            // Checklist fields are updated only when both the checklist id and its
                            // field values are present.
                            if(pumping.checklist_id != null && pumping.checklist_fields != null) {
                                updateChecklistFields(itemView, pumping, getChecklist(pumping.checklist_id));
                            }
                            break;
                        }
                        case tank_report: {
                            TankReportPart tankReportPart = (TankReportPart) assignmentPart;
                            uuidToRemarkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.remark);
                            uuidToDeviationCheckBoxBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.deviation);
                            uuidToVolumeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.volume);
                            uuidToVolumeUnitFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.volume_unit);
                            uuidToTankCodeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.tank_code);

                            uuidToTemperatureFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.temperature);
                            uuidToMeasureTimeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.measure_time);
                            uuidToEntryOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.entry_ok);
                            uuidToExitOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.exit_ok);
                            uuidToSeparatorsOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.separators_ok);
                            uuidToSensorCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.sensor_cleaned);
                            uuidToFilterCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.filter_cleaned);
                            uuidToWaterLevelAtArrivalFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.water_level_at_arrival);
                            uuidToFatLevelAtArrivalFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_level_at_arrival);
                            uuidToAlarmOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.alarm_ok);
                            uuidToTestingAccessFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.testing_access);
                            uuidToSampleAcquiredFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.sample_acquired);
                            uuidToFatOutFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_out);
                            uuidToCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.cleaned);
                            uuidToFatLayerFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_layer);

                            ViewGroup imagesContainerView = (ViewGroup) itemView.findViewById(R.id.images_container);
                            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                            fillImagesContainer(tankReportPart.images, inflater, imagesContainerView);

                            fillWasteDisposalListView(itemView, tankReportPart);

                            if(tankReportPart.checklist_id != null && tankReportPart.checklist_fields != null) {
                                updateChecklistFields(itemView, tankReportPart, getChecklist(tankReportPart.checklist_id));
                            }
                            View norkartAttachedTextView = itemView.findViewById(R.id.norkart_attached_textview);
                            // The notice shows only for a non-null, non-empty local id. Both null
                            // and "" hide it.
                            norkartAttachedTextView.setVisibility(tankReportPart.norkart_local_id != null && tankReportPart.norkart_local_id.length() > 0 ? View.VISIBLE : View.GONE);
                            break;
                        }
                        case waste_disposal: {
                            WasteDisposalPart wasteDisposalPart = (WasteDisposalPart) assignmentPart;
                            ViewGroup imagesContainerView = (ViewGroup) itemView.findViewById(R.id.images_container);
                            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                            fillImagesContainer(wasteDisposalPart.images, inflater, imagesContainerView);
                            fillWasteDisposalListView(itemView, wasteDisposalPart);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // The object is the uuid key that instantiateItem returned. The page's position is its
        // current index in assignmentParts, found by linear scan.
        for(int i = 0; i < this.assignmentParts.size(); i++) {
            if(assignmentParts.get(i).uuid.equals(object)) return i;
        }
        // A uuid no longer in the list returns POSITION_NONE, which makes the pager drop that
        // page.
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Records that the observation being edited has received images through a refresh.
     */
    private boolean editObservationImagesAdded;
    private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
    private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();

    /**
     * All binder maps are keyed by part uuid. Maps such as the remark map are shared by several
     * part types, and that works only while uuids are distinct across parts.
     */
    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToVolumeUnitFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTankCodeFieldBinderMap = new HashMap<>();
    private Map<String, ManholeRadioButtonsBinder> uuidToManholeRadioButtonsBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToVolumeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToGnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToBnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToSIDFieldBinderMap = new HashMap<>();

    private Map<String, EditTextBinder> uuidToMeasureTimeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToEntryOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToExitOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSeparatorsOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSensorCleanedFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFilterCleanedFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToWaterLevelAtArrivalFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFatLevelAtArrivalFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToAlarmOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToTestingAccessFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSampleAcquiredFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFatOutFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToCleanedFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToFatLayerFieldBinderMap = new HashMap<>();

    private Map<String, EditTextBinder> uuidToFromFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToToFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToWeatherFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToPurposeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTemperatureFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToDimensionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToMaterialFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToDirectionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTypeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToPreparationFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToCameraFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToRemarkFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToConclusionFieldBinderMap = new HashMap<>();

    /**
     * Null means no observation is being edited, so observation image refresh is skipped. It goes
     * together with editObservationImageContainer, which must be non-null whenever this is set.
     */
    private String editObservationUuid = null;
    private ViewGroup editObservationImageContainer = null;

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison: a view matches only the exact instance stored for that uuid when it
        // was instantiated.
        return uuidToViewMap.get(object) == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return assignmentParts.get(position).title;
    }

    @Override
    public int getCount() {
        return assignmentParts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A part type with no case below leaves view null, and that null is then stored in
        // uuidToViewMap.
        View view = null;
        AssignmentPart assignmentPart = assignmentParts.get(position);
        // Recording the revision at bind time means the next update pass skips a freshly bound
        // page until its part changes again.
        uuidToLastKnownPartRevisionMap.put(assignmentPart.uuid, assignmentPart.revision);
        uuidToLastKnownPartImagesRevisionMap.put(assignmentPart.uuid, assignmentPart.imagesRevision);
        // Fresh per-part binder and view maps replace any left over from an earlier binding of the
        // same uuid.
        uuidToKeyedBinderMapMap.put(assignmentPart.uuid, new HashMap<String, Binder>());
        uuidToKeyedViewMapMap.put(assignmentPart.uuid, new HashMap<String, View>());
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        switch (assignmentPart.type) {
            case inspection:
                uuidToLastKnownPartImagesRevisionMap.put(assignmentPart.uuid, ((Inspection) assignmentPart).observationsRevision);
                view = inflater.inflate(R.layout.page_inspection, container, false);
                // Each layout is inflated without attaching it and then added explicitly, as
                // PagerAdapter requires of instantiateItem.
                container.addView(view);
                Inspection inspection = (Inspection) assignmentPart;
                instantiateInspectionItem(view, inspection);
                break;
            case flushing:
                view = inflater.inflate(R.layout.page_flushing, container, false);
                container.addView(view);
                Flushing flushing = (Flushing) assignmentPart;
                instantiateFlushingItem(view, flushing);
                break;
            case pumping:
                view = inflater.inflate(R.layout.page_pumping, container, false);
                container.addView(view);
                final Pumping pumping = (Pumping) assignmentPart;
                instantiatePumpingItem(view, pumping);
                break;
            case waste_disposal:
                view = inflater.inflate(R.layout.page_waste_disposal_part, container, false);
                container.addView(view);
                WasteDisposalPart wasteDisposalPart = (WasteDisposalPart) assignmentPart;
                instantiateWasteDisposalItem(view, wasteDisposalPart);
                break;
            case tank_report:
                view = inflater.inflate(R.layout.page_tank_report_part, container, false);
                container.addView(view);
                TankReportPart tankReportPart = (TankReportPart) assignmentPart;
                instantiateTankReportItem(view, tankReportPart);
                break;
        }
        // Position and view are stored only after the type-specific setup has finished.
        uuidToPositionMap.put(assignmentPart.uuid, position);
        uuidToViewMap.put(assignmentPart.uuid, view);
        // The uuid, not the view, is the page key. getItemPosition and isViewFromObject both
        // depend on this.
        return assignmentPart.uuid;
    }
}
