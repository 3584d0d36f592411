/*
 * Backs a ViewPager with one page per assignment part, inflating a layout for each part type
 * (inspection, flushing, pumping, waste disposal, tank report) and binding its widgets to binder
 * objects that send each user edit as an UpdateAssignmentValuesMutation through the
 * ModelSyncManager. Pages are keyed by part uuid: instantiateItem returns the uuid, fills
 * uuid-keyed maps of views and binders, and destroyItem empties them again. When new model data
 * arrives, updateAssignmentPartsInner compares stored revisions and pushes fresh values into the
 * binders, which leave a focused field alone so typing is not overwritten. Dialogs opened from the
 * pages edit observations through a shared form state and BehaviorSubject, waste disposals,
 * guarantee certificates, tank location on a map, and observations on a video played with LibVLC;
 * the host activity must forward its lifecycle calls so a map view opened later follows the same
 * state.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxAdapterView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.squareup.picasso.Picasso;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import kotlin.Unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.Flushing;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.NorkartFacility;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentPartMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentPartWasteDisposalMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteObservationMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteVideoMutation;
import no.melmeren.apps.jtr.oppdrag.sync.GenerateGuaranteeCertificateMutation;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.view.ClockButton;
import no.melmeren.apps.jtr.oppdrag.view.ClockEditor;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * The pager's page objects are the part uuid strings, not views. getItemPosition, isViewFromObject
 * and destroyItem all receive that uuid and resolve it through uuidToViewMap and the current
 * assignmentParts list, so any code that adds a page must put its view into uuidToViewMap under
 * the same uuid that instantiateItem returns.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {

    /**
     * Key prefix shared by the per-part keyed binder and view maps. addChecklistFields stores each
     * checklist field's binder and view under this prefix plus the field key, and
     * updateChecklistFields rebuilds the same key from the part's stored field keys to find them
     * again, so both sides must build keys from this constant.
     */
    private static final String BINDER_CHECKLIST_FIELD_PREFIX = "checklist_field_";

    /**
     * Holds the draft values of an observation being edited. Strings start empty rather than null.
     * isFirstRun starts true for a fresh form.
     *
     * Mutable form state shared by all listeners. The same instance is emitted every time, so
     * subscribers read its current fields. An empty string in grade, clock, secondary or tertiary
     * means no value.
     */
    class EditObservationFormState {
        public ObservationType type = null;
        String grade = "";
        /**
         * Null until the position field holds text of the form optional minus sign, digits and an
         * optional comma or dot fraction; every save rule in this class requires it to be
         * non-null.
         */
        public Float position = null;
        public Float positionEnd = null;
        String remark = "";
        String clock = "";
        String secondary = "";
        String tertiary = "";
        /**
         * Cleared by the form's last state subscriber when it subscribes and replays the current
         * state. Until then the field listeners, which all emit their initial text on subscribe,
         * store values without regenerating the remark, so an existing observation's remark is
         * kept while the form is being filled from it.
         */
        boolean isFirstRun = true;

        private EditObservationFormState() {}
    }

    /**
     * Base of the field binders. Each subclass constructor wires the widget-to-model direction,
     * sending changes as mutations, while updateValue carries the model-to-widget direction used
     * by updateAssignmentPartsInner and updateChecklistFields.
     */
    private static abstract class Binder<T> {
        abstract void updateValue(T t);
    }

    /**
     * Groups what one video entry needs: its uuid, row view, name field, last known name, edit
     * button and file.
     *
     * One video row. lastKnownName is the last name shown or sent, used to tell user edits from
     * the text already in the field.
     */
    public static class VideoViewInfo {
        public String uuid;
        public View view;
        public EditText editText;
        public String lastKnownName;
        public View videoEditObservationButton;
        /**
         * Local copy of the video, checked for existence both when the row is created and on each
         * name refresh to show or hide the observation editor button.
         */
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
    /**
     * Replaced as a whole by updateAssignmentParts. Positions, page count, titles and uuid lookups
     * all read this list, so it always describes the pages the pager should show.
     */
    private List<AssignmentPart> assignmentParts;
    private Assignment assignment;
    /**
     * Set when images have been seen for the observation being edited. The cancel and dismiss
     * handlers use it to decide whether a new, unsaved observation needs a
     * DeleteObservationMutation, because images captured for it are filed under its uuid in the
     * model.
     */
    private boolean editObservationImagesAdded;

    /**
     * Position each page was built at, stored by instantiateItem and dropped by destroyItem.
     */
    private Map<String, Integer> uuidToPositionMap = new HashMap<>();
    /**
     * Root view of each live page by part uuid. Presence of a uuid here is how
     * updateAssignmentPartsInner and updateEditable tell that a page is currently built;
     * destroyItem removes the entry together with the binders.
     */
    private Map<String, View> uuidToViewMap = new HashMap<>();
    /**
     * The per-field binder maps below each hold an entry only for parts whose page type binds that
     * field. instantiate methods put the entries and destroyItem removes the uuid from every one
     * of them, so a refresh must only read maps the part's type fills.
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

    /**
     * For each live page, checklist binders keyed by BINDER_CHECKLIST_FIELD_PREFIX plus the field
     * key. instantiateItem puts a fresh empty map for every page before binding, so
     * addChecklistFields and updateChecklistFields can use it without creating it.
     */
    private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
    /**
     * Checklist field views under the same keys as the binder map, used to recompute each field's
     * visibility after values change.
     */
    private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();

    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();
    /**
     * Picker entries in the form "label (code)", sorted, without the start types SI and SS and
     * without deprecated types. getObservationTypeForLabel parses exactly this format back into a
     * type, so both must build the label the same way.
     */
    private final List<String> selectableObservationTypeLabels = new ArrayList<>();
    /**
     * Maps an old observation type code to its current code. currentObservationTypeCode applies it
     * once and does not chain: "sediments" becomes "SM" and stays "SM", while a stored "SM"
     * becomes "UB".
     */
    private final Map<String, String> oldObservationTypeConversions = new HashMap<>();
    /**
     * All observation types for this assignment type keyed by code, fetched once in the
     * constructor; deprecated types remain here so old observations still find their type.
     */
    private final Map<String, ObservationType> observationTypeMap;

    private AlertDialog editObservationDialog = null;
    private Observation editObservationObject = null;
    /**
     * Uuid the open observation editor saves under: the existing observation's uuid or a fresh
     * random one. Image captures are filed under it too, which is why updateAssignmentPartsInner
     * looks for an observation with this uuid to refresh the editor's image list.
     */
    private String editObservationUuid = null;
    private ViewGroup editObservationImageContainer = null;

    /**
     * Revisions last pushed into each page, one map per section: part fields, images, observations
     * and attachments. A section is refreshed only when an incoming revision differs from the
     * stored one.
     */
    private Map<String, Integer> uuidToLastKnownPartRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartImagesRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownObservationsRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartAttachmentsRevisionMap = new HashMap<>();
    /**
     * Latest autocomplete lists keyed by list name, such as "inspection_dimension"; replaced as a
     * whole by updateAutocompleteValuesMap.
     */
    private Map<String, List<String>> autocompleteValuesMap = new HashMap<>();
    /**
     * One subject per list name requested by a binder; each keeps its latest list so a field bound
     * later receives the current values at once.
     */
    private Map<String, BehaviorSubject<List<String>>> autocompleteValuesSubjectMap = new HashMap<>();

    /**
     * Set by prepareToReopenObservationDialog. When the inspection page with this uuid is next
     * built, its observation dialog is opened again and both fields are cleared.
     */
    private String reopenAssignmentPartUuid = null;
    private String reopenObservationUuid = null;

    /**
     * Video rows shown per inspection page, kept in step with inspection.videos by updateVideoList
     * so rows can be kept rather than rebuilt.
     */
    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();

    /**
     * Reference lists streamed from the ModelSyncManager; each subscription in the constructor
     * replaces the whole list, and the dialogs read whichever list is current when they open.
     */
    private List<DisposalLocation> allDisposalLocations = new ArrayList<>();
    private List<WasteType> allWasteTypes = new ArrayList<>();
    private List<Checklist> allChecklists = new ArrayList<>();
    private List<GuaranteeCertificate> guaranteeCertificates = new ArrayList<>();

    private Map<String, Boolean> assignmentPartUuidToVideoEditTextFocusedMap = new HashMap<>();

    /**
     * State of the single open location dialog, kept in adapter fields because the map callbacks
     * and marker helpers share it. mapView is null whenever no such dialog is shown, which is what
     * the lifecycle methods test before forwarding.
     */
    MapView mapView = null;
    GoogleMap map = null;
    Marker mapMarker = null;
    /**
     * Feature whose info window is on screen; set by placeFeatureMarker and cleared when that
     * window closes.
     */
    NorkartWMSFeatureInfo.Feature selectedFeature = null;
    /**
     * Point tapped while choosing a new tank location; saved as the part's tank coordinates when
     * the select button is pressed.
     */
    LatLng updatedLocation = null;
    /**
     * isUpdatingLocation makes a map tap move the tank marker instead of querying WMS features;
     * isNewLocationPlaced is only reset when a dialog opens.
     */
    boolean isUpdatingLocation, isNewLocationPlaced;

    /**
     * Activity lifecycle state mirrored by onCreate through onDestroy, so a MapView created later
     * in a dialog can be brought up to the same state and taken down only as far as it went.
     */
    Bundle savedInstanceState = null;
    boolean created = false;
    boolean started = false;
    boolean resumed = false;

    /**
     * Form state and subject of the observation form inside the video dialog; both are non-null
     * only while that form is open.
     */
    EditObservationFormState videoObservationEditorState = null;
    BehaviorSubject<EditObservationFormState> videoObservationEditorSubject = null;
    VLCVideoLayout videoObservationEditorVideoView = null;

    /**
     * Last container width and height applied by the video polling loop, so it only relayouts when
     * a size changes; reset to zero when the dialog is dismissed.
     */
    int videoObservationEditorPrevContainerWidth = 0;
    int videoObservationEditorPrevContainerHeight = 0;

    private long eventTime = 0L;

    public AssignmentPartPagerAdapter(
            AssignmentActivity activity,
            String assignmentUuid,
            LightweightAssignment.Type assignmentType
    ) {
        density = activity.getResources().getDisplayMetrics().density;

        this.activity = activity;
        this.application = (JtrApplication) activity.getApplication();
        this.assignmentUuid = assignmentUuid;
        this.assignmentType = assignmentType;
        this.assignmentParts = new ArrayList<>();

        // Types are looked up for this assignment type only, so picker entries and type lookups
        // differ between assignment types.
        this.observationTypeMap = application.getModelSyncManager().getObservationTypeMap(assignmentType);
        for (ObservationType observationType : observationTypeMap.values()) {
            // Start types SI and SS are edited through their own start dialog, so they are kept
            // out of the picker; deprecated types are hidden from new choices but stay in
            // observationTypeMap so existing observations of those types still resolve.
            if (!"SI".equals(observationType.code) && !"SS".equals(observationType.code) && !observationType.deprecated) {
                this.selectableObservationTypeLabels.add(observationType.label + " (" + observationType.code + ")");
            }
        }
        // Sorted by the whole "label (code)" string, so entries order by label first and the code
        // only separates equal labels.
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
        this.oldObservationTypeConversions.put("SM", "UB");

        // Each subscription is bound to the activity lifecycle and ends with it. Values that
        // arrive before any page exists are stored and read when pages and dialogs are built.
        application.getModelSyncManager()
                .getAutocompleteValuesObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(this::updateAutocompleteValuesMap);

        application.getModelSyncManager()
                .getWasteDisposalListsObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(wasteDisposalLists -> {
                    // A list is replaced only when present and different, so an update without
                    // disposal locations or waste types keeps the previous list.
                    if (wasteDisposalLists.disposal_locations != null && !wasteDisposalLists.disposal_locations.equals(allDisposalLocations)) {
                        allDisposalLocations = wasteDisposalLists.disposal_locations;
                    }
                    if (wasteDisposalLists.waste_types != null && !wasteDisposalLists.waste_types.equals(allWasteTypes)) {
                        allWasteTypes = wasteDisposalLists.waste_types;
                    }
                });

        // Checklists and certificate lists are replaced on every emission; getChecklist and the
        // certificate filters search whichever list is current when a page or dialog is built.
        application.getModelSyncManager()
                .getChecklistListObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(allChecklists -> this.allChecklists = allChecklists);

        application.getModelSyncManager()
                .getGuaranteeCertificateListObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(guaranteeCertificates -> this.guaranteeCertificates = guaranteeCertificates);
    }

    /**
     * Returns null for a position outside the list, e.g. -1 or the list size, instead of throwing.
     */
    public String getItemUuid(int position) {
        return 0 <= position && position < assignmentParts.size() ? assignmentParts.get(position).uuid : null;
    }

    /**
     * Replaces the cached map, then pushes into every subject created so far: the new list for
     * keys the map has and an empty list for keys it lacks, so stale suggestions disappear from
     * fields already bound.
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
     * Creates the subject on first request, seeded with the current list or an empty one, so a
     * subscribing field gets values immediately. hide() returns a plain Observable so callers
     * cannot push into the subject.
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
        return behaviorSubject.hide();
    }

    /**
     * Only stored; the location and missing-feature dialogs read its address fields when they
     * open.
     */
    public void updateAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    /**
     * After swapping the list, notifyDataSetChanged makes the pager ask getItemPosition for each
     * live page object; a uuid no longer in the list gets POSITION_NONE and its page is destroyed,
     * while field values of surviving parts are refreshed separately through
     * updateAssignmentPartsInner.
     */
    public void updateAssignmentParts(List<AssignmentPart> assignmentParts) {
        this.assignmentParts = assignmentParts;
        this.notifyDataSetChanged();
    }

    // Refreshes the pages of parts whose revision changed since they were last bound.
    public void updateAssignmentPartsInner(List<AssignmentPart> newAssignmentParts) {
        // Parts without a live page are skipped; instantiateItem reads their values fresh when the
        // page is built.
        for(AssignmentPart assignmentPart : newAssignmentParts) {
            String uuid = assignmentPart.uuid;
            if(uuidToViewMap.containsKey(uuid)) {
                // An unchanged revision skips the whole page, e.g. stored 7 and incoming 7; any
                // difference refreshes it. A part seen for the first time with a live page is
                // refreshed too.
                if(!uuidToLastKnownPartRevisionMap.containsKey(uuid) || uuidToLastKnownPartRevisionMap.get(uuid) != assignmentPart.revision) {
                    // Recorded before the refresh so the next update compares against this
                    // revision.
                    uuidToLastKnownPartRevisionMap.put(uuid, assignmentPart.revision);
                    View itemView = uuidToViewMap.get(uuid);
                    switch(assignmentPart.type) {
                        case inspection: {
                            Inspection inspection = (Inspection) assignmentPart;
                            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                            // Observation rows are rebuilt on every part revision change, not only
                            // when observationsRevision moves.
                            fillObservationsContainer(inspection, inflater, itemView);

                            ViewGroup imagesContainerView = itemView.findViewById(R.id.images_container);
                            // Images and attachments carry their own revisions, so their views are
                            // rebuilt only when those change, not on every text edit elsewhere in
                            // the part.
                            if(!uuidToLastKnownPartImagesRevisionMap.containsKey(inspection.uuid) || uuidToLastKnownPartImagesRevisionMap.get(inspection.uuid) != inspection.imagesRevision) {
                                uuidToLastKnownPartImagesRevisionMap.put(inspection.uuid, inspection.imagesRevision);
                                fillImagesContainer(inspection.images, inflater, imagesContainerView);
                            }

                            ViewGroup attachmentsContainerView = itemView.findViewById(R.id.inspection_attachments_container);
                            if(!uuidToLastKnownPartAttachmentsRevisionMap.containsKey(inspection.uuid) || uuidToLastKnownPartAttachmentsRevisionMap.get(inspection.uuid) != inspection.attachmentsRevision) {
                                uuidToLastKnownPartAttachmentsRevisionMap.put(inspection.uuid, inspection.attachmentsRevision);
                                fillAttachmentsContainer(inspection.attachments, inflater, attachmentsContainerView);
                                // The certificate button is shown only when the assignment type
                                // has certificates and none is attached yet; it is rechecked here
                                // because a new attachment can carry a certificate id.
                                View addGuaranteeCertificateButton = itemView.findViewById(R.id.add_guarantee_certificate_button);
                                int visibility;
                                if(!hasGuaranteeCertificatesForAssignmentType(assignmentType) || hasGuaranteeCertificateAttachments(inspection)) {
                                    visibility = View.GONE;
                                } else {
                                    visibility = View.VISIBLE;
                                }
                                addGuaranteeCertificateButton.setVisibility(visibility);
                            }

                            // Every field is pushed, but each binder ignores unchanged values and
                            // focused fields, so the field being typed in keeps its text and
                            // caret.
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
                                // Only the observation open in the editor is matched.
                                // editObservationImageContainer belongs to that open dialog, so
                                // newly captured images appear while it is still open.
                                if(inspection.observations != null && editObservationUuid != null) {
                                    for(Map.Entry<String, Observation> entry : inspection.observations.entrySet()) {
                                        if(entry.getKey().equals(editObservationUuid)) {
                                            Observation editObservation = entry.getValue();
                                            Map<String, ImageAnnotated> images = editObservation.images;
                                            fillImagesContainer(images, inflater, editObservationImageContainer);
                                            // Marks that images now exist for the observation
                                            // being edited, which the cancel and dismiss handlers
                                            // use to decide on deleting a new observation.
                                            if(images != null && images.size() > 0) editObservationImagesAdded = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Video rows are reconciled rather than rebuilt, so a name field keeps
                            // its focus and text.
                            updateVideoList(itemView, inspection);
                            break;
                        }
                        // Flushing pages bind no fields, so there is nothing to refresh.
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
                            ViewGroup imagesContainer = itemView.findViewById(R.id.images_container);
                            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                            // Unlike inspections, pumping images are rebuilt on every part
                            // revision change, as is the disposal list below.
                            fillImagesContainer(pumping.images, inflater, imagesContainer);
                            fillWasteDisposalListView(itemView, pumping);
                            // Checklist values are pushed only when the part has both a checklist
                            // id and a field map. If the id matches no known checklist, values
                            // still update but field visibility is left as it was.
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

                            ViewGroup imagesContainerView = itemView.findViewById(R.id.images_container);
                            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                            fillImagesContainer(tankReportPart.images, inflater, imagesContainerView);

                            fillWasteDisposalListView(itemView, tankReportPart);

                            if(tankReportPart.checklist_id != null && tankReportPart.checklist_fields != null) {
                                updateChecklistFields(itemView, tankReportPart, getChecklist(tankReportPart.checklist_id));
                            }
                            View norkartAttachedTextView = itemView.findViewById(R.id.norkart_attached_textview);
                            // The marker text shows when the part stores a non-empty local id of a
                            // map feature, which the location dialog sets when the user adopts a
                            // feature from its info window.
                            norkartAttachedTextView.setVisibility(tankReportPart.norkart_local_id != null && tankReportPart.norkart_local_id.length() > 0 ? View.VISIBLE : View.GONE);
                            break;
                        }
                        case waste_disposal: {
                            // Waste disposal pages only have images and the disposal list to
                            // refresh.
                            WasteDisposalPart wasteDisposalPart = (WasteDisposalPart) assignmentPart;
                            ViewGroup imagesContainerView = itemView.findViewById(R.id.images_container);
                            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                            fillImagesContainer(wasteDisposalPart.images, inflater, imagesContainerView);
                            fillWasteDisposalListView(itemView, wasteDisposalPart);
                        }
                    }
                }
            }
        }
    }

    /**
     * The page object is the part uuid. Its index in the current list is returned, so pages move
     * with reordered parts, or POSITION_NONE when the part is gone, which makes the pager destroy
     * the page.
     */
    @Override
    public int getItemPosition(Object object) {
        for(int i = 0; i < this.assignmentParts.size(); i++) {
            if(assignmentParts.get(i).uuid.equals(object)) return i;
        }
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Identity comparison with the view stored for the uuid; after destroyItem the uuid maps to
     * null and matches no view.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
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

    /**
     * Stores the part's current revisions first so the refresh loop treats the new page as up to
     * date, then inflates the layout for the part type, adds it to the container and binds it
     * through the type's instantiate method; the uuid-keyed maps are filled last.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        AssignmentPart assignmentPart = assignmentParts.get(position);
        uuidToLastKnownPartRevisionMap.put(assignmentPart.uuid, assignmentPart.revision);
        uuidToLastKnownPartImagesRevisionMap.put(assignmentPart.uuid, assignmentPart.imagesRevision);
        // Fresh keyed maps go in before binding because addChecklistFields writes into them and
        // reads them without creating them.
        uuidToKeyedBinderMapMap.put(assignmentPart.uuid, new HashMap<String, Binder>());
        uuidToKeyedViewMapMap.put(assignmentPart.uuid, new HashMap<String, View>());
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        switch (assignmentPart.type) {
            case inspection:
                // Only inspections track an observations revision.
                uuidToLastKnownObservationsRevisionMap.put(assignmentPart.uuid, ((Inspection) assignmentPart).observationsRevision);
                view = inflater.inflate(R.layout.page_inspection, container, false);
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
        uuidToPositionMap.put(assignmentPart.uuid, position);
        uuidToViewMap.put(assignmentPart.uuid, view);
        // The uuid, not the view, is the key the pager hands back to getItemPosition,
        // isViewFromObject and destroyItem.
        return assignmentPart.uuid;
    }

    /**
     * Creates a binder per inspection text field, fills the observation, image, attachment and
     * video lists, wires the add, delete, capture and certificate buttons, and reopens an
     * observation dialog if one was requested for this part through
     * prepareToReopenObservationDialog.
     */
    private void instantiateInspectionItem(final View inspectionItem, final Inspection inspection) {

        uuidToFromFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "from", inspection.from, inspectionItem, R.id.from_edittext, null, false));
        uuidToToFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "to", inspection.to, inspectionItem, R.id.to_edittext, null, false));
        // A String last-but-one argument names an autocomplete list fed from the server values;
        // null means a plain text field without suggestions.
        uuidToWeatherFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "weather", inspection.weather, inspectionItem, R.id.weather_edittext, "inspection_weather", false));
        // A fixed array of choices with emulateSpinner true makes the field a pick list: typing is
        // disabled and the whole list drops down on click or focus while the keyboard is hidden.
        uuidToPurposeFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "purpose", inspection.purpose, inspectionItem, R.id.purpose_edittext, new String[] {
                "Feillokalisering",
                "Planmessig kartlegging av tilstand",
                "Detaljplanlegging for renovering",
                "Kontroll av nyanlegg",
                "Tilsyn av viktige ledninger",
        }, true));
        // Temperature uses the numeric binder, so a stored "12.5" shows as "12,5".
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
        ViewGroup imagesContainer = inspectionItem.findViewById(R.id.images_container);
        fillImagesContainer(inspection.images, inflater, imagesContainer);

        ViewGroup attachmentsContainer = inspectionItem.findViewById(R.id.inspection_attachments_container);
        fillAttachmentsContainer(inspection.attachments, inflater, attachmentsContainer);

        View addObservationButton = inspectionItem.findViewById(R.id.add_observation_button);
        // Each click subscription ends when its button detaches, so a destroyed page leaves no
        // live handlers behind.
        RxView.clicks(addObservationButton).takeUntil(RxView.detaches(addObservationButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                // assignmentEditable is read at click time, so locking the assignment takes effect
                // without rebuilding the page; a locked assignment shows the completed dialog
                // instead.
                if (activity.assignmentEditable) {
                    showEditObservationDialog(inspection, inspectionItem, null);
                } else {
                    activity.showAssignmentCompletedDialog();
                }
            }
        });

        // The row list is put in place before updateVideoList, which appends new rows to it.
        assignmentPartUuidToVideoEditTextFocusedMap.put(inspection.uuid, false);
        uuidToVideoViewInfosMap.put(inspection.uuid, new ArrayList<VideoViewInfo>());
        updateVideoList(inspectionItem, inspection);

        View uploadVideoButton = inspectionItem.findViewById(R.id.upload_video_button);
        RxView.clicks(uploadVideoButton).takeUntil(RxView.detaches(uploadVideoButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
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
                                // The page is not removed here; it goes once a part list without
                                // this uuid is passed to updateAssignmentParts and getItemPosition
                                // returns POSITION_NONE.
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
                activity.runAttachmentCapture(inspection.uuid);
            }
        });

        // The observation is found by its uuid field, not its map key. Start types SI and SS
        // reopen in the start dialog, all others in the general observation dialog.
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

                if ("SI".equals(observation.type) || "SS".equals(observation.type)) {
                    showEditStartInspectionDialog(inspection, inspectionItem, observation);
                } else {
                    showEditObservationDialog(inspection, inspectionItem, observation);
                }
            }

            // Cleared whether or not the observation was found, so a reopen request applies to one
            // build of that page only.
            reopenObservationUuid = null;
            reopenAssignmentPartUuid = null;
        }

        View addGuaranteeCertificateButton = inspectionItem.findViewById(R.id.add_guarantee_certificate_button);
        // Hidden when the assignment type has no certificates or the inspection already has one
        // attached; updateAssignmentPartsInner rechecks this when attachments change.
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
     * True as soon as any attachment carries a certificate id; a null attachment map counts as
     * none.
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

    /**
     * Lists certificate names for this assignment type, asks for gnr and bnr, and on confirm sends
     * two mutations: one storing gnr and bnr on the part, then one requesting the certificate with
     * the chosen id and the same numbers.
     */
    private void showAddGuaranteeCertificateDialog(String assignmentPartUuid) {
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_add_guarantee_certificate, null);
        final List<GuaranteeCertificate> filteredGuaranteeCertificates = getGuaranteeCertificatesForAssignmentType(assignmentType);
        String[] guaranteeCertificates = new String[filteredGuaranteeCertificates.size()];
        // Names map back to ids; if two certificates share a name, the later one in the list wins.
        Map<String, Integer> guaranteeCertificateNameToIdMap = new HashMap<>();
        for (int i=0; i<filteredGuaranteeCertificates.size(); i++) {
            GuaranteeCertificate guaranteeCertificate = filteredGuaranteeCertificates.get(i);
            guaranteeCertificates[i] = guaranteeCertificate.name;
            guaranteeCertificateNameToIdMap.put(guaranteeCertificate.name, guaranteeCertificate.id);
        }
        final AutoCompleteTextView guaranteeCertificateSpinner = v.findViewById(R.id.guarantee_certificate_spinner);
        final EditText gnrEditText = v.findViewById(R.id.gnr_edittext);
        final EditText bnrEditText = v.findViewById(R.id.bnr_edittext);
        // With exactly one certificate setupSpinner fills it in and disables the field; with more
        // it becomes a touch-to-open list without typing.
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
                    // Text that is not exactly a known name sends nothing, though the dialog still
                    // closes.
                    if (guaranteeCertificateNameToIdMap.containsKey(guaranteeCertificateName)) {
                        Integer guaranteeCertificateId = guaranteeCertificateNameToIdMap.get(guaranteeCertificateName);
                        Map<String, String> gnrBnrMap = new HashMap<>();
                        gnrBnrMap.put("gnr", gnr);
                        gnrBnrMap.put("bnr", bnr);
                        Map<String, Map<String, String>> updateGnrBnrMap = new HashMap<>();
                        updateGnrBnrMap.put(assignmentPartUuid, gnrBnrMap);
                        mgr.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", updateGnrBnrMap));
                        mgr.applyMutation(new GenerateGuaranteeCertificateMutation(assignmentUuid, assignmentPartUuid, guaranteeCertificateId, gnr, bnr));
                    }
                    dialogInterface.dismiss();
                })
                .create();
        // Shown before the listeners subscribe, because getButton returns the positive button only
        // once the dialog is shown. Each listener's first emission then sets the button's starting
        // state.
        dialog.show();
        // All three listeners apply the same rule since any field can change: a known certificate
        // name plus non-empty gnr and bnr. E.g. a valid name with gnr "12" and an empty bnr keeps
        // the button disabled.
        RxTextView.textChanges(guaranteeCertificateSpinner).takeUntil(RxView.detaches(guaranteeCertificateSpinner)).subscribe(text -> {
            String guaranteeCertificateName = text.toString();
            String gnr = gnrEditText.getText().toString();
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
     * Keeps certificates whose assignment_type equals the enum constant's name; a null certificate
     * list yields an empty list.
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
     * Same test as getGuaranteeCertificatesForAssignmentType, stopping at the first match.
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
     * Binds the pumping fields, location, images, delete and rename buttons, swaps the fixed type
     * rows for checklist fields when the part has a known checklist, and lists the part's
     * disposals.
     */
    private void instantiatePumpingItem(final View pumpingItem, final Pumping pumping) {
        LayoutInflater inflater = LayoutInflater.from(pumpingItem.getContext());
        // The manhole binder is given the assignment uuid explicitly; the other binders read it
        // from the adapter field when they send.
        uuidToManholeRadioButtonsBinderMap.put(pumping.uuid, new ManholeRadioButtonsBinder(assignmentUuid, pumping.uuid, pumping.manhole_type, pumpingItem));
        uuidToRemarkFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "remark", pumping.remark, pumpingItem, R.id.remark_edittext, null, false));
        // Volume goes through String.valueOf before the numeric binder swaps its dot for a comma.
        uuidToVolumeFieldBinderMap.put(pumping.uuid, new NumericEditTextBinder(pumping.uuid, "volume", String.valueOf(pumping.volume), pumpingItem, R.id.volume_edittext, null));
        // A missing or empty unit is shown as "m3", the first choice. Nothing is sent for that
        // default, because the spinner's first selection event matches the binder's current
        // position; only a user change writes a unit.
        String volumeUnit = pumping.volume_unit != null && pumping.volume_unit.length() != 0 ? pumping.volume_unit : "m3";
        // Shown options and stored values are the same strings here, so the chosen label itself is
        // saved.
        uuidToVolumeUnitFieldBinderMap.put(pumping.uuid, new SpinnerBinder(pumping.uuid, "volume_unit", volumeUnit, new String[] {"m3", "tonn"}, new String[] {"m3", "tonn"}, pumpingItem, R.id.volume_unit_spinner));
        uuidToGnrFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "gnr", pumping.gnr, pumpingItem, R.id.gnr_edittext, null, false));
        uuidToBnrFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "bnr", pumping.bnr, pumpingItem, R.id.bnr_edittext, null, false));
        uuidToSIDFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "SID", pumping.SID, pumpingItem, R.id.sid_edittext, null, false));
        uuidToDeviationCheckBoxBinderMap.put(pumping.uuid, new CheckBoxBinder(pumping.uuid, "deviation", pumping.deviation, pumpingItem, R.id.deviation_checkbox));

        View showLocationDialogButton = pumpingItem.findViewById(R.id.norkart_show_location_dialog_button);
        // This subscription ends when the whole page detaches rather than the button.
        RxView.clicks(showLocationDialogButton).takeUntil(RxView.detaches(pumpingItem)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                showNorkartLocationDialog(pumping.uuid, true);
            }
        });

        ViewGroup imagesContainer = pumpingItem.findViewById(R.id.images_container);
        fillImagesContainer(pumping.images, inflater, imagesContainer);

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
        // Hidden when the assignment is locked at build time; the click handler checks the flag
        // again in case it is locked later.
        if (!activity.assignmentEditable) {
            editNameButton.setVisibility(View.GONE);
        }
        RxView.clicks(editNameButton).takeUntil(RxView.detaches(editNameButton)).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                if (activity.assignmentEditable) {
                    View v = activity.getLayoutInflater().inflate(R.layout.dialog_edit_assignment_part_title, null);
                    final EditText assignmentPartTitleEditText = v.findViewById(R.id.assignment_part_title_edittext);
                    assignmentPartTitleEditText.setText(pumping.title);
                    // Created and shown before the title listener below, which needs the shown
                    // dialog's positive button; its first emission disables that button when the
                    // title is empty.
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
                                Map<String, Map<String, String>> partUpdateMap = new HashMap<>();
                                partUpdateMap.put(pumping.uuid, titleUpdateMap);
                                application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partUpdateMap));
                            })
                            .create();
                    dialog.show();

                    RxTextView.textChanges(assignmentPartTitleEditText).takeUntil(RxView.detaches(assignmentPartTitleEditText)).subscribe(text -> {
                        String title = text.toString();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(title.length() > 0);
                    });
                } else {
                    activity.showAssignmentCompletedDialog();
                }
            }
        });

        // With a known checklist, the fixed type checkbox rows are hidden and the checklist row
        // and fields shown instead; an id that matches no loaded checklist leaves the default
        // layout.
        if (pumping.checklist_id != null) {
            Checklist checklist = getChecklist(pumping.checklist_id);
            if (checklist != null) {
                pumpingItem.findViewById(R.id.type_checkbox_row_1).setVisibility(View.GONE);
                pumpingItem.findViewById(R.id.type_checkbox_row_2).setVisibility(View.GONE);
                pumpingItem.findViewById(R.id.checklist_type_row).setVisibility(View.VISIBLE);
                TextView checklistDescriptionTextView = pumpingItem.findViewById(R.id.checklist_description_textview);
                checklistDescriptionTextView.setText(pumping.checklist_description);

                addChecklistFields(pumpingItem, pumping, checklist);
            }
        }

        View wasteDisposalAddButton = pumpingItem.findViewById(R.id.waste_disposal_add_button);
        // Filled before the add button is wired; disposals saved from the editor appear when the
        // refresh path rebuilds this list.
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

        public NumericEditTextBinder(String assignmentPartUuid, String fieldName, String originalFieldValue, View parentView, int editTextResId, Object valuesProviderOrArrayOfValues) {
            this(assignmentPartUuid, fieldName, originalFieldValue, parentView, (EditText)parentView.findViewById(editTextResId), valuesProviderOrArrayOfValues);
        }

        /**
         * The stored value's dot becomes a comma for display, e.g. "3.75" shows "3,75".
         * applyInstance gives the field its key listener and returns the same EditText for the
         * base binder, and since currentValue also holds the comma form, the field's first text
         * emission matches it and sends nothing.
         */
        public NumericEditTextBinder(final String assignmentPartUuid, final String fieldName, final String originalFieldValue, final View parentView, final EditText editText, Object valuesProviderOrArrayOfValues) {
            super(
                    assignmentPartUuid,
                    fieldName,
                    originalFieldValue != null ? originalFieldValue.replace('.', ',') : originalFieldValue,
                    parentView,
                    CustomDigitsKeyListener.applyInstance(editText,true, true), valuesProviderOrArrayOfValues,
                    false
            );
        }

        /**
         * Incoming values get the same dot-to-comma change, so they compare equal to what the
         * field already shows and do not reset it needlessly.
         */
        @Override
        void updateValue(String newValue) {
            super.updateValue(newValue != null ? newValue.replace('.', ',') : newValue);
        }
    }

    /**
     * Builds one view and binder per checklist field and lays them out three to a row. A field
     * missing from the part is first created from the checklist definition, so the value lookup
     * below always finds an entry.
     */
    private void addChecklistFields(View container, WasteDisposalsContainingAssignmentPart part, Checklist checklist) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        LinearLayout fieldsContainer = container.findViewById(R.id.checklist_fields_row_container);

        LinearLayout currentPartRow = null;

        for (int i = 0; i < checklist.fields.length; i++) {
            ChecklistField field = checklist.fields[i];
            ViewGroup fieldView = null;

            // This only adds the entry to the part object in memory; no mutation is sent for it.
            if (!part.checklist_fields.containsKey(field.key)) {
                part.checklist_fields.put(field.key, new WasteDisposalsContainingAssignmentPart.Field(field));
            }

            // A source name of "checklist_fields." plus the key tells the binders to nest the
            // saved value under checklist_fields and the key; they cut the 17-character prefix
            // back off when sending.
            String sourceField = "checklist_fields." + field.key;
            String oldValue = part.checklist_fields.get(field.key).value;
            // A null stored value becomes empty text.
            String newValue = (oldValue != null) ? oldValue : "";

            String[] fieldValues = field.values;
            String targetKey = BINDER_CHECKLIST_FIELD_PREFIX + field.key;

            switch (field.type) {
                // Text and number fields share one layout; number fields also get decimal input
                // and the custom digit key listener.
                case "text":
                case "number":
                    fieldView = (ViewGroup) inflater.inflate(R.layout.item_checklist_text, fieldsContainer, false);
                    EditText fieldTextView = fieldView.findViewById(R.id.checklist_item_text);
                    TextView fieldLabelTextView = fieldView.findViewById(R.id.checklist_item_label);
                    if ("number".equals(field.type)) {
                        fieldTextView.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        fieldTextView.setKeyListener(CustomDigitsKeyListener.getInstance(false, true));
                    }
                    setupLabelView(fieldLabelTextView, field.label, field.required);
                    uuidToKeyedBinderMapMap.get(part.uuid).put(targetKey, new EditTextBinder(part.uuid, sourceField, newValue, container, fieldTextView, null, false));
                    break;
                case "autocomplete":
                    fieldView = (ViewGroup) inflater.inflate(R.layout.item_checklist_autocomplete, fieldsContainer, false);
                    EditText fieldEditText = fieldView.findViewById(R.id.checklist_item_autocomplete);
                    TextView fieldLabelAutocompleteTextView = fieldView.findViewById(R.id.checklist_item_label);
                    setupLabelView(fieldLabelAutocompleteTextView, field.label, field.required);
                    // Autocomplete fields pass the field's own value array, so their suggestions
                    // are fixed rather than fed from a named autocomplete list.
                    uuidToKeyedBinderMapMap.get(part.uuid).put(targetKey, new EditTextBinder(part.uuid, sourceField, newValue, container, fieldEditText, field.values, false));
                    break;
                case "select":
                    fieldView = (ViewGroup) inflater.inflate(R.layout.item_checklist_spinner, fieldsContainer, false);
                    TextView fieldLabelSpinnerTextView = fieldView.findViewById(R.id.checklist_item_label);
                    setupLabelView(fieldLabelSpinnerTextView, field.label, field.required);
                    Spinner fieldSpinner = fieldView.findViewById(R.id.checklist_item_spinner);
                    String[] spinnerChoices = field.values;
                    // Optional fields always, and required fields still unanswered, get an empty
                    // first choice unless one exists. E.g. a required field with choices "A" and
                    // "B" and no value shows "", "A", "B" so nothing is preselected, while the
                    // same field answered "A" shows only "A" and "B".
                    if (!field.required || newValue.length() == 0) {
                        boolean hasEmptyValue = false;
                        for (String val : spinnerChoices) {
                            if (val.length() == 0) {
                                hasEmptyValue = true;
                                break;
                            }
                        }
                        if (!hasEmptyValue) {
                            List<String> choices = new ArrayList<>(Arrays.asList(spinnerChoices));
                            choices.add(0, "");
                            spinnerChoices = choices.toArray(new String[0]);
                        }
                    }
                    // Choices double as stored values, so the selected text is what gets saved.
                    uuidToKeyedBinderMapMap.get(part.uuid).put(targetKey, new SpinnerBinder(part.uuid, sourceField, newValue, spinnerChoices, spinnerChoices, container, fieldSpinner));
                    break;
                case "multiselect":
                    fieldView = (ViewGroup) inflater.inflate(R.layout.item_checklist_multispinner, fieldsContainer, false);
                    TextView fieldLabelMultiSpinnerTextView = fieldView.findViewById(R.id.checklist_item_label);
                    setupLabelView(fieldLabelMultiSpinnerTextView, field.label, field.required);
                    MultiSpinner fieldMultiSpinner = fieldView.findViewById(R.id.checklist_item_spinner);
                    // Multiselect fields get the raw value list, without an added empty entry.
                    uuidToKeyedBinderMapMap.get(part.uuid).put(targetKey, new MultiSpinnerBinder(part.uuid, sourceField, newValue, fieldValues, container, fieldMultiSpinner));
                    break;
            }

            // A field of unknown type builds no view and is skipped, so it takes no slot in a row.
            if (fieldView == null) {
                continue;
            }

            uuidToKeyedViewMapMap.get(part.uuid).put(targetKey, fieldView);
            // The field view is stored under the same key as its binder so updateChecklistFields
            // can change its visibility; the ChecklistField is kept as its tag.
            fieldView.setTag(field);

            // Our table of fields is three columns wide, so create additional rows when necessary
            int columnCount = 3;

            // A row is started only when a field needs one, so no empty row is left after a full
            // last row.
            if (currentPartRow == null) {
                currentPartRow = new LinearLayout(container.getContext());
                currentPartRow.setOrientation(LinearLayout.HORIZONTAL);
                fieldsContainer.addView(currentPartRow);
            }

            // Visibility comes from the part's variable resolver. A hidden field still counts as
            // one of the three children of its row.
            fieldView.setVisibility(field.isVisible(part.getVariableResolver()) ? View.VISIBLE : View.GONE);

            currentPartRow.addView(fieldView);

            // The third child closes the row; e.g. seven fields give rows of 3, 3 and 1.
            if (currentPartRow.getChildCount() == columnCount) {
                currentPartRow = null;
            }
        }

        // A partial last row is padded with weight-1 empty views up to three children, e.g. a row
        // of 1 gets two spacers, so it has as many children as the full rows.
        if (currentPartRow != null) {
            while (currentPartRow.getChildCount() < 3) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1F;
                currentPartRow.addView(new View(container.getContext()), layoutParams);
            }
        }
    }

    /**
     * Required fields get an asterisk drawable before the label with 6 dp of padding, e.g. 18 px
     * at density 3; optional labels get no drawable set.
     */
    private void setupLabelView(TextView labelTextView, String labelText, boolean isRequired) {
        labelTextView.setText(labelText);
        if (isRequired) {
            labelTextView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.icon_asterisk_small, null), null, null, null);
            labelTextView.setCompoundDrawablePadding((int) (this.activity.getResources().getDisplayMetrics().density * 6));
        }
    }

    /**
     * Walks the part's stored fields, pushes each value into its binder and recomputes visibility
     * from the checklist definition with the part's variable resolver, so fields shown depending
     * on other values follow the latest data.
     */
    private void updateChecklistFields(View container, WasteDisposalsContainingAssignmentPart part, Checklist checklist) {
        for (Map.Entry<String, WasteDisposalsContainingAssignmentPart.Field> entry: part.checklist_fields.entrySet()) {
            String key = entry.getKey();
            WasteDisposalsContainingAssignmentPart.Field field = entry.getValue();

            Binder binder = uuidToKeyedBinderMapMap.get(part.uuid).get(BINDER_CHECKLIST_FIELD_PREFIX + key);
            // Stored fields without a binder, e.g. those whose type built no view, are skipped.
            if (binder != null) {
                binder.updateValue(field.value);
            }
            View fieldView = uuidToKeyedViewMapMap.get(part.uuid).get(BINDER_CHECKLIST_FIELD_PREFIX + key);
            if (fieldView == null || checklist == null) {
                continue;
            }
            for (ChecklistField f : checklist.fields) {
                if (f.key.equals(key)) {
                    fieldView.setVisibility(f.isVisible(part.getVariableResolver()) ? View.VISIBLE : View.GONE);
                    break;
                }
            }
        }
        
    }

    /**
     * Linear search by id in the latest checklist list; null when nothing matches.
     */
    private Checklist getChecklist(int id) {
        for (Checklist checklist: allChecklists) {
            if (checklist.id == id) {
                return checklist;
            }
        }
        return null;
    }

    /**
     * Binds the fixed tank report fields, shows tank type and the feature marker text, wires
     * images, disposals and location, and with a known checklist hides the old checklist block and
     * adds the checklist fields.
     */
    private void instantiateTankReportItem(View container, TankReportPart part) {
        uuidToRemarkFieldBinderMap.put(part.uuid, new EditTextBinder(part.uuid, "remark", part.remark, container, R.id.remark_edittext, null, false));
        uuidToDeviationCheckBoxBinderMap.put(part.uuid, new CheckBoxBinder(part.uuid, "deviation", part.deviation, container, R.id.deviation_checkbox));
        uuidToVolumeFieldBinderMap.put(part.uuid, new NumericEditTextBinder(part.uuid, "volume", String.valueOf(part.volume), container, R.id.volume_edittext, null));
        String volumeUnit = (part.volume_unit != null && part.volume_unit.length() != 0) ? part.volume_unit : "m3";
        uuidToVolumeUnitFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "volume_unit", volumeUnit, new String[]{
                "m3",
                "tonn"
        }, new String[]{
                "m3",
                "tonn"
        }, container, R.id.volume_unit_spinner));
        uuidToTankCodeFieldBinderMap.put(part.uuid, new EditTextBinder(part.uuid, "tank_code", part.tank_code, container, R.id.tank_code_edittext, null, false));
        uuidToTemperatureFieldBinderMap.put(part.uuid, new NumericEditTextBinder(part.uuid, "temperature", part.temperature, container, R.id.temperature_edittext, null));
        uuidToMeasureTimeFieldBinderMap.put(part.uuid, new EditTextBinder(part.uuid, "measure_time", part.measure_time, container, R.id.measure_time_edittext, null, false));
        // Each choice list starts with an empty entry. A null or unknown stored value also selects
        // that first entry, since getValuePosition falls back to position 0, and nothing is sent
        // until the user picks another entry.
        uuidToEntryOkFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "entry_ok", part.entry_ok, new String[]{
                "",
                "OK",
                "Ikke OK",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "OK",
                "Ikke OK",
                "Kontroll ikke mulig"
        }, container, R.id.entry_ok_spinner));
        uuidToExitOkFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "exit_ok", part.exit_ok, new String[]{
                "",
                "OK",
                "Ikke OK",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "OK",
                "Ikke OK",
                "Kontroll ikke mulig"
        }, container, R.id.exit_ok_spinner));
        uuidToSeparatorsOkFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "separators_ok", part.separators_ok, new String[]{
                "",
                "OK",
                "Ikke OK",
                "NA",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "OK",
                "Ikke OK",
                "NA",
                "Kontroll ikke mulig"
        }, container, R.id.separators_ok_spinner));
        uuidToSensorCleanedFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "sensor_cleaned", part.sensor_cleaned, new String[]{
                "",
                "OK",
                "NA",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "OK",
                "NA",
                "Kontroll ikke mulig"
        }, container, R.id.sensor_cleaned_spinner));
        uuidToFilterCleanedFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "filter_cleaned", part.filter_cleaned, new String[]{
                "",
                "Ja",
                "Nei",
                "NA",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "Ja",
                "Nei",
                "NA",
                "Kontroll ikke mulig"
        }, container, R.id.filter_cleaned_spinner));
        uuidToWaterLevelAtArrivalFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "water_level_at_arrival", part.water_level_at_arrival, new String[]{
                "",
                "OK",
                "Ikke OK",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "OK",
                "Ikke OK",
                "Kontroll ikke mulig"
        }, container, R.id.water_level_at_arrival_spinner));
        uuidToFatLevelAtArrivalFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "fat_level_at_arrival", part.fat_level_at_arrival, new String[]{
                "",
                "NA",
                "> 15%",
                "< 15%",
                "> 25%",
                "< 25%",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "NA",
                "> 15%",
                "< 15%",
                "> 25%",
                "< 25%",
                "Kontroll ikke mulig"
        }, container, R.id.fat_level_at_arrival_spinner));
        uuidToAlarmOkFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "alarm_ok", part.alarm_ok, new String[]{
                "",
                "OK",
                "Ikke OK",
                "NA",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "OK",
                "Ikke OK",
                "NA",
                "Kontroll ikke mulig"
        }, container, R.id.alarm_ok_spinner));
        uuidToTestingAccessFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "testing_access", part.testing_access, new String[]{
                "",
                "Ja",
                "Nei"
        }, new String[]{
                "",
                "Ja",
                "Nei"
        }, container, R.id.testing_access_spinner));
        uuidToSampleAcquiredFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "sample_acquired", part.sample_acquired, new String[]{
                "",
                "Ja",
                "Nei"
        }, new String[]{
                "",
                "Ja",
                "Nei"
        }, container, R.id.sample_acquired_spinner));
        uuidToFatOutFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "fat_out", part.fat_out, new String[]{
                "",
                "Ja",
                "Nei",
                "Kontroll ikke mulig"
        }, new String[]{
                "",
                "Ja",
                "Nei",
                "Kontroll ikke mulig"
        }, container, R.id.fat_out_spinner));
        uuidToCleanedFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "cleaned", part.cleaned, new String[]{
                "",
                "Ja",
                "Nei"
        }, new String[]{
                "",
                "Ja",
                "Nei"
        }, container, R.id.cleaned_spinner));
        uuidToFatLayerFieldBinderMap.put(part.uuid, new NumericEditTextBinder(part.uuid, "fat_layer", part.fat_layer, container, R.id.fat_layer_edittext, null));

        TextView tankTypeTextView = container.findViewById(R.id.tank_type_textview);

        // Known tank type codes map to their display text; null and unknown codes each get their
        // own fallback text.
        if (part.tank_type == null) {
            tankTypeTextView.setText("Type: Ikke valgt");
        } else {
            switch (part.tank_type) {
                case "oil_separator":
                    tankTypeTextView.setText("Type: Oljeutskiller");
                    break;
                case "fat_separator":
                    tankTypeTextView.setText("Type: Fettutskiller");
                    break;
                case "other":
                    tankTypeTextView.setText("Type: Annen");
                    break;
                default:
                    tankTypeTextView.setText("Type: Ukjent");
                    break;
            }
        }

        View norkartAttachedTextView = container.findViewById(R.id.norkart_attached_textview);
        norkartAttachedTextView.setVisibility(part.norkart_local_id != null && part.norkart_local_id.length() > 0 ? View.VISIBLE : View.GONE);

        View addWasteDisposalButton = container.findViewById(R.id.waste_disposal_add_button);
        ViewGroup imagesContainer = container.findViewById(R.id.images_container);

        fillImagesContainer(part.images, LayoutInflater.from(container.getContext()), imagesContainer);
        fillWasteDisposalListView(container, part);

        View addImageButton = container.findViewById(R.id.add_image_button);

        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe((v) -> {
            if (this.activity.assignmentEditable) {
                this.activity.runImageCapture(part.uuid, null);
            } else {
                this.activity.showAssignmentCompletedDialog();
            }
        });

        ViewGroup wasteDisposalsContainer = container.findViewById(R.id.new_waste_disposal_container);

        // The disposal and location subscriptions end with the whole page, the image button
        // subscription with the button itself.
        RxView.clicks(addWasteDisposalButton).takeUntil(RxView.detaches(container)).subscribe((v) -> showWasteDisposalEditorDialog(container, part.uuid, null));
        RxView.clicks(container.findViewById(R.id.norkart_show_location_dialog_button)).takeUntil(RxView.detaches(container)).subscribe((v) -> showNorkartLocationDialog(part.uuid, true));

        if (part.checklist_id != null) {
            Checklist checklist = getChecklist(part.checklist_id);

            if (checklist != null) {
                container.findViewById(R.id.old_checklist_container).setVisibility(View.GONE);

                // An oil separator checklist also hides the fat separator and amount blocks.
                if ("oil_separator".equals(checklist.slug)) {
                    container.findViewById(R.id.fat_separator_items).setVisibility(View.GONE);
                    container.findViewById(R.id.amount_items).setVisibility(View.GONE);
                }

                addChecklistFields(container, part, checklist);
            }
        }
    }

    /**
     * Waste disposal pages only show images and disposals, with buttons to capture an image and
     * add a disposal.
     */
    private void instantiateWasteDisposalItem(View container, WasteDisposalPart part) {
        View addWasteDisposalButton = container.findViewById(R.id.waste_disposal_add_button);
        ViewGroup imagesContainer = container.findViewById(R.id.images_container);

        fillImagesContainer(part.images, LayoutInflater.from(container.getContext()), imagesContainer);
        fillWasteDisposalListView(container, part);

        View addImageButton = container.findViewById(R.id.add_image_button);

        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe((v) -> {
            if (this.activity.assignmentEditable) {
                this.activity.runImageCapture(part.uuid, null);
            } else {
                this.activity.showAssignmentCompletedDialog();
            }
        });

        RxView.clicks(addWasteDisposalButton).takeUntil(RxView.detaches(container)).subscribe((v) -> showWasteDisposalEditorDialog(container, part.uuid, null));
    }

    /**
     * All waste type names, or, when a disposal location is given, only those accepted there; the
     * disposal editor uses this to narrow one list by the other field's choice.
     */
    private List<String> getFilteredWasteTypeNames(DisposalLocation selectedDisposalLocation) {
        List<String> wasteTypeNames = new ArrayList<>();

        for (WasteType wt : allWasteTypes) {
            if (selectedDisposalLocation != null && !wt.disposalLocationIds.contains(selectedDisposalLocation.id)) {
                continue;
            }

            wasteTypeNames.add(wt.name);
        }

        return wasteTypeNames;
    }

    /**
     * All disposal location names, or with a waste type given only the locations that accept it.
     */
    private List<String> getFilteredDisposalLocationNames(WasteType selectedWasteType) {
        List<String> disposalLocationNames = new ArrayList<>();

        for (DisposalLocation dl : allDisposalLocations) {
            if (selectedWasteType != null && !dl.wasteTypeIds.contains(selectedWasteType.id)) {
                continue;
            }

            disposalLocationNames.add(dl.name);
        }

        return disposalLocationNames;
    }

    /**
     * Exact, case-sensitive name match; null or empty input returns null without searching.
     */
    private WasteType getWasteTypeByName(String name) {
        if (name != null && name.length() > 0) {
            for (WasteType wt : this.allWasteTypes) {
                if (wt.name.equals(name)) {
                    return wt;
                }
            }
        }
        return null;
    }

    private DisposalLocation getDisposalLocationByName(String name) {
        if (name != null && name.length() > 0) {
            for (DisposalLocation dl : this.allDisposalLocations) {
                if (dl.name.equals(name)) {
                    return dl;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the disposal rows from scratch on each call; a layout without the list view is
     * skipped. Each row reads type, place, amount in tonnes and an optional comment in brackets,
     * with fallback texts for a missing type, place or amount.
     */
    private void fillWasteDisposalListView(View cardView, WasteDisposalsContainingAssignmentPart part) {
        ViewGroup wasteDisposalList = cardView.findViewById(R.id.waste_disposal_list);
        if (wasteDisposalList != null) {
            LayoutInflater inflater = LayoutInflater.from(cardView.getContext());
            Map<String, WasteDisposal> wasteDisposals = part.waste_disposals;

            wasteDisposalList.removeAllViews();

            if (wasteDisposals != null) {
                for (Map.Entry<String, WasteDisposal> entry : wasteDisposals.entrySet()) {
                    WasteDisposal wasteDisposal = entry.getValue();
                    ViewGroup wasteDisposalItem = (ViewGroup)inflater.inflate(R.layout.item_waste_disposal, wasteDisposalList, false);
                    // The disposal uuid is stored as the row's tag.
                    wasteDisposalItem.setTag(wasteDisposal.uuid);
                    TextView text = wasteDisposalItem.findViewById(R.id.text);
                    String wasteType;
                    if (wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0) {
                        wasteType = wasteDisposal.waste_type_name;
                    } else {
                        wasteType = "Ukjent type";
                    }
                    String disposalLocation;
                    if (wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0) {
                        disposalLocation = wasteDisposal.disposal_location_name;
                    } else {
                        disposalLocation = "Ukjent sted";
                    }
                    String amount;
                    if (wasteDisposal.amount != null && wasteDisposal.amount.length() > 0) {
                        amount = wasteDisposal.amount + " tonn";
                    } else {
                        amount = "ukjent mengde";
                    }
                    text.setText(
                        wasteType + " levert på " + disposalLocation + " - " + amount +
                        (wasteDisposal.comment != null && wasteDisposal.comment.length() > 0 ? " (" + wasteDisposal.comment + ")" : "")
                    );
                    wasteDisposalList.addView(wasteDisposalItem);
                    // Edit reopens the editor with this disposal, so saving writes under its
                    // existing uuid.
                    RxView.clicks(wasteDisposalItem.findViewById(R.id.edit_button))
                        .takeUntil(RxView.detaches(wasteDisposalItem))
                        .subscribe(unit -> showWasteDisposalEditorDialog(cardView, part.uuid, wasteDisposal));
                    RxView.clicks(wasteDisposalItem.findViewById(R.id.delete_button))
                        .takeUntil(RxView.detaches(wasteDisposalItem))
                        .subscribe(unit -> {
                            // The confirm title names type and place only when they are known;
                            // with both missing it is a plain question.
                            String wasteTypeText = (wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0 ?
                                " av " + wasteDisposal.waste_type_name : "");
                            String disposalLocationText = (wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0 ?
                                " på " + wasteDisposal.disposal_location_name : "");
                            new AlertDialog.Builder(cardView.getContext())
                                .setTitle("Vil du slette deponeringen" + wasteTypeText + disposalLocationText + "?")
                                .setPositiveButton("Slett", (dialogInterface, id) -> {
                                    dialogInterface.dismiss();
                                    application.getModelSyncManager().applyMutation(new DeleteAssignmentPartWasteDisposalMutation(assignmentUuid, part.uuid, wasteDisposal.uuid));
                                })
                                .setNegativeButton("Avbryt", (dialogInterface, id) -> dialogInterface.cancel())
                                .show();
                        });
                }
            }
        }
    }

    /**
     * Linear search in the current part list; null when the part is no longer there.
     */
    private AssignmentPart getAssignmentPartByUuid(String partUuid) {
        for (AssignmentPart assignmentPart : assignmentParts) {
            if (assignmentPart.uuid.equals(partUuid)) {
                return assignmentPart;
            }
        }
        return null;
    }

    /**
     * Opens a map dialog for a part that carries tank and feature fields: it shows the stored tank
     * marker, can center on the assignment address through the platform Geocoder, lets the user
     * place a new tank position, and, when the integration module is on, overlays WMS tiles and
     * looks up the feature under a tap. Each chosen position or adopted feature is saved at once
     * as a part mutation and echoed in the dialog's text fields.
     */
    private void showNorkartLocationDialog(String partUuid, boolean editingAllowed) {

        boolean norkartIntegrationModuleEnabled = application.hasModule("norkart_integration");

        AssignmentPart part = this.getAssignmentPartByUuid(partUuid);
        WasteDisposalsContainingAssignmentPart assignmentPart;
        if (part instanceof WasteDisposalsContainingAssignmentPart) {
            assignmentPart = (WasteDisposalsContainingAssignmentPart)part;
        } else {
            assignmentPart = null;
        }
        // Parts that do not carry tank and feature fields cannot show this dialog, so the call
        // returns without showing anything.
        if (part == null || assignmentPart == null) return;

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_location, null);
        mapView = dialogView.findViewById(R.id.mapview);
        AppCompatImageButton toggleTypeButton = dialogView.findViewById(R.id.button_norkart_toggle_type);
        Button btnGoToAddress = dialogView.findViewById(R.id.button_norkart_go_to_address);
        Button btnGoToLocation = dialogView.findViewById(R.id.button_norkart_go_to_location);
        Button btnUpdateLocation = dialogView.findViewById(R.id.button_norkart_update_location);
        Button btnSelectLocation = dialogView.findViewById(R.id.button_norkart_select_location);
        Button btnAbortLocation = dialogView.findViewById(R.id.button_norkart_abort_location);
        Button btnReportMissingFeature = dialogView.findViewById(R.id.button_norkart_report_missing_feature);

        // The address button needs a non-empty first address line; the location button needs both
        // stored coordinates.
        btnGoToAddress.setVisibility(assignment.address1 != null && assignment.address1.length() > 0 ? View.VISIBLE : View.GONE);
        btnGoToLocation.setVisibility(assignmentPart.tank_lat != null && assignmentPart.tank_lat.length() > 0 && assignmentPart.tank_lon != null && assignmentPart.tank_lon.length() > 0 ? View.VISIBLE : View.GONE);
        btnUpdateLocation.setVisibility(editingAllowed ? View.VISIBLE : View.GONE);
        btnSelectLocation.setVisibility(View.GONE);
        btnAbortLocation.setVisibility(View.GONE);
        btnReportMissingFeature.setVisibility(View.GONE);

        // These are adapter fields shared with the map callbacks, so every dialog starts them
        // fresh.
        isNewLocationPlaced = false;
        isUpdatingLocation = false;
        updatedLocation = null;

        // Geocoding runs on the io scheduler with the result handled on the main thread. A lookup
        // error shows a toast with the address, and an empty or coordinate-less result leaves the
        // map alone.
        RxView.clicks(btnGoToAddress).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
            Geocoder geocoder = new Geocoder(this.activity);
            // The second address line is appended after a comma when present, e.g. first line and
            // town give "first line,town".
            String address = assignment.address1 + (assignment.address2 != null ? "," + assignment.address2 : "");
            Observable.fromCallable(() -> geocoder.getFromLocationName(address, 1)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).takeUntil(RxView.detaches(dialogView)).subscribe(addresses -> {
                if (addresses.size() > 0 && addresses.get(0).hasLatitude() && addresses.get(0).hasLongitude()) {
                    double lat = addresses.get(0).getLatitude();
                    double lon = addresses.get(0).getLongitude();
                    LatLng latLng = new LatLng(lat, lon);
                    placeTankMarker(latLng, true, true);
                }
            }, ex -> {
                Toast.makeText(this.activity, "Kunne ikke slå opp " + address, Toast.LENGTH_SHORT).show();
            });
        });

        RxView.clicks(btnGoToLocation).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> placeTankMarker(assignmentPart, true, true));

        // Arms tap-to-place: later map taps move the marker and reveal the select button, and the
        // abort button appears at once.
        RxView.clicks(btnUpdateLocation).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
            isUpdatingLocation = true;
            btnAbortLocation.setVisibility(View.VISIBLE);
        });

        // Saves the tapped point as tank_lat and tank_lon, then shows the part's stored feature
        // values merged with the new coordinates, since the part object itself still holds the old
        // ones.
        RxView.clicks(btnSelectLocation).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
            Map<String, Object> locationAndFeatureInformation = new HashMap<>();
            if (assignmentPart != null) {
                fillDataValuesFromWasteDisposalsContainingAssignmentPart(locationAndFeatureInformation, assignmentPart);
            }
            Map<String, Object> newLocation = new HashMap<>();
            newLocation.put("tank_lat", String.valueOf(updatedLocation.latitude));
            newLocation.put("tank_lon", String.valueOf(updatedLocation.longitude));
            Map<String, Object> newLocationUpdate = new HashMap<>();
            newLocationUpdate.put(partUuid, newLocation);
            application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", newLocationUpdate));

            locationAndFeatureInformation.putAll(newLocation);
            updateNorkartDataValues(dialogView, locationAndFeatureInformation);
            isUpdatingLocation = false;
            btnSelectLocation.setVisibility(View.GONE);
            btnAbortLocation.setVisibility(View.GONE);
            // The missing-feature report is offered only after a new position is saved with the
            // integration module on.
            if (norkartIntegrationModuleEnabled) {
                btnReportMissingFeature.setVisibility(View.VISIBLE);
            }
        });

        // Abort drops the tapped point and puts the marker back at the stored position, or removes
        // it when none is stored.
        RxView.clicks(btnAbortLocation).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
            isUpdatingLocation = false;
            updatedLocation = null;
            btnSelectLocation.setVisibility(View.GONE);
            btnAbortLocation.setVisibility(View.GONE);
            btnReportMissingFeature.setVisibility(View.GONE);
            placeTankMarker(assignmentPart, true, true);
        });

        RxView.clicks(btnReportMissingFeature).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> showNorkartReportMissingFeatureDialog(updatedLocation, assignment, part));

        // The text fields start from the part's stored values.
        HashMap<String, Object> featureInformation = new HashMap<>();
        if (assignmentPart != null) {
            fillDataValuesFromWasteDisposalsContainingAssignmentPart(featureInformation, assignmentPart);
        }
        updateNorkartDataValues(dialogView, featureInformation);

        // Runs once the map is ready, after the dialog below is shown. map stays unset until then,
        // and the marker helpers use it, so everything that places markers is wired inside this
        // callback.
        mapView.getMapAsync(googleMap -> {

            map = googleMap;

            RxView.clicks(toggleTypeButton).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
                if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            });

            // With the module on, a WMS tile overlay is added using URL, key and layers from the
            // app configuration.
            if (norkartIntegrationModuleEnabled) {
                Map<String, String> params = new HashMap<>();
                params.put("api_key", application.getConfiguration("NORKART_WMS_API_KEY"));
                params.put("LAYERS", application.getConfiguration("NORKART_WMS_LAYERS"));

                WMSTileProvider tileProvider = new WMSTileProvider(
                        application.getConfiguration("NORKART_WMS_URL"),
                        params
                );
                map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
            }

            // A custom info window shows owner, type and usage of the selected feature. With no
            // feature selected getInfoWindow returns null, and as getInfoContents also returns
            // null the default window is used.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    if (selectedFeature != null) {
                        View v = activity.getLayoutInflater().inflate(R.layout.mapinfo_norkart_feature, null);
                        TextView ownerTextView = v.findViewById(R.id.mapinfo_norkart_owner_textview);
                        ownerTextView.setText("Eier: " + selectedFeature.properties.EIERNAVN);
                        TextView typeTextView = v.findViewById(R.id.mapinfo_norkart_type_textview);
                        typeTextView.setText("Type: " + selectedFeature.properties.KOPL_TYP);
                        TextView usageTextView = v.findViewById(R.id.mapinfo_norkart_usage_textview);
                        usageTextView.setText("Bruk: " + selectedFeature.properties.KOPL_BRU);
                        return v;
                    } else {
                        return null;
                    }
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });

            // Closing the window clears the selection, so a later marker shows the default window
            // again.
            map.setOnInfoWindowCloseListener(marker -> selectedFeature = null);

            // Clicking the window adopts the feature: its Web Mercator point is converted to
            // latitude and longitude, and the feature fields plus tank coordinates set to the same
            // point are saved in one mutation.
            map.setOnInfoWindowClickListener(marker -> {
                if (selectedFeature != null) {
                    double lat = WMSUtil.convertWebMercatorYToLat(selectedFeature.geometry.coordinates[1]);
                    double lon = WMSUtil.convertWebMercatorXToLon(selectedFeature.geometry.coordinates[0]);

                    Map<String, Object> locationAndFeatureInformation = new HashMap<>();
                    locationAndFeatureInformation.put("norkart_facility_name", selectedFeature.properties.KOPL_NAV);

                    // The facility fields are put as null first so the saved map always carries
                    // these keys, filled only when the feature lists a facility.
                    locationAndFeatureInformation.put("norkart_facility_id", null);
                    locationAndFeatureInformation.put("norkart_fdv_area", null);
                    locationAndFeatureInformation.put("norkart_fdv_subarea", null);
                    if (selectedFeature.facilities != null && selectedFeature.facilities.length > 0) {
                        // Only the first facility of the feature is used.
                        NorkartFacility facility = selectedFeature.facilities[0];
                        locationAndFeatureInformation.put("norkart_facility_id", facility.id);
                        if (facility.area != null) {
                            locationAndFeatureInformation.put("norkart_fdv_subarea", facility.area.name);
                            if (facility.area.fdv_area != null) {
                                locationAndFeatureInformation.put("norkart_fdv_area", facility.area.fdv_area.name);
                            }
                        }
                    }


                    locationAndFeatureInformation.put("norkart_local_id", selectedFeature.properties.LOKALID);
                    locationAndFeatureInformation.put("norkart_lat", String.valueOf(lat));
                    locationAndFeatureInformation.put("norkart_lon", String.valueOf(lon));
                    locationAndFeatureInformation.put("norkart_type", selectedFeature.properties.KOPL_TYP);
                    locationAndFeatureInformation.put("norkart_owner", selectedFeature.properties.EIERNAVN);
                    locationAndFeatureInformation.put("norkart_usage", selectedFeature.properties.KOPL_BRU);
                    locationAndFeatureInformation.put("tank_lat", String.valueOf(lat));
                    locationAndFeatureInformation.put("tank_lon", String.valueOf(lon));

                    Map<String, Object> locationAndFeatureUpdate = new HashMap<>();
                    locationAndFeatureUpdate.put(partUuid, locationAndFeatureInformation);
                    application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", locationAndFeatureUpdate));

                    updateNorkartDataValues(dialogView, locationAndFeatureInformation);
                }
            });

            // Places the stored marker with the camera moved, not animated; no stored coordinates
            // means no marker.
            placeTankMarker(assignmentPart, true, false);

            // While choosing a location a tap moves the marker and records the point. Otherwise,
            // with editing allowed and the module on, a tap asks the WMS service which feature
            // lies at that point.
            googleMap.setOnMapClickListener(latLng -> {
                if (isUpdatingLocation) {
                    placeTankMarker(latLng, false, false);
                    updatedLocation = latLng;
                    btnSelectLocation.setVisibility(View.VISIBLE);
                } else {
                    if (editingAllowed && norkartIntegrationModuleEnabled) {
                        // Query the WMS service for the feature at the tapped screen point
                        Point screenPoint = map.getProjection().toScreenLocation(latLng);

                        Map<String, String> params = new HashMap<>();
                        params.put("api_key", "YOUR_NORKART_WMS_API_KEY");
                        params.put("LAYERS", "KOPLINGER");
                        params.put("QUERY_LAYERS", "KOPLINGER");
                        params.put("BBOX", WMSUtil.getFormattedBoundingBox(WMSUtil.getBoundingBox(map)));
                        params.put("WIDTH", String.valueOf(mapView.getWidth()));
                        params.put("HEIGHT", String.valueOf(mapView.getHeight()));
                        params.put("I", String.valueOf(screenPoint.x));
                        params.put("J", String.valueOf(screenPoint.y));

                        String featureInfoUrl = WMSUtil.getFeatureInfoUrl("https://waapi.webatlas.no/vafeltwms-XPLORIT/", params);

                        application.getApi().getNorkartWmsProxyGetFeatureInfo(featureInfoUrl)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .takeUntil(RxView.detaches(dialogView))
                            .subscribe(featureInfo -> {
                                // Only the first returned feature is shown, as an invisible marker
                                // with its info window open; a request error shows a toast.
                                if (featureInfo.numberReturned > 0) {
                                    NorkartWMSFeatureInfo.Feature.Geometry geometry = featureInfo.features[0].geometry;
                                    double lon = WMSUtil.convertWebMercatorXToLon(geometry.coordinates[0]);
                                    double lat = WMSUtil.convertWebMercatorYToLat(geometry.coordinates[1]);
                                    placeFeatureMarker(new LatLng(lat, lon), featureInfo.features[0]);
                                }
                            }, ex -> {
                                Toast.makeText(this.activity, "Kunne ikke slå opp punkt", Toast.LENGTH_SHORT).show();
                            });
                    }
                }
            });

        });

        // Dismissing takes the MapView down through pause and stop only as far as the activity
        // lifecycle had taken it, destroys it and clears mapView so the lifecycle methods stop
        // forwarding.
        AlertDialog alertDialog = new AlertDialog.Builder(this.activity)
            .setTitle("Tankens posisjon")
            .setView(dialogView)
            .setNegativeButton("Lukk", (dialogInterface, i) -> dialogInterface.dismiss())
            .setOnDismissListener(dialogInterface -> {
                if (resumed) {
                    mapView.onPause();
                }
                if (started) {
                    mapView.onStop();
                }
                mapView.onDestroy();
                mapView = null;
            })
            .create();
        alertDialog.show();
        // Let the soft keyboard show for input fields in the dialog
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Forward the current lifecycle state to the dialog's map view
        if (created) mapView.onCreate(savedInstanceState);
        // The MapView is brought up to the activity's current state only after the dialog is
        // shown; e.g. in a resumed activity it gets onCreate, onStart and onResume in that order.
        if (started) mapView.onStart();
        if (resumed) mapView.onResume();
    }

    /**
     * Copies the part's stored feature and coordinate fields into the map that
     * updateNorkartDataValues shows in the dialog.
     */
    private void fillDataValuesFromWasteDisposalsContainingAssignmentPart(Map<String, Object> featureInformation, WasteDisposalsContainingAssignmentPart part) {
        featureInformation.put("norkart_facility_id", part.norkart_facility_id);
        featureInformation.put("norkart_facility_name", part.norkart_facility_name);
        featureInformation.put("norkart_fdv_area", part.norkart_fdv_area);
        featureInformation.put("norkart_fdv_subarea", part.norkart_fdv_subarea);
        featureInformation.put("norkart_local_id", part.norkart_local_id);
        featureInformation.put("norkart_type", part.norkart_type);
        featureInformation.put("norkart_owner", part.norkart_owner);
        featureInformation.put("norkart_usage", part.norkart_usage);
        featureInformation.put("norkart_lat", part.norkart_lat);
        featureInformation.put("norkart_lon", part.norkart_lon);
        featureInformation.put("tank_lat", part.tank_lat);
        featureInformation.put("tank_lon", part.tank_lon);
    }

    private void showNorkartReportLocationErrorDialog() {

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_report_location_error, null);

        new AlertDialog.Builder(this.activity)
            .setTitle("Rapporter avvik")
            .setView(dialogView)
            .create();

    }

    /**
     * Asks for a tank type and description for a tank missing at the chosen point and saves it on
     * the part as a one-entry map of missing tank reports under a fresh uuid.
     */
    private void showNorkartReportMissingFeatureDialog(LatLng featureLocation, Assignment assignment, AssignmentPart part) {

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_report_missing_feature, null);

        TextView locationTextView = dialogView.findViewById(R.id.missing_feature_location_textview);
        TextView addressTextView = dialogView.findViewById(R.id.missing_feature_address_textview);
        EditText nameEditText = dialogView.findViewById(R.id.missing_feature_description_edittext);
        RadioGroup typeRadioGroup = dialogView.findViewById(R.id.missing_feature_type_radiogroup);

        // The report carries the assignment address alongside the tapped point.
        String address = assignment.address1 + (assignment.address2 != null ? "," + assignment.address2 : "");
        locationTextView.setText("Posisjon: " + featureLocation.latitude + "," + featureLocation.longitude);
        addressTextView.setText("Adresse: " + address);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity)
            .setTitle("Rapporter manglende tank")
            .setView(dialogView)
            .setPositiveButton("Send rapport", (dialogInterface, i) -> {

                String uuid = UUID.randomUUID().toString();
                String type = null;

                int radioButtonId = typeRadioGroup.getCheckedRadioButtonId();
                // Only the two radio buttons set a type; no selection leaves it null.
                switch (radioButtonId) {
                    case R.id.missing_feature_type_radio_oil_separator:
                        type = "oil_separator";
                        break;
                    case R.id.missing_feature_type_radio_fat_separator:
                        type = "fat_separator";
                        break;
                }

                WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport report = new WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport(
                    uuid,
                    String.valueOf(featureLocation.latitude),
                    String.valueOf(featureLocation.longitude),
                    address,
                    type,
                    nameEditText.getText().toString()
                );

                Map<String, WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport> reports = new HashMap<>();
                reports.put(uuid, report);

                Map<String, Object> partValues = new HashMap<>();
                partValues.put("norkart_missing_tank_reports", reports);

                Map<String, Object> assignmentPartUpdate = new HashMap<>();
                assignmentPartUpdate.put(part.uuid, partValues);

                application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(
                    assignmentUuid,
                    "parts",
                    assignmentPartUpdate
                ));

                dialogInterface.dismiss();
            })
            .setNegativeButton("Avbryt", (dialogInterface, i) -> dialogInterface.cancel());

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Missing or empty coordinates remove any marker instead of parsing.
     */
    private void placeTankMarker(WasteDisposalsContainingAssignmentPart assignmentPart, boolean positionCamera, boolean animateCamera) {
        if(assignmentPart.tank_lat == null || assignmentPart.tank_lat.length() == 0 || assignmentPart.tank_lon == null || assignmentPart.tank_lon.length() == 0) {
            removeTankMarker();
            return;
        }

        placeTankMarker(assignmentPart.tank_lat, assignmentPart.tank_lon, positionCamera, animateCamera);
    }

    /**
     * Parses the stored text coordinates with Double.parseDouble, which throws on non-numeric
     * text.
     */
    private void placeTankMarker(String lat, String lon, boolean positionCamera, boolean animateCamera) {
        double latValue = Double.parseDouble(lat);
        double lonValue = Double.parseDouble(lon);
        placeTankMarker(new LatLng(latValue, lonValue), positionCamera, animateCamera);
    }

    /**
     * Positions the camera at zoom 16 when asked, animated or not. The old marker is removed
     * before adding, so at most one marker is on the map.
     */
    private void placeTankMarker(LatLng position,  boolean positionCamera, boolean animateCamera) {
        if(positionCamera) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 16.0F);
            if (animateCamera) {
                map.animateCamera(update);
            } else {
                map.moveCamera(update);
            }
        }

        removeTankMarker();
        mapMarker = map.addMarker(new MarkerOptions().position(position).icon(getBitmapDescriptor(R.drawable.icon_mapmarker_truck)));

    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB bitmap, since marker icons are made
     * from bitmaps.
     */
    private BitmapDescriptor getBitmapDescriptor(int resourceId) {
        Drawable vectorDrawable = activity.getDrawable(resourceId);
        int h = vectorDrawable.getIntrinsicHeight();
        int w = vectorDrawable.getIntrinsicWidth();
        vectorDrawable.setBounds(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * The feature marker is fully transparent with its info window anchored at its bottom center,
     * so only the window is seen at the point.
     */
    private void placeFeatureMarker(LatLng position, NorkartWMSFeatureInfo.Feature feature ) {
        removeTankMarker();
        selectedFeature = feature;
        mapMarker = map.addMarker( new MarkerOptions().position(position).alpha(0f).infoWindowAnchor(.5f, 1f) );
        mapMarker.showInfoWindow();
    }

    private void removeTankMarker() {
        if(mapMarker != null) {
            mapMarker.remove();
            mapMarker = null;
        }
    }

    /**
     * Shows each value as text, empty when missing. A coordinate pair shows only when both halves
     * are present, e.g. a latitude without a longitude shows nothing.
     */
    private void updateNorkartDataValues(View positionView, Map<String, Object> partPositionValues) {
        TextView facilityIdTextView = positionView.findViewById(R.id.norkart_facility_id_textview);
        TextView facilityNameTextView = positionView.findViewById(R.id.norkart_facility_name_textview);
        TextView localIdTextView = positionView.findViewById(R.id.norkart_local_id_textview);
        TextView typeTextView = positionView.findViewById(R.id.norkart_type_textview);
        TextView ownerTextView = positionView.findViewById(R.id.norkart_owner_textview);
        TextView usageTextView = positionView.findViewById(R.id.norkart_usage_textview);
        TextView norkartCoordinateTextView = positionView.findViewById(R.id.norkart_coordinate_textview);
        TextView tankCoordinateTextView = positionView.findViewById(R.id.tank_coordinate_textview);

        facilityIdTextView.setText( partPositionValues.get("norkart_facility_id") != null ? partPositionValues.get("norkart_facility_id").toString() : "");
        facilityNameTextView.setText( partPositionValues.get("norkart_facility_name") != null ? partPositionValues.get("norkart_facility_name").toString() : "");
        localIdTextView.setText( partPositionValues.get("norkart_local_id") != null ? partPositionValues.get("norkart_local_id").toString() : "");
        typeTextView.setText( partPositionValues.get("norkart_type") != null ? partPositionValues.get("norkart_type").toString() : "");
        ownerTextView.setText( partPositionValues.get("norkart_owner") != null ? partPositionValues.get("norkart_owner").toString() : "");
        usageTextView.setText( partPositionValues.get("norkart_usage") != null ? partPositionValues.get("norkart_usage").toString() : "");

        String lat = partPositionValues.get("norkart_lat") != null ? partPositionValues.get("norkart_lat").toString() : "";
        String lon = partPositionValues.get("norkart_lon") != null ? partPositionValues.get("norkart_lon").toString() : "";
        if(lat.length() > 0 && lon.length() > 0 ) {
            norkartCoordinateTextView.setText(lat + "," + lon);
        } else {
            norkartCoordinateTextView.setText("");
        }


        lat = partPositionValues.get("tank_lat") != null ? partPositionValues.get("tank_lat").toString() : "";
        lon = partPositionValues.get("tank_lon") != null ? partPositionValues.get("tank_lon").toString() : "";
        if(lat.length() > 0 && lon.length() > 0 ) {
            tankCoordinateTextView.setText(lat + "," + lon);
        } else {
            tankCoordinateTextView.setText("");
        }


    }

    /**
     * Edits an existing disposal or creates one under a fresh uuid. The two autocomplete fields
     * filter each other, so a chosen disposal location narrows the waste types to those accepted
     * there and the other way around; saving sends every field nested under waste_disposals and
     * the disposal uuid.
     */
    private void showWasteDisposalEditorDialog(View pageView, String assignmentPartUuid, WasteDisposal wasteDisposal) {
        final String wasteDisposalUuid = wasteDisposal != null ? wasteDisposal.uuid : UUID.randomUUID().toString();

        ArrayAdapter<String> wasteTypeAdapter = new ArrayAdapter<String>(activity, R.layout.spinneritem_simple, new ArrayList<String>());
        ArrayAdapter<String> disposalLocationAdapter = new ArrayAdapter<String>(activity, R.layout.spinneritem_simple, new ArrayList<String>());

        // One flag per field skips its listener's initial emission, so opening the dialog does not
        // pop a dropdown; clearing a field to empty later does open its list.
        final boolean[] ignoreFirstEvent = {true, true};

        View wasteDisposalEditDlgView = activity.getLayoutInflater().inflate(R.layout.dialog_edit_waste_disposal, null);

        AutoCompleteTextView wasteTypeEditText = wasteDisposalEditDlgView.findViewById(R.id.waste_type_edittext);
        AutoCompleteTextView disposalLocationEditText = wasteDisposalEditDlgView.findViewById(R.id.disposal_location_edittext);
        EditText amountEditText = wasteDisposalEditDlgView.findViewById(R.id.amount_edittext);
        amountEditText.setKeyListener(CustomDigitsKeyListener.getInstance(false, true));
        EditText commentEditText = wasteDisposalEditDlgView.findViewById(R.id.comment_edittext);


        AlertDialog.Builder wasteDisposalDlg = new AlertDialog.Builder(activity)
                .setTitle(wasteDisposal == null ? "Ny tømming" : "Rediger tømming")
                .setView(wasteDisposalEditDlgView)
                .setPositiveButton("Lagre", (dialog, which) -> {
                    // Save
                    String wasteTypeName = wasteTypeEditText.getText().toString();
                    WasteType wasteType = getWasteTypeByName(wasteTypeName);
                    String disposalLocationName = disposalLocationEditText.getText().toString();
                    DisposalLocation disposalLocation = getDisposalLocationByName(disposalLocationName);

                    Map<String, Object> disposalValues = new HashMap<>();
                    disposalValues.put("uuid", wasteDisposalUuid);
                    // A name that matches no known entry is saved with id 0 alongside the typed
                    // name.
                    disposalValues.put("disposal_location_id", disposalLocation != null ? disposalLocation.id : 0 );
                    disposalValues.put("disposal_location_name", disposalLocationName);
                    disposalValues.put("waste_type_id", wasteType != null ? wasteType.id : 0 );
                    disposalValues.put("waste_type_name", wasteTypeName);
                    disposalValues.put("amount", amountEditText.getText().toString() );
                    disposalValues.put("comment", commentEditText.getText().toString() );
                    Map<String, Map<String, Object>> partWasteDisposals = new HashMap<>();
                    partWasteDisposals.put(wasteDisposalUuid, disposalValues);
                    Map<String, Object> partValues = new HashMap<>();
                    partValues.put("waste_disposals", partWasteDisposals);
                    Map<String, Object> updateValues = new HashMap<>();
                    updateValues.put(assignmentPartUuid, partValues);
                    UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(
                            assignmentUuid,
                            "parts",
                            updateValues
                    );
                    application.getModelSyncManager().applyMutation( mutation );

                    dialog.dismiss();
                })
                .setNegativeButton("Avbryt", (dialog, which) -> {
                    dialog.dismiss();
                });

        // Shown before the listeners subscribe; their first emissions, with empty text, fill the
        // opposite adapter unfiltered.
        wasteDisposalDlg.create().show();

        RxTextView.textChanges( wasteTypeEditText )
                .takeUntil( RxView.detaches(wasteDisposalEditDlgView))
                .subscribe(cs -> {
                    // The waste type typed so far filters the location list; text that is not an
                    // exact type name leaves every location in it.
                    WasteType wasteType = getWasteTypeByName(cs.toString());
                    List<String> disposalLocationNames = getFilteredDisposalLocationNames(wasteType);
                    disposalLocationAdapter.clear();
                    disposalLocationAdapter.addAll(disposalLocationNames);

                    if( !ignoreFirstEvent[0] ) {
                        if ("".equals(cs.toString())) {
                            wasteTypeEditText.showDropDown();
                        }
                    }
                    ignoreFirstEvent[0] = false;


                });

        RxTextView.textChanges( disposalLocationEditText )
                .takeUntil( RxView.detaches(wasteDisposalEditDlgView))
                .subscribe(cs -> {
                    DisposalLocation disposalLocation = getDisposalLocationByName(cs.toString());
                    List<String> wasteTypeNames = getFilteredWasteTypeNames(disposalLocation);
                    wasteTypeAdapter.clear();
                    wasteTypeAdapter.addAll(wasteTypeNames);
                    if( !ignoreFirstEvent[1] ) {
                        if ("".equals(cs.toString())) {
                            disposalLocationEditText.showDropDown();
                        }
                    }
                    ignoreFirstEvent[1] = false;

                });

        // The adapters are then seeded from the existing disposal's names. Setting the text below
        // fires the listeners again, which filter each list by the other field's value.
        List<String> disposalLocationNames = getFilteredDisposalLocationNames( getWasteTypeByName( wasteDisposal != null ? wasteDisposal.waste_type_name : null ) );
        disposalLocationAdapter.clear();
        disposalLocationAdapter.addAll(disposalLocationNames);
        disposalLocationEditText.setAdapter(disposalLocationAdapter);

        List<String> wasteTypeNames = getFilteredWasteTypeNames( getDisposalLocationByName( wasteDisposal != null ? wasteDisposal.disposal_location_name : null ) );
        wasteTypeAdapter.clear();
        wasteTypeAdapter.addAll(wasteTypeNames);
        wasteTypeEditText.setAdapter(wasteTypeAdapter);

        if(wasteDisposal != null) {
            wasteTypeEditText.setText(wasteDisposal.waste_type_name);
            disposalLocationEditText.setText(wasteDisposal.disposal_location_name);
            amountEditText.setText(wasteDisposal.amount);
            amountEditText.setKeyListener(CustomDigitsKeyListener.getInstance(false, true));
            commentEditText.setText(wasteDisposal.comment);
        }
    }

    /**
     * Drops every binder, view, keyed map and video entry held for the uuid and detaches the page
     * view. The revision maps are kept.
     */
    @Override
    public void destroyItem(ViewGroup container, int positionIndex, Object object) {
        View pageView = uuidToViewMap.get(object);
        uuidToPositionMap.remove(object);
        uuidToViewMap.remove(object);
        uuidToFromFieldBinderMap.remove(object);
        uuidToToFieldBinderMap.remove(object);
        uuidToWeatherFieldBinderMap.remove(object);
        uuidToPurposeFieldBinderMap.remove(object);
        uuidToDimensionFieldBinderMap.remove(object);
        uuidToMaterialFieldBinderMap.remove(object);
        uuidToDirectionFieldBinderMap.remove(object);
        uuidToTypeFieldBinderMap.remove(object);
        uuidToPreparationFieldBinderMap.remove(object);
        uuidToCameraFieldBinderMap.remove(object);
        uuidToRemarkFieldBinderMap.remove(object);
        uuidToConclusionFieldBinderMap.remove(object);
        uuidToManholeRadioButtonsBinderMap.remove(object);
        uuidToVolumeFieldBinderMap.remove(object);
        uuidToVolumeUnitFieldBinderMap.remove(object);
        uuidToTankCodeFieldBinderMap.remove(object);
        uuidToGnrFieldBinderMap.remove(object);
        uuidToBnrFieldBinderMap.remove(object);
        uuidToSIDFieldBinderMap.remove(object);
        uuidToVideoViewInfosMap.remove(object);
        uuidToDeviationCheckBoxBinderMap.remove(object);
        uuidToTemperatureFieldBinderMap.remove(object);
        uuidToMeasureTimeFieldBinderMap.remove(object);
        uuidToEntryOkFieldBinderMap.remove(object);
        uuidToExitOkFieldBinderMap.remove(object);
        uuidToSeparatorsOkFieldBinderMap.remove(object);
        uuidToSensorCleanedFieldBinderMap.remove(object);
        uuidToFilterCleanedFieldBinderMap.remove(object);
        uuidToWaterLevelAtArrivalFieldBinderMap.remove(object);
        uuidToFatLevelAtArrivalFieldBinderMap.remove(object);
        uuidToAlarmOkFieldBinderMap.remove(object);
        uuidToTestingAccessFieldBinderMap.remove(object);
        uuidToSampleAcquiredFieldBinderMap.remove(object);
        uuidToFatOutFieldBinderMap.remove(object);
        uuidToCleanedFieldBinderMap.remove(object);
        uuidToFatLayerFieldBinderMap.remove(object);
        uuidToKeyedBinderMapMap.remove(object);
        uuidToKeyedViewMapMap.remove(object);
        // Removing the view fires its detach events, which end the page's click and text
        // subscriptions.
        ViewParent parent = pageView.getParent();
        if( parent instanceof ViewGroup ) {
            ((ViewGroup) parent).removeView(pageView);
        }

    }

    /**
     * Reconciles the video rows with inspection.videos: rows whose uuid is gone are removed, kept
     * rows take new names unless being edited, and new entries get a row with rename, delete and
     * observation-editor wiring. A part with only the single older video field is first migrated
     * by a mutation writing it into videos, and no rows are drawn on that call.
     */
    private void updateVideoList(View view, Inspection inspection) {
        Map<String, Object> videoNew;
        LayoutInflater inflater;
        ViewGroup videoContainer;
        List<VideoViewInfo> videoViewInfos;

        Set<String> activeVideoUuids;

        // Migration case: a single video with a uuid exists while the videos map is missing or
        // empty.
        if(inspection.video != null && inspection.video.uuid != null &&
                (inspection.videos == null || inspection.videos.size() == 0)) {
            HashMap<String,Object> valuesToUpdate;

            videoNew = new HashMap<String, Object>();
            videoNew.put("name", inspection.video.name);
            videoNew.put("uuid", inspection.video.uuid);
            videoNew.put("sha1", inspection.video.sha1);
            videoNew.put("extension", inspection.video.extension);

            HashMap<String,Object> uuidToVideoMap = new HashMap<String,Object>();
            uuidToVideoMap.put(inspection.video.uuid, videoNew);

            HashMap<String,Object> inspectionValues = new HashMap<String,Object>();
            valuesToUpdate = new HashMap<String,Object>();
            inspectionValues.put("videos", uuidToVideoMap);

            valuesToUpdate.put(inspection.uuid, inspectionValues);

            application.getModelSyncManager().applyMutation(
                    new UpdateAssignmentValuesMutation(assignmentUuid, "parts", valuesToUpdate)
            );
        } else {
            // A null map is replaced on the part object so the loops below can run; this is only a
            // local change.
            if (inspection.videos == null) {
                inspection.videos = new LinkedHashMap<String, Video>();
            }

            inflater = LayoutInflater.from(view.getContext());
            videoContainer = view.findViewById(R.id.video_list);

            videoViewInfos = uuidToVideoViewInfosMap.get(inspection.uuid);

            activeVideoUuids = new HashSet<String>();

            Iterator<VideoViewInfo> videoViewInfosIterator = videoViewInfos.iterator();

            while (videoViewInfosIterator.hasNext()) {
                VideoViewInfo videoViewInfo = videoViewInfosIterator.next();
                if (!inspection.videos.containsKey(videoViewInfo.uuid)) {
                    videoContainer.removeView(videoViewInfo.view);
                    videoViewInfosIterator.remove();
                } else {
                    activeVideoUuids.add(videoViewInfo.uuid);

                    // Names are compared to the last known one, so the model echo of the user's
                    // own rename, already recorded, changes nothing.
                    if (!inspection.videos.get(videoViewInfo.uuid).name.equals(videoViewInfo.lastKnownName)) {
                        // Skipped while the name field has focus, so text the user is typing is
                        // not overwritten by an incoming name. The name shown is the last known
                        // one, so it is not sent back as a rename.
                        if (!videoViewInfo.editText.isFocused()) {
                            videoViewInfo.lastKnownName = inspection.videos.get(videoViewInfo.uuid).name;
                            videoViewInfo.editText.setText(inspection.videos.get(videoViewInfo.uuid).name);
                            videoViewInfo.videoEditObservationButton.setVisibility(videoViewInfo.videoFile.exists() ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }

            // New rows are added in the map's iteration order for uuids that have no row yet.
            for (final Map.Entry<String, Video> entry : inspection.videos.entrySet()) {
                if (!activeVideoUuids.contains(entry.getKey())) {
                    Video video = entry.getValue();
                    View row = inflater.inflate(R.layout.item_video, videoContainer, false);

                    EditText editText = row.findViewById(R.id.video_filename_edittext);
                    View deleteButton = row.findViewById(R.id.video_delete_button);
                    View videoEditObservationButton = row.findViewById(R.id.video_observation_editor_button);

                    editText.setText(entry.getValue().name);

                    videoContainer.addView(row);

                    // The local file is named by uuid and extension under the videos folder.
                    File videoFile = new File(application.getFileLocationForVideos(), video.uuid + "." + video.extension);
                    VideoViewInfo videoViewInfo = new VideoViewInfo(entry.getKey(), row, editText, video.name, videoEditObservationButton, videoFile);
                    videoViewInfos.add(videoViewInfo);

                    RxTextView.textChanges(editText)
                            .takeUntil(RxView.detaches(editText))
                            .subscribe(charSequence -> {
                                String newValue = charSequence.toString();

                                // The field's first emission equals the stored name and sends
                                // nothing. Edits are saved after FileUtil.sanitizeFilename, and
                                // that result becomes the last known name while the field keeps
                                // showing exactly what was typed.
                                if (!newValue.equals(videoViewInfo.lastKnownName)) {
                                    videoViewInfo.lastKnownName = FileUtil.sanitizeFilename(newValue);

                                    Map<String, String> videoUpdates = new HashMap<>();

                                    videoUpdates.put("name", videoViewInfo.lastKnownName);

                                    HashMap<String, Object> uuidToVideoUpdatesMap = new HashMap<>();
                                    uuidToVideoUpdatesMap.put(video.uuid, videoUpdates);

                                    HashMap<String, Object> inspectionUpdates = new HashMap<>();
                                    inspectionUpdates.put("videos", uuidToVideoUpdatesMap);

                                    HashMap<String, Object> valuesToUpdate = new HashMap<>();
                                    valuesToUpdate.put(inspection.uuid, inspectionUpdates);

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
                                            application.getModelSyncManager().applyMutation(
                                                    new DeleteVideoMutation(
                                                            assignmentUuid,
                                                            inspection.uuid,
                                                            entry.getValue().uuid));
                                        })
                                        .setNegativeButton("Avbryt", (dialog, whichButton) -> dialog.cancel()).show();
                            });

                    // The observation editor is wired even when the file is missing, as a later
                    // refresh shows the button once the file is there. The click re-checks it
                    // because the local copy can be deleted afterwards to free space.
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
                    // Hidden at creation when there is no local file.
                    if (!videoFile.exists()) {
                        videoEditObservationButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Clears and refills the thumbnails, loading each thumbnail file through Picasso. A tap opens
     * the image browser at that image's index in the map's iteration order; a null map just leaves
     * the container empty.
     */
    private void fillImagesContainer(Map<String, ImageAnnotated> images,
                                     LayoutInflater inflater,
                                     ViewGroup imagesContainer) {
        imagesContainer.removeAllViews();

        if (images != null) {
            // Incremented at the top of the loop so the first image gets 0; each click lambda
            // captures its own final copy.
            int index = -1;
            for (Map.Entry<String, ImageAnnotated> entry : images.entrySet()) {
                index++;
                ImageAnnotated image = entry.getValue();
                final int currentIndex = index;

                ImageView imageView = (ImageView) inflater.inflate(
                        R.layout.imageitem_rounded_framed_light, imagesContainer, false
                );

                imagesContainer.addView(imageView);

                final File imageFile = image.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());

                Picasso.get()
                        .load(imageFile)
                        .into(imageView);

                RxView.clicks(imageView)
                        .takeUntil(RxView.detaches(imageView))
                        .subscribe(unit -> activity.runImageBrowser(images.values(), currentIndex));
            }
        }
    }

    /**
     * Unlike images, the clear happens inside the null check, so a null map leaves the current
     * attachment views in place. Each attachment shows the upper-cased result of
     * FileUtil.getExtension for its original file name.
     */
    private void fillAttachmentsContainer(Map<String, Attachment> attachments,
                                    LayoutInflater inflater,
                                    ViewGroup attachmentContainer) {
        if(attachments != null) {
            attachmentContainer.removeAllViews();

            int index = -1;
            for(Map.Entry<String, Attachment> entry: attachments.entrySet()) {
                index++;
                Attachment attachment = entry.getValue();
                final int currentIndex = index;

                TextView textView = (TextView)activity.getLayoutInflater().inflate(
                        R.layout.attachmentitem_rounded_framed_light, attachmentContainer, false
                );

                attachmentContainer.addView(textView);

                textView.setText(FileUtil.getExtension(attachment.attachmentOriginalFilename).toUpperCase());

                RxView.clicks(textView)
                    .takeUntil(RxView.detaches(textView))
                    .subscribe(unit -> activity.runAttachmentBrowser(attachments.values(), currentIndex));
            }
        }
    }

    /**
     * Rebuilds the observation rows in inspection.getSortedObservations order. Each row gets a
     * grade color and icon, a heading with label and codes, a position in metres with a decimal
     * comma and tap and delete handlers; observations whose converted type code is unknown are
     * skipped.
     */
    private void fillObservationsContainer(final Inspection inspection,
                                           LayoutInflater inflater,
                                           View parent) {
        ViewGroup observationsLayout = parent.findViewById(R.id.observations_container);
        observationsLayout.removeAllViews();

        for(final Observation observation: inspection.getSortedObservations()) {
            ObservationType observationType = observationTypeMap.get(currentObservationTypeCode(observation.type));

            if(observationType == null) {
                continue;
            }

            Resources resources = parent.getResources();

            int gradingBackgroundColor, imageResourceId = 0;

            // Grades "1" to "4" pick their own color and icon; any other text, or null, gets the
            // no-grade look.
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

            View observationListItem = inflater.inflate(R.layout.observation_item, observationsLayout, false);

            TextView headingTextView = observationListItem.findViewById(R.id.heading_textview),
                    typeTextView = observationListItem.findViewById(R.id.type_textview),
                    gradeTextView = observationListItem.findViewById(R.id.grade_textview);

            // Default to this icon initially
            String icon = observationType.code;
            float textSize = 15f;
            int textColor = resources.getColor(android.R.color.white);

            // Do something special based on specific observation type codes.
            switch(observationType.code) {
                // Start, end and abort codes override the grade look with the terminal color and
                // their own icon; abort also shows a larger "!" in the same color as the row
                // background.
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

            // Ungraded types hide the grade text.
            if(observationType.graded) {
                gradeTextView.setText(String.valueOf(observation.grade));
            } else {
                gradeTextView.setVisibility(View.GONE);
            }


            View backgroundContainer = observationListItem.findViewById(R.id.background_container);

            backgroundContainer.setBackgroundColor(gradingBackgroundColor);
            // The codes string joins code, grade for graded types, secondary and tertiary with
            // dashes, e.g. code "XX" graded "3" with secondary "A" and tertiary "B" reads
            // "XX3-A-B".
            String primaryAndSecondaryCodes = observationType.code + (observationType.graded ? observation.grade : "");

            if(observation.secondary != null && observation.secondary.length() > 0) {
                primaryAndSecondaryCodes += "-" + observation.secondary;

                // An ungraded RE with secondary KL gets the first clock part appended, padded to
                // two digits: clock "3-6" gives "RE-KL03" and clock "12" gives "RE-KL12".
                if("RE".equals(observationType.code)) {
                    if("KL".equals(observation.secondary)) {
                        if(observation.clock != null && observation.clock.length() > 0) {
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

            // One decimal in the default locale, then any dot turned to a comma, so 12.34 shows
            // "12,3m" whatever the locale.
            String positionString = String.format("%.1fm", observation.position);

            // Show a decimal comma
            positionString = positionString.replace('.', ',');

            // Span types with a distinct end append it after a dash; since the start already
            // carries its unit, 12.3 to 15 shows "12,3m-15,0m".
            if(observationType.span && observation.positionEnd != null && observation.positionEnd != observation.position) {
                String positionEndString = String.format("%.1f", observation.positionEnd);

                // Show a decimal comma
                positionEndString = positionEndString.replace('.', ',');

                positionString = String.format("%s-%sm", positionString, positionEndString);
            }

            TextView positionTextView = observationListItem.findViewById(R.id.position_textview);
            positionTextView.setText(positionString);

            // Start types open the start dialog on tap and have no delete button.
            if(!"SI".equals(observationType.code) && !"SS".equals(observationType.code)) {
                RxView.clicks(backgroundContainer)
                    .takeUntil(RxView.detaches(backgroundContainer))
                    .subscribe(unit -> {
                        if (activity.assignmentEditable) {
                            showEditObservationDialog(inspection, parent, observation);
                        } else {
                            activity.showAssignmentCompletedDialog();
                        }
                    });

                View deleteObservationButton = observationListItem.findViewById(R.id.delete_observation_button);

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

                View deleteObservationButton = observationListItem.findViewById(R.id.delete_observation_button);
                deleteObservationButton.setVisibility(View.GONE);
            }

            TextView remarkTextView = observationListItem.findViewById(R.id.remark_textview);
            remarkTextView.setText(observation.remark);

            ImageView observationImage = observationListItem.findViewById(R.id.observation_image);

            // Only the first image in the map's iteration order is shown as the row's thumbnail.
            if(observation.images != null && observation.images.size() > 0 && observationImage != null) {
                for(ImageAnnotated observationImageValue: observation.images.values()) {
                    final File imageFile = observationImageValue.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());

                    Picasso.get()
                        .load(imageFile)
                        .into(observationImage);

                    break;
                }
            }

            observationsLayout.addView(observationListItem);
        }
    }

    /**
     * Stores which part and observation should reopen their dialog; instantiateInspectionItem acts
     * on it the next time that inspection page is built.
     */
    public void prepareToReopenObservationDialog(String assignmentPartUuid, String observationUuid) {
        reopenAssignmentPartUuid = assignmentPartUuid;
        reopenObservationUuid = observationUuid;
    }

    /**
     * Builds a suggested remark from the form state: the type label, then type-specific wording.
     * E.g. DE with secondary "X" gives label plus " til X"; another graded type with grade "2", a
     * secondary and clock "3" gives label, ", Gradering 2", the secondary label and value label,
     * then ", Kl 3".
     */
    private static String generateRemark(EditObservationFormState formState) {
        String remark = "";
        if (formState.type != null) {
            remark = formState.type.label;
            if("DE".equals(formState.type.code)) {
                remark = remark + " til " + formState.secondary;
            }

            else if("OG".equals(formState.type.code)) {
                String secondaryLabel = formState.type.getSecondaryLabelFromValue(formState.secondary);
                // The secondary label's first "Til" is lower-cased because it follows the type
                // label inside the sentence.
                secondaryLabel = secondaryLabel != null ? secondaryLabel.replaceFirst("Til", "til") : secondaryLabel;
                remark = remark + " " + secondaryLabel;
            }

            else if("ME".equals(formState.type.code)) {
                // ME reads as the label, then " fra " with the secondary value label and " til "
                // with the tertiary value label.
                remark = remark + " fra " + formState.type.getSecondaryLabelFromValue(formState.secondary) + " til " + formState.type.getTertiaryLabelFromValue(formState.tertiary);
            }

            else {
                // The parts below are added only when the type uses them and they hold a value, in
                // the order grade, secondary, tertiary, clock.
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
     * The host activity calls these from its own lifecycle methods. The flags are remembered for a
     * MapView created later, and forwarded to one that is open now.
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
     * resumed is cleared so a dialog dismissed while paused does not call onPause a second time.
     */
    public void onPause() {
        this.resumed = false;
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Likewise started gates the onStop call a dismissed dialog makes.
     */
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

    /**
     * Plays a video with LibVLC in a dialog with seek and play controls and a 200 ms polling loop
     * that sizes the video and updates progress. The user can open an observation form below the
     * video, grab the current frame as an observation image and save or cancel; player resources
     * are released when the dialog view detaches.
     */
    private void showVideoObservationEditorDialog(Inspection inspection, View anchor, Video video) {
        // Moves focus to the root view, so no page field stays focused behind the dialog.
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

        // The dismiss listener deletes a new, unsaved observation that got images, completes the
        // form subject and clears all editor state, whichever way the dialog closes.
        editObservationDialog = new AlertDialog.Builder(anchor.getContext())
                .setTitle("Video")
                .setView(dialogView)
                .setPositiveButton("Lukk", (dialog, id) -> dialog.dismiss())
                .setOnDismissListener(dialog -> {
                    if (editObservationImagesAdded && editObservationObject == null && editObservationUuid != null) {
                        application.getModelSyncManager().applyMutation(new DeleteObservationMutation(
                                assignmentUuid,
                                inspection.uuid,
                                editObservationUuid
                        ));
                    }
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
        editObservationDialog.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        editObservationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editObservationDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Player options: frames are neither dropped nor skipped, playback starts paused and
        // pauses at the end instead of stopping, RTSP runs over TCP, network caching is 150 ms and
        // logging is verbose.
        final List<String> vlcArgs = new ArrayList<>();
        vlcArgs.add("--no-drop-late-frames");
        vlcArgs.add("--no-skip-frames");
        vlcArgs.add("--rtsp-tcp");
        vlcArgs.add("--network-caching=150");
        vlcArgs.add("--clock-jitter=0");
        vlcArgs.add("--clock-synchro=0");
        vlcArgs.add("--start-paused");
        vlcArgs.add("--play-and-pause");
        vlcArgs.add("-vvv");

        final LibVLC libVlc = new LibVLC(anchor.getContext(), vlcArgs);
        final MediaPlayer mediaPlayer = new MediaPlayer(libVlc);
        // Attached with a TextureView and no subtitles, so the current frame can be read back as a
        // bitmap when an image is grabbed.
        mediaPlayer.attachViews(videoObservationEditorVideoView, null, false, true);
        final TextureView videoTexture = videoObservationEditorVideoView.findViewById(R.id.texture_video);
        videoTexture.setOpaque(false);

        Media media;
        File videoCacheFile = new File(application.getFileLocationForVideos(), video.uuid + "." + video.extension);
        // A local copy plays from a file URI; otherwise the video streams from the backend's
        // download path for this assignment and video.
        if (videoCacheFile.exists()) {
            media = new Media(libVlc, Uri.parse("file://" + videoCacheFile));
        } else {
            Uri uri = Uri.parse(anchor.getContext().getResources().getString(R.string.app_backend) + "report/" + assignmentUuid + "/media/videodownload/" + video.uuid + "." + video.extension + "/video." + video.extension);
            media = new Media(libVlc, uri);
        }
        // Hardware decoding is enabled without forcing it.
        media.setHWDecoderEnabled(true, false);
        mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_ORIGINAL);
        mediaPlayer.setMedia(media);
        mediaPlayer.setVideoTrack(0);
        // Starts the media, which with the start-paused option opens paused.
        mediaPlayer.play();
        // Nothing else holds the player, its media or its library, so all are let go when the
        // dialog closes.
        RxView.detaches(dialogView).subscribe(detached -> {
            mediaPlayer.stop();
            mediaPlayer.detachViews();
            mediaPlayer.release();
            media.release();
            libVlc.release();
        });

        // Ticks every 200 ms on a new thread and handles each tick on the main thread until the
        // dialog view detaches.
        Observable
                .interval(200, TimeUnit.MILLISECONDS, Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(t -> {
                    IMedia.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                    if (videoTrack != null) {
                        int containerWidth = videoViewContainer.getWidth();
                        float containerHeight = videoViewContainer.getHeight();
                        int videoWidth = videoTrack.width;
                        int videoHeight = videoTrack.height;

                        // Non-square sample aspect ratios stretch one axis: 720x576 with SAR 16:15
                        // becomes 768x576, while SAR 8:9 makes the height 576*9/8 = 648.
                        if (videoTrack.sarDen > 0) {
                            if (videoTrack.sarNum != videoTrack.sarDen) {
                                if (videoTrack.sarNum > videoTrack.sarDen) {
                                    videoWidth = videoWidth * videoTrack.sarNum / videoTrack.sarDen;
                                } else {
                                    videoHeight = videoHeight * videoTrack.sarDen / videoTrack.sarNum;
                                }
                            }
                        }
                        // The container height follows the video's shape at the container width,
                        // e.g. 768x576 in a 1080-pixel-wide container gives 576*1080/768 = 810; it
                        // is applied only when it changed.
                        final int videoContainerHeight = videoHeight * containerWidth / videoWidth;
                        if (videoObservationEditorPrevContainerHeight != videoContainerHeight) {
                            ViewGroup.LayoutParams videoViewContainerLayoutParams = videoViewContainer.getLayoutParams();
                            videoViewContainerLayoutParams.height = videoContainerHeight;
                            videoViewContainer.setLayoutParams(videoViewContainerLayoutParams);
                            videoObservationEditorPrevContainerHeight = videoContainerHeight;
                        }

                        // The video view is laid out at the video's own pixel size, centered, and
                        // scaled by the smaller of the width and height ratios. E.g. 768x576 in
                        // 1080x810 gets x 156, y 117 and scale 1.40625; scaling about the view's
                        // center keeps it centered, and relayout happens only when width, size or
                        // scale changed.
                        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) videoObservationEditorVideoView.getLayoutParams();
                        float scale = (float) containerWidth / videoWidth;
                        float yscale = containerHeight / (float) videoHeight;
                        scale = Math.min(scale, yscale);
                        if (containerWidth != videoObservationEditorPrevContainerWidth
                                || params.width != videoWidth
                                || videoObservationEditorVideoView.getScaleX() != scale
                        ) {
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

                    // The progress bar takes milliseconds directly as max and progress; an unknown
                    // length shows it indeterminate.
                    final long totalDuration = mediaPlayer.getLength();
                    final long currentPosition = mediaPlayer.getTime();
                    if (totalDuration > 0) {
                        videoProgress.setIndeterminate(false);
                        videoProgress.setMax((int) totalDuration);
                        videoProgress.setProgress((int) currentPosition);
                    } else {
                        videoProgress.setIndeterminate(true);
                    }
                    if (mediaPlayer.isPlaying()) {
                        controlVideoPlay.setVisibility(View.GONE);
                        controlVideoPause.setVisibility(View.VISIBLE);
                    } else {
                        controlVideoPlay.setVisibility(View.VISIBLE);
                        controlVideoPause.setVisibility(View.GONE);
                    }

                    // Milliseconds become h:mm:ss, e.g. 3723500 ms shows "1:02:03", followed by
                    // the total length when it is known.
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
                .subscribe(unit -> mediaPlayer.setTime(0));
        // Back jumps clamp at zero and forward jumps at the media length.
        RxView.clicks(controlVideoBack30sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.setTime(Math.max(0, mediaPlayer.getTime() - 30000)));
        RxView.clicks(controlVideoBack10sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.setTime(Math.max(0, mediaPlayer.getTime() - 10000)));
        RxView.clicks(controlVideoBack1sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.setTime(Math.max(0, mediaPlayer.getTime() - 1000)));

        RxView.clicks(controlVideoPause)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.pause());
        RxView.clicks(controlVideoPlay)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.play());

        RxView.clicks(controlVideoForward1sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.setTime(Math.min(mediaPlayer.getLength(), mediaPlayer.getTime() + 1000)));
        RxView.clicks(controlVideoForward10sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.setTime(Math.min(mediaPlayer.getLength(), mediaPlayer.getTime() + 10000)));
        RxView.clicks(controlVideoForward30sec)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.setTime(Math.min(mediaPlayer.getLength(), mediaPlayer.getTime() + 30000)));
        RxView.clicks(controlVideoGotoEnd)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(unit -> mediaPlayer.setTime(mediaPlayer.getLength()));

        // Opens the inline observation form: a fresh state and subject, a new observation uuid and
        // an empty image list, with the dialog's close button hidden until the form is saved or
        // cancelled.
        RxView.clicks(addObservationButton)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(addObservationClicked -> {
                    addObservationButton.setVisibility(View.GONE);
                    editObservationButtons.setVisibility(View.VISIBLE);

                    videoObservationEditorState = new EditObservationFormState();
                    videoObservationEditorSubject = BehaviorSubject.createDefault(videoObservationEditorState);
                    editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                    // Save needs a type and a position, plus grade, clock, secondary and tertiary
                    // whenever the type uses them and does not allow them empty.
                    videoObservationEditorSubject.subscribe(state -> {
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
                    editObservationUuid = UUID.randomUUID().toString();
                    editObservationObject = null;
                    editObservationImageContainer = editForm.findViewById(R.id.images_container);
                    editObservationImagesAdded = false;

                    // Scrolls to the bottom after layout so the new form is in view.
                    editObservationFormContainer.post(() -> dialogView.fullScroll(View.FOCUS_DOWN));

                    prepareEditObservationForm(editForm, inspection, null, videoObservationEditorState, videoObservationEditorSubject);

                    View addImageButton = editForm.findViewById(R.id.add_image_button);
                    RxView.clicks(addImageButton)
                            .takeUntil(RxView.detaches(addImageButton))
                            .subscribe(imageCapture -> {
                                // Reads the playback position and the TextureView's current frame,
                                // marks the bitmap opaque, saves it as an image tied to the video
                                // uuid and position, then recycles the bitmap.
                                final long playbackPosition = mediaPlayer.getTime();
                                mediaPlayer.getVLCVout();
                                final Bitmap videoBitmap = videoTexture.getBitmap();
                                videoBitmap.setHasAlpha(false);

                                String imageUuid = UUID.randomUUID().toString();
                                // The image folder is derived from the assignment, inspection and
                                // observation uuid, so the frame belongs to the observation being
                                // added.
                                File imagePath = application.getFileLocationForImages(assignmentUuid, inspection.uuid, editObservationUuid);
                                File imageFile = new File(imagePath, imageUuid + ".jpg");
                                applyAssignmentImageMutation(imageUuid, imageFile, videoBitmap, video.uuid, playbackPosition);
                                videoBitmap.recycle();
                            });
                });

        // Cancel deletes the new observation if images were added for it, then closes the form,
        // completes its subject and clears the editor state.
        RxView.clicks(editObservationCancel)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(next -> {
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

        // Save writes the observation from the current state, then closes the form the same way as
        // cancel, without deleting.
        RxView.clicks(editObservationSave)
                .takeUntil(RxView.detaches(dialogView))
                .subscribe(next -> {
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
     * Writes a grabbed frame as the original JPEG at quality 80, a thumbnail and an annotated copy
     * at quality 85 with no annotations, records SHA-1 digests of each file and hands the record
     * to the sync manager. An IOException at any step is logged and nothing is handed over.
     */
    private void applyAssignmentImageMutation(String imageUuid, File imageFile, Bitmap imageBitmap, String videoUuid, Long videoPosition) {
        ImageAnnotated imageAnnotated = new ImageAnnotated();
        imageAnnotated.uuid = imageUuid;
        imageAnnotated.videoUuid = videoUuid;
        imageAnnotated.videoPos = videoPosition;
        File basePath = application.getFileLocationForImages();
        // The original file name is stored relative to the images base folder.
        imageAnnotated.imageOriginalFilename = FileUtil.getRelativePath(imageFile.getPath(), basePath.getPath());
        imageAnnotated.imageAnnotations = new ImageAnnotated.ImageAnnotation[0];

        try {
            // Store the image and thumbnail files on disk
            try (FileOutputStream originalStream = new FileOutputStream(imageFile)) {
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, originalStream);
            }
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
        // Existing observations keep their uuid; a new one gets a random uuid up front so images
        // captured before saving are filed under the same observation.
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
                    // Cancel, a back press included, deletes a new observation that got images;
                    // for a new one without images nothing was sent.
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

        // Subscribed after show() because getButton needs the shown dialog; the subject replays
        // the current state, so the button starts right. The rule matches the video form's, except
        // that RE with secondary UL needs no clock.
        subject.subscribe(currentState -> {
                    editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                            currentState.type != null
                                && currentState.position != null
                                && (!currentState.type.graded || (currentState.grade != null && currentState.grade.length() > 0))
                                && (!currentState.type.clock || ("RE".equals(currentState.type.code) && "UL".equals(currentState.secondary)) || (currentState.clock != null && currentState.clock.length() > 0))
                                && (!currentState.type.hasSecondarySelector() || currentState.type.allowSecondaryEmpty || (currentState.secondary != null && currentState.secondary.length() > 0))
                                && (!currentState.type.hasTertiary() || currentState.type.allowTertiaryEmpty || (currentState.tertiary != null && currentState.tertiary.length() > 0))
                    );
                },
                e -> Log.e("APPA", "state update failed"),
                () -> Log.d("APPA", "state update completed")
        );
    }

    /**
     * Sends one observation nested under the inspection uuid, observations and
     * editObservationUuid. It reads state.type.code directly, so it must only be called with a
     * type set, which the save button rules ensure.
     */
    private void createObservationFromState(Inspection inspection, EditObservationFormState state) {
        Map<String, Object> observation = new HashMap<>();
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

    /**
     * Fills the observation form from an existing observation, or leaves it blank for a new one,
     * then wires every field to update the shared state and emit it on the subject; the last
     * subscriber redraws grade icon, clock and remark. Choosing another type resets the
     * type-specific fields, and after the first emission each field change regenerates the remark
     * from the state.
     */
    private void prepareEditObservationForm(View rootView, Inspection inspection, Observation observation, EditObservationFormState obsState, BehaviorSubject<EditObservationFormState> stateSubject) {

        final Context context = rootView.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final String environment = inspection.getEnvironmentForObservation(observation);

        // A one-element array so the lambdas can change it. It holds the code of the observation
        // being edited, an old code converted as the type lookup below does; once cleared, any
        // later type choice, even the original one, resets the form.
        final String[] currentTypeCode = {observation != null ? currentObservationTypeCode(observation.type) : null};

        final AutoCompleteTextView typeEdit = rootView.findViewById(R.id.type_edittext);
        final EditText positionEdit = rootView.findViewById(R.id.position_edittext);
        positionEdit.setKeyListener(CustomDigitsKeyListener.getInstance(true, true));
        final EditText positionEndEdit = rootView.findViewById(R.id.position_end_edittext);
        positionEndEdit.setKeyListener(CustomDigitsKeyListener.getInstance(true, true));
        final View positionEndContainer = rootView.findViewById(R.id.position_end_container);
        final AutoCompleteTextView gradeEdit = rootView.findViewById(R.id.grade_edittext);
        final ImageView gradeIndicatorImage = rootView.findViewById(R.id.grade_indicator);
        final ClockButton clockButton = rootView.findViewById(R.id.clock_button);
        final TextInputLayout secondaryLayout = rootView.findViewById(R.id.secondary_textinputlayout);
        final TextInputLayout tertiaryLayout = rootView.findViewById(R.id.tertiary_textinputlayout);
        final AutoCompleteTextView secondaryEdit = rootView.findViewById(R.id.secondary_edittext);
        final AutoCompleteTextView tertiaryEdit = rootView.findViewById(R.id.tertiary_edittext);
        final EditText remarkEdit = rootView.findViewById(R.id.remark_edittext);

        // Dimension suggestions are copied from the stored list when the form opens and do not
        // follow later updates.
        List<String> storedDimensions = autocompleteValuesMap.containsKey("inspection_dimension") ? autocompleteValuesMap.get("inspection_dimension") : null;
        final ArrayList<String> dimensionList = storedDimensions != null ? new ArrayList<>(storedDimensions) : new ArrayList<String>();

        // Move clock values stored in the secondary field of RE observations to the clock field
        if (observation != null) {
            if ("RE".equals(observation.type)) {
                if ((observation.clock == null || observation.clock.length() == 0) && (observation.secondary != null && observation.secondary.length() > 0)) {
                    // Old KL codes become clock hours on the observation object itself, e.g. KL03
                    // becomes secondary KL with clock "3" and KL00 becomes clock "12".
                    switch (observation.secondary) {
                        case "KL00":
                            observation.clock = "12";
                            observation.secondary = "KL";
                            break;
                        case "KL03":
                            observation.clock = "3";
                            observation.secondary = "KL";
                            break;
                        case "KL06":
                            observation.clock = "6";
                            observation.secondary = "KL";
                            break;
                        case "KL09":
                            observation.clock = "9";
                            observation.secondary = "KL";
                            break;
                    }
                }
            }
        }

        if (observation != null) {
            obsState.type = observationTypeMap.get(currentObservationTypeCode(observation.type));
            // Only grades "1" to "4" carry over into the state, anything else becomes empty; an
            // ungraded or unknown type disables the grade field.
            if (obsState.type != null && obsState.type.graded) {
                if (observation.grade == null) {
                    obsState.grade = "";
                } else {
                    switch (observation.grade) {
                        case "4":
                        case "3":
                        case "2":
                        case "1":
                            obsState.grade = observation.grade;
                            break;
                        default:
                            obsState.grade = "";
                            break;
                    }
                }
            } else {
                gradeEdit.setEnabled(false);
            }
            obsState.clock = observation.clock == null ? "" : observation.clock;
            obsState.position = observation.position;
            obsState.remark = observation.remark;
            obsState.secondary = observation.secondary;
            obsState.tertiary = observation.tertiary;

            typeEdit.setText(obsState.type != null ? obsState.type.label + " (" + obsState.type.code + ")" : "");
            // Position shown with one decimal and a comma.
            positionEdit.setText(String.format("%.1f", observation.position).replace('.', ','));
            // The end position is loaded and shown only for span types.
            if (obsState.type != null && obsState.type.span) {
                obsState.positionEnd = observation.positionEnd;
                positionEndEdit.setText(String.format("%.1f", observation.positionEnd).replace('.', ','));
                positionEndContainer.setVisibility(View.VISIBLE);
            }
            if (obsState.type != null && obsState.type.hasGradeLabels()) {
                // Types with grade labels show the label at the grade's index in "", "1" to "4",
                // e.g. grade "2" shows the third label.
                gradeEdit.setText(translateUsingStringArrays(observation.grade, new String[]{"", "1", "2", "3", "4"}, obsState.type.secondaryLabels));
            } else {
                gradeEdit.setText(observation.grade);
            }
            if (obsState.type != null) {
                clockButton.setVisibility(obsState.type.clock ? View.VISIBLE : View.GONE);
                secondaryLayout.setVisibility(obsState.type.hasSecondarySelector() || obsState.type.hasSecondaryDimension() ? View.VISIBLE : View.GONE);
                if (obsState.type.hasSecondaryDimension()) {
                    secondaryEdit.setText(observation.secondary);
                    // Dimension secondaries are free text with suggestions; selector secondaries
                    // show the label matching the stored value and become a pick list.
                    setupSpinner(context, secondaryEdit, dimensionList, true);
                } else if (obsState.type.hasSecondarySelector()) {
                    secondaryEdit.setText(translateUsingStringArrays(observation.secondary, obsState.type.secondaryValues, obsState.type.secondaryLabels));
                    setupSpinner(context, secondaryEdit, obsState.type.secondaryLabels, false);
                } else {
                    secondaryEdit.setText("");
                }
                secondaryLayout.setHint(obsState.type.secondaryLabel);
                tertiaryLayout.setVisibility(obsState.type.hasTertiary() ? View.VISIBLE : View.GONE);
                tertiaryEdit.setText(obsState.type.hasTertiary() ? translateUsingStringArrays(observation.tertiary, obsState.type.tertiaryValues, obsState.type.tertiaryLabels) : "");
                tertiaryLayout.setHint(obsState.type.tertiaryLabel);
                if (obsState.type.hasTertiary()) {
                    setupSpinner(context, tertiaryEdit, obsState.type.tertiaryLabels, false);
                }
            }
        } else {
            gradeEdit.setEnabled(false);
        }

        // The type picker is a touch-to-open list of all selectable labels.
        setupSpinner(context, typeEdit, selectableObservationTypeLabels, false);

        setupGradeSpinner(context, gradeEdit, obsState.type, environment);

        // The grade text is set after the grade adapter is in place; "Ingen" stands for no grade
        // and the grade listener turns it back into an empty grade.
        if (observation != null && observation.grade != null) {
            switch (observation.grade) {
                case "4":
                case "3":
                case "2":
                case "1":
                    if (obsState.type != null && obsState.type.hasGradeLabels()) {
                        gradeEdit.setText(translateUsingStringArrays(observation.grade, new String[]{"", "1", "2", "3", "4"}, obsState.type.secondaryLabels));
                    } else {
                        gradeEdit.setText(observation.grade);
                    }
                    break;
                default:
                    gradeEdit.setText("Ingen");
            }
        } else {
            gradeEdit.setText("Ingen");
        }

        if (observation != null) {
            remarkEdit.setText(observation.remark);
        }

        // Clock popup: the editor starts at the state's clock, its label follows changes, and OK
        // writes the clock into the state, regenerates the remark once the form has emitted, and
        // emits; the soft keyboard is hidden while it is open.
        RxView.clicks(clockButton).takeUntil(RxView.detaches(clockButton)).subscribe(b -> {

            clockButton.requestFocus();

            View popupView = inflater.inflate(R.layout.popup_edit_clock, null);

            ClockEditor clockEditor = popupView.findViewById(R.id.clock_editor);
            View clockEditOkButton = popupView.findViewById(R.id.clock_edit_ok_button);
            TextView clockEditTextView = popupView.findViewById(R.id.clock_edit_text);
            clockEditor.onClockChange(c -> clockEditTextView.setText(c));
            clockEditor.setClock(obsState.clock);
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            popupWindow.showAsDropDown(clockButton);

            InputMethodManager inputMethodManager = (InputMethodManager) clockButton.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(clockButton.getWindowToken(), 0);

            RxView.clicks(clockEditOkButton).takeUntil(RxView.detaches(clockEditOkButton)).subscribe(c -> {
                obsState.clock = clockEditor.getClock();
                popupWindow.dismiss();

                if (!obsState.isFirstRun) {
                    obsState.remark = generateRemark(obsState);
                }

                stateSubject.onNext(obsState);
            });

        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        // The type is taken from the exact label text; until the text matches a label the type is
        // null and nothing else happens.
        RxTextView.textChanges(typeEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {

            // User selected observation type
            obsState.type = getObservationTypeForLabel(c.toString());

            // When an existing observation opens, the first emission carries its own type and
            // matches currentTypeCode, so its loaded values survive; a new observation has no
            // code, so its first type choice resets the fields.
            if (obsState.type != null && !obsState.type.code.equals(currentTypeCode[0])) {
                // reset form fields

                obsState.grade = "";
                obsState.clock = "";

                obsState.secondary = "";
                obsState.tertiary = "";

                if (!obsState.type.span) {
                    obsState.positionEnd = null;
                }

                currentTypeCode[0] = null;

                gradeEdit.setText("Ingen");
                gradeEdit.setEnabled(obsState.type.graded);
                setupGradeSpinner(context, gradeEdit, obsState.type, environment);
                clockButton.setClock(obsState.clock);
                clockButton.setVisibility(obsState.type.clock ? View.VISIBLE : View.GONE);
                positionEndContainer.setVisibility(obsState.type.span ? View.VISIBLE : View.GONE);
                secondaryLayout.setVisibility(obsState.type.hasSecondarySelector() || obsState.type.hasSecondaryDimension() ? View.VISIBLE : View.GONE);
                secondaryLayout.setHint(obsState.type.secondaryLabel);
                if (obsState.type.hasSecondaryDimension()) {
                    secondaryEdit.setText(obsState.secondary);
                    setupSpinner(context, secondaryEdit, dimensionList, true);
                    secondaryLayout.setHint(obsState.type.secondaryLabel);
                } else if (obsState.type.hasSecondarySelector()) {
                    secondaryEdit.setText(translateUsingStringArrays(obsState.secondary, obsState.type.secondaryValues, obsState.type.secondaryLabels));
                    setupSpinner(context, secondaryEdit, obsState.type.secondaryLabels, false);
                }
                tertiaryLayout.setVisibility(obsState.type.hasTertiary() ? View.VISIBLE : View.GONE);
                tertiaryEdit.setText(obsState.type.hasTertiary() ? translateUsingStringArrays(obsState.tertiary, obsState.type.tertiaryValues, obsState.type.tertiaryLabels) : "");
                if (obsState.type.hasTertiary()) {
                    setupSpinner(context, tertiaryEdit, obsState.type.tertiaryLabels, false);
                    tertiaryLayout.setHint(obsState.type.tertiaryLabel);
                }

                if (!obsState.isFirstRun) {
                    obsState.remark = generateRemark(obsState);
                }

                stateSubject.onNext(obsState);
            }
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        // With grade labels, the chosen label also sets secondary to its matching value, and a
        // label that starts with a digit and a space is cut to that digit, e.g. "3 text" gives
        // grade "3". "Ingen" becomes an empty grade.
        RxTextView.textChanges(gradeEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            String d = c.toString();
            if (obsState.type != null && obsState.type.hasGradeLabels()) {
                obsState.secondary = translateUsingStringArrays(d, obsState.type.secondaryLabels, obsState.type.secondaryValues);
                if (d.matches("\\d .*")) {
                    final int firstSpaceIndex = d.indexOf(' ');
                    d = d.substring(0, firstSpaceIndex);
                }
            }
            if ("Ingen".equals(d)) {
                obsState.grade = "";
            } else {
                obsState.grade = d;
            }

            if (!obsState.isFirstRun) {
                obsState.remark = generateRemark(obsState);
            }

            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(positionEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            String d = c.toString();
            // Accepts an optional minus, digits and an optional comma or dot fraction, e.g. "12,5"
            // gives 12.5; "12," or empty text gives null, which keeps saving disabled.
            if (d.matches("-?\\d+([,.]\\d+)?")) {
                obsState.position = Float.parseFloat(d.replace(',', '.'));
            } else {
                obsState.position = null;
            }

            if (!obsState.isFirstRun) {
                obsState.remark = generateRemark(obsState);
            }

            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(positionEndEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            String d = c.toString();
            if (d.matches("-?\\d+([,.]\\d+)?")) {
                obsState.positionEnd = Float.parseFloat(d.replace(',', '.'));
            } else {
                obsState.positionEnd = null;
            }

            if (!obsState.isFirstRun) {
                obsState.remark = generateRemark(obsState);
            }

            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        // The remark is stored exactly as typed and is not regenerated from this listener.
        RxTextView.textChanges(remarkEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            obsState.remark = c.toString();
            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        // Free-text secondaries are stored as typed; selector secondaries are stored as the value
        // at the chosen label's index, or empty when the text is not a label.
        RxTextView.textChanges(secondaryEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            if (obsState.type == null) {
                return;
            } else if (obsState.type.hasSecondaryDimension()) {
                obsState.secondary = c.toString();
            } else if (obsState.type.hasSecondarySelector()) {
                obsState.secondary = translateUsingStringArrays(c.toString(), obsState.type.secondaryLabels, obsState.type.secondaryValues);
            }

            if (!obsState.isFirstRun) {
                obsState.remark = generateRemark(obsState);
            }

            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(tertiaryEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            if (obsState.type == null) {
                return;
            }
            obsState.tertiary = translateUsingStringArrays(c.toString(), obsState.type.tertiaryLabels, obsState.type.tertiaryValues);

            if (!obsState.isFirstRun) {
                obsState.remark = generateRemark(obsState);
            }

            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        // Subscribed last: on subscription it replays the current state and clears isFirstRun, so
        // from then on field changes regenerate the remark. The remark field is set only when its
        // text differs, which stops the remark listener and this subscriber from calling each
        // other again.
        stateSubject.subscribe(s -> {
            switch (obsState.grade) {
                case "1":
                    gradeIndicatorImage.setImageResource(R.drawable.icon_observation_grade_1);
                    break;
                case "2":
                    gradeIndicatorImage.setImageResource(R.drawable.icon_observation_grade_2);
                    break;
                case "3":
                    gradeIndicatorImage.setImageResource(R.drawable.icon_observation_grade_3);
                    break;
                case "4":
                    gradeIndicatorImage.setImageResource(R.drawable.icon_observation_grade_4);
                    break;
                default:
                    gradeIndicatorImage.setImageDrawable(null);
            }
            clockButton.setClock(obsState.clock);

            if (!remarkEdit.getText().toString().equals(obsState.remark)) {
                remarkEdit.setText(obsState.remark);
            }

            obsState.isFirstRun = false;

        }, s -> Log.e("APPA", "state update failed"), () -> Log.d("APPA", "state update completed"));

        // An existing observation's images are shown in the editor's image container.
        if (observation != null) {
            fillImagesContainer(observation.images, inflater, editObservationImageContainer);
        }
    }

    /**
     * Edit dialog for start observations: remark, secondary choice and positions, saved through
     * saveObservationFromDialog. Ok needs a remark, a secondary and a position.
     */
    private void showEditStartInspectionDialog(final Inspection inspection, View rootView, Observation observation) {

        rootView.getRootView().requestFocus();

        final ModelSyncManager modelSyncManager = application.getModelSyncManager();

        final EditObservationFormState obsState = new EditObservationFormState();

        final BehaviorSubject<EditObservationFormState> stateSubject = BehaviorSubject.createDefault(obsState);

        final String uuid = (observation != null ? observation.uuid : UUID.randomUUID().toString());

        final LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        final View dialogElement = inflater.inflate(R.layout.dialog_edit_start_inspection, null);

        final EditText remarkEdit = dialogElement.findViewById(R.id.remark_edittext);
        final EditText positionEdit = dialogElement.findViewById(R.id.position_edittext);
        positionEdit.setKeyListener(CustomDigitsKeyListener.getInstance(true, true));
        final EditText positionEndEdit = dialogElement.findViewById(R.id.position_end_edittext);
        positionEndEdit.setKeyListener(CustomDigitsKeyListener.getInstance(true, true));
        final TextInputLayout secondaryLayout = dialogElement.findViewById(R.id.secondary_textinputlayout);
        final AutoCompleteTextView secondaryEdit = dialogElement.findViewById(R.id.secondary_edittext);

        if (observation != null) {
            obsState.remark = observation.remark;
            obsState.secondary = observation.secondary;
            // An existing start observation's type supplies the secondary hint and choices; a new
            // one has no type, so its secondary stays empty.
            obsState.type = observationTypeMap.get(currentObservationTypeCode(observation.type));
            secondaryLayout.setHint(obsState.type.secondaryLabel);
            secondaryEdit.setText(translateUsingStringArrays(observation.secondary, obsState.type.secondaryValues, obsState.type.secondaryLabels));
            setupSpinner(rootView.getContext(), secondaryEdit, obsState.type.secondaryLabels, false);
            remarkEdit.setText(observation.remark);
            positionEdit.setText(String.format("%.1f", observation.position).replace('.', ','));
            if (observation.positionEnd != null) {
                positionEndEdit.setText(String.format("%.1f", observation.positionEnd).replace('.', ','));
            }
        }

        this.editObservationUuid = uuid;
        this.editObservationImagesAdded = false;
        this.editObservationDialog = new AlertDialog.Builder(rootView.getContext())
                .setTitle(observation != null ? "Endre observasjon" : "Ny observasjon")
                .setView(dialogElement)
                .setPositiveButton("Ok", (d, i) -> saveObservationFromDialog(uuid, obsState, inspection, modelSyncManager, rootView, observation, d, i))
                .setNegativeButton("Avbryt", (dialog, which) -> {
                    dialog.cancel();
                })
                .setOnDismissListener(d -> {
                    this.editObservationUuid = null;
                    this.editObservationDialog = null;
                    this.editObservationImageContainer = null;
                })
                .create();

        this.editObservationDialog.show();

        RxTextView.textChanges(remarkEdit).takeUntil(RxView.detaches(dialogElement)).subscribe(c -> {
            obsState.remark = c.toString();
            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(secondaryEdit).takeUntil(RxView.detaches(dialogElement)).subscribe(c -> {
            // Without a type every secondary text becomes empty, so Ok stays disabled.
            obsState.secondary = obsState.type != null ? translateUsingStringArrays(c.toString(), obsState.type.secondaryLabels, obsState.type.secondaryValues) : "";
            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(positionEdit).takeUntil(RxView.detaches(dialogElement)).subscribe(c -> {
            String d = c.toString();
            if (d.matches("-?\\d+([,.]\\d+)?")) {
                obsState.position = Float.parseFloat(d.replace(',', '.'));
            } else {
                obsState.position = null;
            }
            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(positionEndEdit).takeUntil(RxView.detaches(dialogElement)).subscribe(c -> {
            String d = c.toString();
            if (d.matches("-?\\d+([,.]\\d+)?")) {
                obsState.positionEnd = Float.parseFloat(d.replace(',', '.'));
            } else {
                obsState.positionEnd = null;
            }
            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        stateSubject.subscribe(s -> {
            // The remark listener above has already copied the field's text into the state by the
            // time this subscribes, so the rule reads current values.
            this.editObservationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(obsState.remark.length() > 0 && obsState.secondary != null && obsState.secondary.length() > 0 && obsState.position != null);
            if (!remarkEdit.getText().toString().equals(obsState.remark)) {
                remarkEdit.setText(obsState.remark);
            }
        }, s -> Log.e("APPA", "State update failure", s), () -> Log.d("APPA", "State update completed"));

        final View addImageButton = dialogElement.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(b -> {
            activity.runImageCapture(inspection.uuid, uuid);
        });

        this.editObservationImageContainer = dialogElement.findViewById(R.id.images_container);
        if (observation != null) {
            fillImagesContainer(observation.images, inflater, editObservationImageContainer);
        }
    }

    /**
     * Sends uuid, remark, secondary and positions for the observation and, in the same part
     * update, sets the inspection's title to the remark; the type is not sent.
     */
    void saveObservationFromDialog(String observationUuid, EditObservationFormState editObservationFormState, Inspection part, ModelSyncManager mSyncManager, View rootView, Observation observation, DialogInterface dialog, int id) {

        Map<Object, Object> minimalObservationMap = new HashMap<>();
        minimalObservationMap.put("uuid", observationUuid);
        minimalObservationMap.put("remark", editObservationFormState.remark);
        minimalObservationMap.put("secondary", editObservationFormState.secondary);
        minimalObservationMap.put("position", editObservationFormState.position);
        minimalObservationMap.put("positionEnd", editObservationFormState.positionEnd);

        Map<String, Object> observationsMap = new HashMap<>();
        observationsMap.put(observationUuid, minimalObservationMap);

        Map<String, Object> inspectionMap = new HashMap<>();
        inspectionMap.put("observations", observationsMap);
        inspectionMap.put("title", editObservationFormState.remark);

        Map<String, Object> partsMap = new HashMap<>();
        partsMap.put(part.uuid, inspectionMap);

        mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));

        dialog.dismiss();

        Toast.makeText(rootView.getContext(), "Observasjonen ble lagret.", Toast.LENGTH_LONG).show();
    }

    /** The current code for an observation type code, an old code converted through oldObservationTypeConversions. */
    private String currentObservationTypeCode(String code) {
        return oldObservationTypeConversions.containsKey(code) ? oldObservationTypeConversions.get(code) : code;
    }

    /**
     * Inverse of the "label (code)" picker format; null for any other text, including partial
     * input.
     */
    private ObservationType getObservationTypeForLabel(String label) {
        for (Map.Entry<String, ObservationType> entry : observationTypeMap.entrySet()) {
            if (label.equals(entry.getValue().label + " (" + entry.getValue().code + ")")) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Maps a value to the entry at the same index in a parallel array, e.g. keys "a", "b" and
     * values "A", "B" turn "b" into "B". No match, a null array, or a matching key past the end of
     * values gives ""; a null code matches a null key.
     */
    private String translateUsingStringArrays(String code, String[] keys, String[] values) {
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; i++) {
                if (values.length <= i) {
                    continue;
                }
                if (keys[i] == code || (keys[i] != null && keys[i].equals(code))) {
                    return values[i];
                }
            }
        }
        return "";
    }

    /**
     * Builds the grade list, "Ingen" and "1" to "4" by default or the type's grade labels,
     * coloring each entry by its first character so a label starting "3" shares grade 3's color;
     * other entries are white. Typing is disabled and any touch opens the list.
     */
    private void setupGradeSpinner(Context context, AutoCompleteTextView grade, ObservationType currentObservationType, String environment) {
        String[] grades = {"Ingen", "1", "2", "3", "4"};

        if (currentObservationType != null && currentObservationType.hasGradeLabels()) {
            grades = currentObservationType.secondaryLabels;
        }

        Resources res = context.getResources();
        int[] colors = new int[grades.length];
        for (int i = 0; i < grades.length; i++) {
            // Empty labels switch on the null character and take the default white.
            switch (grades[i].length() > 0 ? grades[i].charAt(0) : '\0') {
                case '1':
                    colors[i] = res.getColor(R.color.observation_grading_1);
                    break;
                case '2':
                    colors[i] = res.getColor(R.color.observation_grading_2);
                    break;
                case '3':
                    colors[i] = res.getColor(R.color.observation_grading_3);
                    break;
                case '4':
                    colors[i] = res.getColor(R.color.observation_grading_4);
                    break;
                default:
                    colors[i] = 0xFFFFFFFF;
            }
        }

        GradeArrayAdapter adapter = new GradeArrayAdapter(context, colors, grades);

        grade.setKeyListener(null);
        grade.setAdapter(adapter);

        RxView.touches(grade).subscribe(motionEvent -> grade.showDropDown());

    }

    /**
     * Applies the activity's editable flag to the remark and conclusion fields of live pages. It
     * also records each part's current revision, so the next refresh skips parts whose revision
     * has not moved since.
     */
    public void updateEditable() {
        for (AssignmentPart part : assignmentParts) {
            String partUuid = part.uuid;
            if (!uuidToViewMap.containsKey(partUuid)) {
                continue;
            }
            uuidToLastKnownPartRevisionMap.put(partUuid, part.revision);
            View rootView = uuidToViewMap.get(partUuid);
            switch (part.type) {
                case inspection:
                    rootView.findViewById(R.id.remark_edittext).setEnabled(activity.assignmentEditable);
                    rootView.findViewById(R.id.conclusion_edittext).setEnabled(activity.assignmentEditable);
                    break;
                case pumping:
                    rootView.findViewById(R.id.remark_edittext).setEnabled(activity.assignmentEditable);
                    break;
            }
        }
    }

    /**
     * Array form of setupSpinner, wrapped with Arrays.asList.
     */
    private void setupSpinner(Context context, AutoCompleteTextView view, String[] strings, boolean makeItAutoCompleteView) {
        setupSpinner(context, view, Arrays.asList(strings), makeItAutoCompleteView);
    }

    /**
     * Turns an AutoCompleteTextView into a chooser: with exactly one choice it is filled in and
     * disabled; otherwise it becomes a filtering autocomplete that opens on focus, or a read-only
     * list that opens on touch.
     */
    private void setupSpinner(Context context, AutoCompleteTextView view, List<String> strings, boolean makeItAutoCompleteView) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinneritem_simple, strings);
        if (strings.size() == 1) {
            view.setText(strings.get(0));
            view.setEnabled(false);
        } else {
            view.setAdapter(adapter);
            if (makeItAutoCompleteView) {
                // Threshold 1 starts filtering after one typed character.
                view.setThreshold(1);
                view.setOnTouchListener(null);
                view.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                
                RxView.focusChanges(view)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(focused -> {
                        if (focused) {
                            view.showDropDown();
                        }
                    });
            } else {
                view.setOnFocusChangeListener(null);
                view.setKeyListener(null);

                RxView.touches(view)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(motionEvent -> view.showDropDown());
            }
        }
    }

    /**
     * Binds one text field to a part field: the constructor shows the initial value, sets up
     * suggestions and sends each changed text as a mutation, while updateValue pushes model values
     * in unless the field has focus.
     */
    private class EditTextBinder extends Binder<String> {
        String currentValue;
        private EditText editText;
        private boolean emulateSpinner;
        ArrayAdapter<String> adapter;

        EditTextBinder(String parentAssignmentPartUuid, String field, String initialValue, View rootView, int viewResourceId, Object valuesProviderOrArrayOfValues, boolean emulateSpinner) {
            this(parentAssignmentPartUuid, field, initialValue, rootView, (EditText) rootView.findViewById(viewResourceId), valuesProviderOrArrayOfValues, emulateSpinner);
        }

        EditTextBinder(String parentAssignmentPartUuid, String field, String initialValue, View rootView, EditText editText, Object valuesProviderOrArrayOfValues, boolean emulateSpinner) {
            super();
            this.editText = editText;
            ModelSyncManager mSyncManager = application.getModelSyncManager();
            // currentValue starts as the shown text, so the field's initial emission on subscribe
            // matches it and sends nothing.
            this.currentValue = initialValue != null ? initialValue : "";
            editText.setText(currentValue);
            if (valuesProviderOrArrayOfValues != null) {
                // A String names an autocomplete list whose values stream in through
                // getAutocompleteValueSubject; the field must then be an AutoCompleteTextView.
                if (valuesProviderOrArrayOfValues instanceof String) {
                    adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple);
                    ((AutoCompleteTextView) editText).setAdapter(adapter);
                    String autoCompleteType = (String) valuesProviderOrArrayOfValues;
                    getAutocompleteValueSubject(autoCompleteType)
                        .takeUntil(RxView.detaches(editText))
                        .subscribe(values -> {
                                adapter.clear();
                                adapter.addAll(values);
                        });

                    RxView.focusChanges(editText)
                        .takeUntil(RxView.detaches(editText))
                        .subscribe(hasFocus -> {
                            if (hasFocus) {
                                ((AutoCompleteTextView) editText).showDropDown();
                            }
                        });
                } else if(valuesProviderOrArrayOfValues instanceof String[]) {

                    if (emulateSpinner) {
                        adapter = new NoFilterArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple, (String[]) valuesProviderOrArrayOfValues);
                    } else {
                        adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple, (String[]) valuesProviderOrArrayOfValues);
                    }
                    ((AutoCompleteTextView) editText).setAdapter(adapter);

                    if (emulateSpinner) {
                        // Pick lists take no typing; a click shows the list and hides the
                        // keyboard.
                        editText.setKeyListener(null);
                        RxView.clicks(editText)
                                .takeUntil(RxView.detaches(editText))
                                .subscribe(unit -> {
                                    ((AutoCompleteTextView) editText).showDropDown();
                                    InputMethodManager inputManager =
                                            (InputMethodManager)
                                                    rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                });
                    }
                    RxView.focusChanges(editText)
                            .takeUntil(RxView.detaches(editText))
                            .subscribe(hasFocus -> {
                                if (hasFocus) {
                                    ((AutoCompleteTextView) editText).showDropDown();
                                    if (emulateSpinner) {
                                        InputMethodManager inputManager =
                                                (InputMethodManager)
                                                        rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                    }
                                }
                            });
                }
            }
            RxTextView.textChanges(editText)
                    .takeUntil(RxView.detaches(editText))
                    .subscribe(text -> {
                        String newText = text.toString();
                        // The field name routes the value: "video.<uuid>.name" nests under videos
                        // and the video uuid, "checklist_fields.<key>" under checklist_fields with
                        // the 17-character prefix cut off, and anything else is a direct part
                        // field.
                        if (this.currentValue == null || !this.currentValue.equals(newText)) {
                            Map<String, Object> valuesToUpdate = new HashMap<>();
                            if (field.length() > 6 && "video.".equals(field.substring(0, 6))) {
                                String[] fieldParts = field.split("\\.");
                                if (fieldParts.length == 3 && "name".equals(fieldParts[2])) {
                                    String videoUuid = fieldParts[1];
                                    Map<String, Object> videoMap = new HashMap<>();

                                    currentValue = newText;
                                    videoMap.put("name", newText);

                                    Map<String, Object> uuidToVideoMap = new HashMap<>();
                                    uuidToVideoMap.put(videoUuid, videoMap);

                                    valuesToUpdate.put("videos", uuidToVideoMap);
                                }
                            } else if (field.startsWith("checklist_fields.")) {
                                Map<String, Object> checklistFieldsMap = new HashMap<>();

                                currentValue = newText;
                                checklistFieldsMap.put("value", newText);

                                Map<String, Object> uuidToChecklistFieldsMap = new HashMap<>();
                                uuidToChecklistFieldsMap.put(field.substring(17), checklistFieldsMap);

                                valuesToUpdate.put("checklist_fields", uuidToChecklistFieldsMap);
                            } else {
                                currentValue = newText;
                                valuesToUpdate.put(field, newText);
                            }

                            Map<String, Object> partsMap = new HashMap<>();
                            partsMap.put(parentAssignmentPartUuid, valuesToUpdate);

                            // Each change is sent at once, one mutation per text change.
                            mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
                        }
                    });
        }

        @Override
        void updateValue(String newValue) {
            // Skipped while the field is focused, so model values never overwrite what the user is
            // typing, and when the value is unchanged.
            if (!this.currentValue.equals(newValue) && !editText.isFocused()) {
                currentValue = newValue;
                editText.setText(newValue);
            }
        }
    }

    /**
     * Binds a Spinner to a part field through parallel arrays: options are shown and the value at
     * the same index is saved.
     */
    private class SpinnerBinder extends Binder<Object> {
        Spinner spinner;
        Object[] values;
        Object currentValue;
        int currentPosition;
        ArrayAdapter<String> adapter;

        SpinnerBinder(String parentAssignmentPartUuid, String field, Object initialValue, String[] options, Object[] values, View rootView, int spinnerViewResourceId) {
            this(parentAssignmentPartUuid, field, initialValue, options, values, rootView, (Spinner) rootView.findViewById(spinnerViewResourceId));
        }

        SpinnerBinder(String parentAssignmentPartUuid, String field, Object initialValue, String[] options, Object[] values, View rootView, Spinner spinner) {
            super();
            ModelSyncManager mSyncManager = application.getModelSyncManager();
            this.currentValue = initialValue;
            this.values = values;
            // An unknown initial value selects position 0; nothing is sent for it because the
            // spinner's first selection event equals currentPosition.
            currentPosition = getValuePosition(initialValue);
            this.spinner = spinner;
            adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple);
            adapter.addAll(options);
            spinner.setAdapter(adapter);
            spinner.setSelection(currentPosition);

            RxAdapterView.itemSelections(spinner)
                    .takeUntil(RxView.detaches(spinner))
                    .subscribe(position -> {
                        // Only a position change sends, e.g. moving from 0 to 2 saves values[2].
                        if (position != currentPosition) {
                            currentValue = values[position];
                            currentPosition = position;
                            Map<String, Object> valuesToUpdate = new HashMap<>();
                            if (field.startsWith("checklist_fields.")) {
                                Map<String, Object> checklistFieldsMap = new HashMap<>();

                                checklistFieldsMap.put("value", currentValue);

                                Map<String, Object> uuidToChecklistFieldsMap = new HashMap<>();
                                uuidToChecklistFieldsMap.put(field.substring(17), checklistFieldsMap);

                                valuesToUpdate.put("checklist_fields", uuidToChecklistFieldsMap);
                            } else {
                                valuesToUpdate.put(field, currentValue);
                            }
                            Map<String, Object> partsMap = new HashMap<>();
                            partsMap.put(parentAssignmentPartUuid, valuesToUpdate);

                            mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
                        }
                    });
        }

        // Falls back to the first position when the value is not among the values.
        int getValuePosition(Object value) {
            int position = 0;
            while (position < values.length) {
                Object valueAtPos = values[position];
                if (valueAtPos == value || valueAtPos != null && valueAtPos.equals(value)) {
                    return position;
                }
                position++;
            }
            return 0;
        }

        @Override
        void updateValue(Object newValue) {
            // Values are compared by identity, then equals. currentPosition is set before
            // setSelection, so the selection event it causes matches and sends nothing.
            if (currentValue != newValue && (currentValue == null || !currentValue.equals(newValue))) {
                currentValue = newValue;
                int position = getValuePosition(currentValue);
                currentPosition = position;
                spinner.setSelection(position);
            }
        }
    }

    /**
     * Maps five radio buttons to manhole types; checking one sends manhole_type, and updateValue
     * checks the button for the model value and clears the others.
     */
    private class ManholeRadioButtonsBinder extends Binder<Pumping.ManholeType> {
        Map<RadioButton, Pumping.ManholeType> radioButtonsToManholeTypeMap;
        Pumping.ManholeType currentValue;

        ManholeRadioButtonsBinder(String targetAssignmentUuid, String partUuid, Pumping.ManholeType initialValue, View rootView) {
            super();
            ModelSyncManager mSyncManager = application.getModelSyncManager();
            radioButtonsToManholeTypeMap = new HashMap<>();
            radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_fatseparator), Pumping.ManholeType.fatSeparator);
            radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_oilseparator), Pumping.ManholeType.oilSeparator);
            radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_sludgeseparator), Pumping.ManholeType.sludgeSeparator);
            radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_minitreatmentfacility), Pumping.ManholeType.miniTreatmentFacility);
            radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_other), Pumping.ManholeType.other);

            currentValue = initialValue;

            for (Map.Entry<RadioButton, Pumping.ManholeType> entry : radioButtonsToManholeTypeMap.entrySet()) {
                if (entry.getValue() == currentValue) {
                    entry.getKey().setChecked(true);
                }

                RxCompoundButton.checkedChanges(entry.getKey())
                    .takeUntil(RxView.detaches(entry.getKey()))
                    .subscribe(isChecked -> {
                        // currentValue is not changed here; it follows only when the model value
                        // comes back through updateValue.
                        if (isChecked && entry.getValue() != currentValue) {
                            Map<String, Object> valuesToUpdate = new HashMap<>();

                            valuesToUpdate.put("manhole_type", entry.getValue());

                            Map<String, Object> partsMap = new HashMap<>();
                            partsMap.put(partUuid, valuesToUpdate);

                            mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(targetAssignmentUuid, "parts", partsMap));
                        }
                    });
            }
        }

        @Override
        void updateValue(Pumping.ManholeType newValue) {
            if (currentValue == null || !currentValue.equals(newValue)) {
                currentValue = newValue;
                for (Map.Entry<RadioButton, Pumping.ManholeType> entry : radioButtonsToManholeTypeMap.entrySet()) {
                    // A value that no button maps to, null included, leaves every button
                    // unchecked.
                    entry.getKey().setChecked(entry.getValue() == currentValue);
                }
            }
        }
    }

    /**
     * Passes the choices and initial value to the MultiSpinner and sends the selection string
     * whenever it differs from the last known one.
     */
    private class MultiSpinnerBinder extends Binder<Object> {
        MultiSpinner spinner;
        ArrayAdapter<String> adapter;
        String currentValue;
        String[] texts;

        MultiSpinnerBinder(String parentAssignmentPartUuid, String field, String initialValue, String[] options, View rootView, int spinnerViewResourceId) {
            this(parentAssignmentPartUuid, field, initialValue, options, rootView, (MultiSpinner) rootView.findViewById(spinnerViewResourceId));
        }

        MultiSpinnerBinder(String parentAssignmentPartUuid, String field, String initialValue, String[] options, View rootView, MultiSpinner spinner) {
            super();
            ModelSyncManager mSyncManager = application.getModelSyncManager();
            this.currentValue = initialValue;
            this.texts = options;
            this.spinner = spinner;
            spinner.setItems(Arrays.asList(options), initialValue, selection -> {
                if (!selection.equals(currentValue)) {
                    Map<String, Object> valuesToUpdate = new HashMap<>();
                    if (field.startsWith("checklist_fields.")) {
                        Map<String, Object> checklistFieldsMap = new HashMap<>();

                        checklistFieldsMap.put("value", selection);

                        Map<String, Object> uuidToChecklistFieldsMap = new HashMap<>();
                        uuidToChecklistFieldsMap.put(field.substring(17), checklistFieldsMap);

                        valuesToUpdate.put("checklist_fields", uuidToChecklistFieldsMap);
                    } else {
                        valuesToUpdate.put(field, selection);
                    }
                    Map<String, Object> partsMap = new HashMap<>();
                    partsMap.put(parentAssignmentPartUuid, valuesToUpdate);

                    mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));

                    currentValue = selection;
                }
            });

        }

        @Override
        void updateValue(Object newValue) {
            // null from the model is shown as an empty selection. The shown value becomes the
            // current one, so choosing the earlier value again is sent.
            String newStringValue= (newValue != null ? newValue.toString() : "");
            currentValue = newStringValue;
            spinner.updateValue(newStringValue);
        }
    }

    /**
     * Boolean binder; the checkbox's first change emission equals the initial value and sends
     * nothing.
     */
    private class CheckBoxBinder extends Binder<Boolean> {
        boolean currentValue;
        private final CheckBox checkBox;

        CheckBoxBinder(String parentAssignmentPartUuid, String field, boolean initialValue, View rootView, int checkboxViewResourceId) {
            super();
            ModelSyncManager mSyncManager = application.getModelSyncManager();
            currentValue = initialValue;
            checkBox = rootView.findViewById(checkboxViewResourceId);
            checkBox.setChecked(currentValue);

            RxCompoundButton.checkedChanges(checkBox)
                    .takeUntil(RxView.detaches(checkBox))
                    .subscribe(isChecked -> {
                        if (currentValue != isChecked) {
                            Map<String, Object> valuesToUpdate = new HashMap<>();

                            currentValue = isChecked;
                            valuesToUpdate.put(field, isChecked);

                            Map<String, Object> partsMap = new HashMap<>();
                            partsMap.put(parentAssignmentPartUuid, valuesToUpdate);

                            mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
                        }
                    });
        }

        @Override
        void updateValue(Boolean newValue) {
            // currentValue is set before the checkbox, so the change event this causes matches and
            // sends nothing.
            if (newValue != currentValue) {
                checkBox.setChecked(currentValue = newValue);
            }
        }
    }

    /**
     * Flushing pages get only their layout; no fields are bound.
     */
    private void instantiateFlushingItem(View rootView, Flushing flushing) {

    }

    /**
     * Adapter over fixed labels and colors. Position 0 uses the plain item layout and the rest the
     * grade layout, each position with its own view type so a recycled view always comes from the
     * same layout.
     */
    private class GradeArrayAdapter extends ArrayAdapter<String> {
        private int[] colors;
        private String[] labels;

        GradeArrayAdapter(Context context, int[] colors, String[] labels) {
            super(context, 0);
            this.colors = colors;
            this.labels = labels;
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public String getItem(int position) {
            return labels[position];
        }

        @Override
        public int getViewTypeCount() {
            // One view type per position keeps a convertView from another position's layout from
            // being reused.
            return this.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                if (position == 0) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.spinneritem_simple, parent, false);
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.spinneritem_grade, parent, false);
                }
            }
            ((TextView) view).setText(labels[position]);
            // The entry's color becomes its background, white for entries without a grade digit.
            view.setBackgroundColor(colors[position]);
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

}
