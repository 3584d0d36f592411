package no.melmeren.apps.jtr.oppdrag.util;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import org.videolan.libvlc.util.VLCVideoLayout;

public class AssignmentPartPagerAdapter extends PagerAdapter {

    /**
     * Prefix for keys of checklist field binders, keeping them apart from other keys in the same
     * map.
     */
    private static final String BINDER_CHECKLIST_FIELD_PREFIX = "checklist_field_";

    /**
     * Holds the draft values of an observation being edited. Strings start empty rather than null.
     * isFirstRun starts true for a fresh form.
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

        /**
         * Private constructor: only code in this adapter creates form states. As a non-static
         * inner class, each one is bound to this adapter instance.
         */
        private EditObservationFormState() {}
    }

    /**
     * One subclass per widget kind; updateValue pushes a model value into the bound view.
     */
    private static abstract class Binder<T> {
        abstract void updateValue(T t);
    }

    /**
     * Groups what one video entry needs: its uuid, row view, name field, last known name, edit
     * button and file.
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

    private float density;
    private AssignmentActivity activity;
    private JtrApplication application;
    private String assignmentUuid;
    private LightweightAssignment.Type assignmentType;
    private List<AssignmentPart> assignmentParts;
    private Assignment assignment;
    private boolean editObservationImagesAdded;

    private Map<String, Integer> uuidToPositionMap = new HashMap<>();
    private Map<String, View> uuidToViewMap = new HashMap<>();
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
    private Map<String, EditTextBinder> uuidToTankCodeFieldBinderMap = new HashMap<>();

    private Map<String, EditTextBinder> uuidToGnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToBnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToSIDFieldBinderMap = new HashMap<>();
    private Map<String, ManholeRadioButtonsBinder> uuidToManholeRadioButtonsBinderMap = new HashMap<>();

    private Map<String, EditTextBinder> uuidToTemperatureFieldBinderMap = new HashMap<>();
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

    private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
    private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();

    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();
    private final List<String> selectableObservationTypeLabels = new ArrayList<>();
    private final Map<String, String> oldObservationTypeConversions = new HashMap<>();
    private final Map<String, ObservationType> observationTypeMap;

    private AlertDialog editObservationDialog = null;
    private Observation editObservationObject = null;
    private String editObservationUuid = null;
    private ViewGroup editObservationImageContainer = null;

    private Map<String, Integer> uuidToLastKnownPartRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartImagesRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownObservationsRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartAttachmentsRevisionMap = new HashMap<>();
    private Map<String, List<String>> autocompleteValuesMap = new HashMap<>();
    private Map<String, BehaviorSubject<List<String>>> autocompleteValuesSubjectMap = new HashMap<>();

    private String reopenAssignmentPartUuid = null;
    private String reopenObservationUuid = null;

    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();

    private List<DisposalLocation> allDisposalLocations = new ArrayList<>();
    private List<WasteType> allWasteTypes = new ArrayList<>();
    private List<Checklist> allChecklists = new ArrayList<>();
    private List<GuaranteeCertificate> guaranteeCertificates = new ArrayList<>();

    private Map<String, Boolean> assignmentPartUuidToVideoEditTextFocusedMap = new HashMap<>();

    MapView mapView = null;
    GoogleMap map = null;
    Marker mapMarker = null;
    NorkartWMSFeatureInfo.Feature selectedFeature = null;
    LatLng updatedLocation = null;
    boolean isUpdatingLocation, isNewLocationPlaced;

    Bundle savedInstanceState = null;
    boolean created = false;
    boolean started = false;
    boolean resumed = false;

    EditObservationFormState videoObservationEditorState = null;
    BehaviorSubject<EditObservationFormState> videoObservationEditorSubject = null;
    VLCVideoLayout videoObservationEditorVideoView = null;

    int videoObservationEditorPrevContainerWidth = 0;
    int videoObservationEditorPrevContainerHeight = 0;

    private long eventTime = 0L;

    public AssignmentPartPagerAdapter(
            AssignmentActivity activity,
            String assignmentUuid,
            LightweightAssignment.Type assignmentType
    ) {
        // Density is cached for dp-to-pixel conversion. At density 2.0, 8dp becomes 16px.
        density = activity.getResources().getDisplayMetrics().density;

        this.activity = activity;
        // Assumes the application object is a JtrApplication; any other type throws
        // ClassCastException here.
        this.application = (JtrApplication) activity.getApplication();
        this.assignmentUuid = assignmentUuid;
        this.assignmentType = assignmentType;
        // Starts empty, so the pager shows no parts until updateAssignmentParts supplies them.
        this.assignmentParts = new ArrayList<>();

        // The type map must be fetched before the loop below, which builds the picker labels from
        // it.
        this.observationTypeMap = application.getModelSyncManager().getObservationTypeMap(assignmentType);
        for (ObservationType observationType : observationTypeMap.values()) {
            // Codes SI and SS and deprecated types never appear in the picker. Each label is built
            // as "label (code)", so a type with label "X" and code "KO" shows as "X (KO)".
            if (!"SI".equals(observationType.code) && !"SS".equals(observationType.code) && !observationType.deprecated) {
                this.selectableObservationTypeLabels.add(observationType.label + " (" + observationType.code + ")");
            }
        }
        // String.compareTo sorts case-sensitively by UTF-16 value, so labels starting with
        // uppercase letters come before those starting with lowercase.
        Collections.sort(this.selectableObservationTypeLabels, String::compareTo);

        // Legacy observation type codes mapped to their current codes
        this.oldObservationTypeConversions.put("start", "SI");
        this.oldObservationTypeConversions.put("corrosion", "KO");
        this.oldObservationTypeConversions.put("defect", "DO");
        this.oldObservationTypeConversions.put("sediments", "SM");
        this.oldObservationTypeConversions.put("completed", "IF");
        this.oldObservationTypeConversions.put("aborted", "IA");
        this.oldObservationTypeConversions.put("DG", "TL");
        this.oldObservationTypeConversions.put("TE", "DE");
        // "SM" is both a target (of "sediments") and a key here. A single lookup of "sediments"
        // gives "SM", and reaching "UB" takes a second lookup.
        this.oldObservationTypeConversions.put("SM", "UB");

        // Each subscription goes through the activity's bindToLifecycle transformer, so it is tied
        // to the activity's lifecycle rather than to this adapter.
        application.getModelSyncManager()
                .getAutocompleteValuesObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(this::updateAutocompleteValuesMap);

        application.getModelSyncManager()
                .getWasteDisposalListsObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(wasteDisposalLists -> {
                    // A null list from the server keeps the current one. An equal list is not
                    // swapped in either, so the held reference changes only when the contents
                    // differ.
                    if (wasteDisposalLists.disposal_locations != null && !wasteDisposalLists.disposal_locations.equals(allDisposalLocations)) {
                        allDisposalLocations = wasteDisposalLists.disposal_locations;
                    }
                    if (wasteDisposalLists.waste_types != null && !wasteDisposalLists.waste_types.equals(allWasteTypes)) {
                        allWasteTypes = wasteDisposalLists.waste_types;
                    }
                });

        application.getModelSyncManager()
                .getChecklistListObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(allChecklists -> this.allChecklists = allChecklists);

        application.getModelSyncManager()
                .getGuaranteeCertificateListObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(guaranteeCertificates -> this.guaranteeCertificates = guaranteeCertificates);
    }

    public String getItemUuid(int position) {
        // Returns null for any position outside the list, e.g. -1 or size(), and always before the
        // first updateAssignmentParts call.
        return 0 <= position && position < assignmentParts.size() ? assignmentParts.get(position).uuid : null;
    }

    /**
     * Every subject already handed out gets the new values. A key missing from the new map gets an
     * empty list rather than keeping its old values.
     */
    private void updateAutocompleteValuesMap(Map<String, List<String>> autocompleteValuesMap) {
        this.autocompleteValuesMap = autocompleteValuesMap;
        for (Map.Entry<String, BehaviorSubject<List<String>>> entry : autocompleteValuesSubjectMap.entrySet()) {
            if (autocompleteValuesMap.containsKey(entry.getKey())) {
                entry.getValue().onNext(autocompleteValuesMap.get(entry.getKey()));
            } else {
                entry.getValue().onNext(new ArrayList<>());
            }
        }
    }

    /**
     * Creates one subject per key on first request, seeded with the current values or an empty
     * list. Later callers for the same key share it and get the latest list on subscribe.
     */
    private Observable<List<String>> getAutocompleteValueSubject(String key) {
        BehaviorSubject<List<String>> behaviorSubject = autocompleteValuesSubjectMap.get(key);
        if (behaviorSubject == null) {
            if (autocompleteValuesMap.containsKey(key)) {
                behaviorSubject = BehaviorSubject.createDefault(autocompleteValuesMap.get(key));
            } else {
                behaviorSubject = BehaviorSubject.createDefault(new ArrayList<>());
            }
            autocompleteValuesSubjectMap.put(key, behaviorSubject);
        }
        // hide() hands out a plain Observable, so callers cannot cast it back and push values into
        // the subject.
        return behaviorSubject.hide();
    }

    public void updateAssignment(Assignment assignment) {
        // This only stores the assignment; it does not trigger a page refresh.
        this.assignment = assignment;
    }

    public void updateAssignmentParts(List<AssignmentPart> assignmentParts) {
        // The given list is held as is, not copied. notifyDataSetChanged makes the pager ask again
        // for its count and item positions.
        this.assignmentParts = assignmentParts;
        this.notifyDataSetChanged();
    }

}
