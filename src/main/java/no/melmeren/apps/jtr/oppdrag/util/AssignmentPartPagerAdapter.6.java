package no.melmeren.apps.jtr.oppdrag.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

/**
 * Pager adapter for assignment parts. Each page's state lives in maps keyed by the page's uuid
 * string, and the methods here draw a single tank or feature marker on the shared map.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {
    private AssignmentActivity activity;
    private JtrApplication application;
    private String assignmentUuid;

    GoogleMap map = null;
    Marker mapMarker = null;
    NorkartWMSFeatureInfo.Feature selectedFeature = null;


    /**
     * If either tank coordinate is null or empty, any existing marker is removed and the camera is
     * left where it is.
     */
    private void placeTankMarker(WasteDisposalsContainingAssignmentPart assignmentPart, boolean positionCamera, boolean animateCamera) {
        if(assignmentPart.tank_lat == null || assignmentPart.tank_lat.length() == 0 || assignmentPart.tank_lon == null || assignmentPart.tank_lon.length() == 0) {
            removeTankMarker();
            return;
        }

        placeTankMarker(assignmentPart.tank_lat, assignmentPart.tank_lon, positionCamera, animateCamera);
    }

    /**
     * Both strings must be plain decimal numbers such as "59.91". Double.parseDouble throws
     * NumberFormatException for anything else.
     */
    private void placeTankMarker(String lat, String lon, boolean positionCamera, boolean animateCamera) {
        double latValue = Double.parseDouble(lat);
        double lonValue = Double.parseDouble(lon);
        placeTankMarker(new LatLng(latValue, lonValue), positionCamera, animateCamera);
    }

    /**
     * Requires map to be set; it is null until assigned. Zoom 16 is street level. The old marker
     * is removed after the camera move and just before the new one is added, so only one marker
     * exists.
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
     * Vector drawables cannot be passed to BitmapDescriptorFactory directly, so the drawable is
     * rasterised at its intrinsic size. Bitmap.createBitmap throws if either dimension is zero or
     * negative, so the drawable needs a positive intrinsic size.
     */
    private BitmapDescriptor getBitmapDescriptor(int resourceId) {
        Drawable vectorDrawable = activity.getDrawable(resourceId);
        int h = vectorDrawable.getIntrinsicHeight();
        int w = vectorDrawable.getIntrinsicWidth();
        // Without bounds the drawable draws into an empty rectangle and the bitmap stays blank.
        vectorDrawable.setBounds(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * The marker is fully transparent (alpha 0), so only its info window shows. The anchor (.5, 1)
     * puts the window at the marker's bottom centre, which is the tapped position itself.
     */
    private void placeFeatureMarker(LatLng position, NorkartWMSFeatureInfo.Feature feature ) {
        // The feature marker shares the mapMarker slot with the tank marker, so at most one of
        // them is on the map at a time.
        removeTankMarker();
        // Set before showInfoWindow so the chosen feature is already in place when the window is
        // drawn.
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
     * Missing values are shown as empty text rather than "null".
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
        // A coordinate pair is shown only when both halves are present, as "lat,lon", for example
        // "59.91,10.75". A lone half shows nothing.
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
     * Passing null creates a new disposal; passing an existing one edits it.
     */
    private void showWasteDisposalEditorDialog(View positionView, String assignmentPartUuid, WasteDisposal wasteDisposal) {
        // Editing reuses the existing uuid so the mutation overwrites that entry. A new disposal
        // gets a random uuid and is added beside the others.
        final String wasteDisposalUuid = wasteDisposal != null ? wasteDisposal.uuid : UUID.randomUUID().toString();

        ArrayAdapter<String> wasteTypeAdapter = new ArrayAdapter<String>(activity, R.layout.spinneritem_simple, new ArrayList<String>());
        ArrayAdapter<String> disposalLocationAdapter = new ArrayAdapter<String>(activity, R.layout.spinneritem_simple, new ArrayList<String>());

        // Index 0 belongs to the waste type field and index 1 to the disposal location field.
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
                    // Names typed freely are still saved. When a name matches no known type or
                    // location, its id is stored as 0 next to the typed name.
                    WasteType wasteType = getWasteTypeByName(wasteTypeName);
                    String disposalLocationName = disposalLocationEditText.getText().toString();
                    DisposalLocation disposalLocation = getDisposalLocationByName(disposalLocationName);

                    Map<String, Object> disposalValues = new HashMap<>();
                    disposalValues.put("uuid", wasteDisposalUuid);
                    disposalValues.put("disposal_location_id", disposalLocation != null ? disposalLocation.id : 0 );
                    disposalValues.put("disposal_location_name", disposalLocationName);
                    disposalValues.put("waste_type_id", wasteType != null ? wasteType.id : 0 );
                    disposalValues.put("waste_type_name", wasteTypeName);
                    // The amount is stored as the raw text of the field, not as a number.
                    disposalValues.put("amount", amountEditText.getText().toString() );
                    disposalValues.put("comment", commentEditText.getText().toString() );
                    Map<String, Map<String, Object>> partWasteDisposals = new HashMap<>();
                    partWasteDisposals.put(wasteDisposalUuid, disposalValues);
                    Map<String, Object> partValues = new HashMap<>();
                    partValues.put("waste_disposals", partWasteDisposals);
                    Map<String, Object> updateValues = new HashMap<>();
                    updateValues.put(assignmentPartUuid, partValues);
                    // The update nests as parts → part uuid → waste_disposals → disposal uuid →
                    // values. Only this one disposal of this one part is sent.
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

        // The dialog is shown before the listeners and adapters are attached. Its view is
        // therefore attached already when the subscriptions start, and they stop once it detaches.
        wasteDisposalDlg.create().show();

        // textChanges emits the current text right away and then on every edit. Each edit rebuilds
        // the disposal location suggestions from the chosen waste type.
        RxTextView.textChanges( wasteTypeEditText )
                .takeUntil( RxView.detaches(wasteDisposalEditDlgView))
                .subscribe(cs -> {
                    WasteType wasteType = getWasteTypeByName(cs.toString());
                    List<String> disposalLocationNames = getFilteredDisposalLocationNames(wasteType);
                    disposalLocationAdapter.clear();
                    disposalLocationAdapter.addAll(disposalLocationNames);

                    if( !ignoreFirstEvent[0] ) {
                        ignoreFirstEvent[0] = false;
                        if ("".equals(cs.toString())) {
                            wasteTypeEditText.showDropDown();
                        }
                    }


                });

        // This is the mirror of the listener above. Each edit to the location narrows the waste
        // type suggestions.
        RxTextView.textChanges( disposalLocationEditText )
                .takeUntil( RxView.detaches(wasteDisposalEditDlgView))
                .subscribe(cs -> {
                    DisposalLocation disposalLocation = getDisposalLocationByName(cs.toString());
                    List<String> wasteTypeNames = getFilteredWasteTypeNames(disposalLocation);
                    wasteTypeAdapter.clear();
                    wasteTypeAdapter.addAll(wasteTypeNames);
                    if( !ignoreFirstEvent[1] ) {
                        ignoreFirstEvent[1] = false;
                        if ("".equals(cs.toString())) {
                            disposalLocationEditText.showDropDown();
                        }
                    }

                });

        // The first suggestion lists come from the disposal's saved names. For a new disposal they
        // come from a null lookup.
        List<String> disposalLocationNames = getFilteredDisposalLocationNames( getWasteTypeByName( wasteDisposal != null ? wasteDisposal.waste_type_name : null ) );
        disposalLocationAdapter.clear();
        disposalLocationAdapter.addAll(disposalLocationNames);
        disposalLocationEditText.setAdapter(disposalLocationAdapter);

        List<String> wasteTypeNames = getFilteredWasteTypeNames( getDisposalLocationByName( wasteDisposal != null ? wasteDisposal.disposal_location_name : null ) );
        wasteTypeAdapter.clear();
        wasteTypeAdapter.addAll(wasteTypeNames);
        wasteTypeEditText.setAdapter(wasteTypeAdapter);

        // Setting the text here fires both listeners, so both suggestion lists are rebuilt from
        // the loaded values.
        if(wasteDisposal != null) {
            wasteTypeEditText.setText(wasteDisposal.waste_type_name);
            disposalLocationEditText.setText(wasteDisposal.disposal_location_name);
            amountEditText.setText(wasteDisposal.amount);
            amountEditText.setKeyListener(CustomDigitsKeyListener.getInstance(false, true));
            commentEditText.setText(wasteDisposal.comment);
        }
    }


    @Override
    public void destroyItem(ViewGroup container, int positionIndex, Object object) {
        // The page object is used as the key into every String-keyed map, so it must be the same
        // uuid string the page's entries were stored under.
        View positionView = uuidToViewMap.get(object);
        // Every per-page map is cleared here. A map added to this class must also be cleared here,
        // or it keeps binders and views of destroyed pages.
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
        ViewParent parent = positionView.getParent();
        if( parent instanceof ViewGroup ) {
            ((ViewGroup) parent).removeView(positionView);
        }

    }


    /**
     * Each map below is keyed by page uuid and holds that page's entries until destroyItem removes
     * them.
     */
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

    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();
}
