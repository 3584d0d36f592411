package no.melmeren.apps.jtr.oppdrag.util;
import android.graphics.Point;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.NorkartFacility;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentPartWasteDisposalMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

/**
 * Pager adapter over assignment parts. It also hosts the tank-position map dialog, whose map view
 * needs the host's lifecycle forwarded by hand.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {

    private List<AssignmentPart> assignmentParts;
    private JtrApplication application;
    private AssignmentActivity activity;

    private String assignmentUuid;
    private Assignment assignment;

    /**
     * Only one location dialog's map is tracked at a time. Opening a second dialog replaces these
     * references.
     */
    MapView mapView = null;
    GoogleMap map = null;
    NorkartWMSFeatureInfo.Feature selectedFeature = null;

    LatLng updatedLocation = null;

    boolean isUpdatingLocation;
    boolean isNewLocationPlaced;

    Bundle savedInstanceState = null;

    /**
     * These flags mirror the host's lifecycle. They are read when a location dialog opens, to
     * replay state onto its map view, and again on dismiss, to wind it down.
     */
    boolean created = false;
    boolean started = false;
    boolean resumed = false;

    /**
     * Rebuilds one row per waste disposal. Missing or empty fields fall back to fixed texts, and a
     * non-empty amount gets a " tonn" suffix, so "2.5" is shown as "2.5 tonn". A non-empty comment
     * is appended in parentheses.
     */
    private void fillWasteDisposalListView(View cardView, WasteDisposalsContainingAssignmentPart part) {
        ViewGroup wasteDisposalList = cardView.findViewById(R.id.waste_disposal_list);
        if (wasteDisposalList != null) {
            LayoutInflater inflater = LayoutInflater.from(cardView.getContext());
            Map<String, WasteDisposal> wasteDisposals = part.waste_disposals;

            // The list is cleared first so that calling this again does not duplicate rows.
            wasteDisposalList.removeAllViews();

            if (wasteDisposals != null) {
                for (Map.Entry<String, WasteDisposal> entry : wasteDisposals.entrySet()) {
                    WasteDisposal wasteDisposal = entry.getValue();
                    ViewGroup wasteDisposalItem = (ViewGroup)inflater.inflate(R.layout.item_waste_disposal, wasteDisposalList, false);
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
                    // Click subscriptions end when their row detaches, so rebuilt rows do not
                    // leave handlers on discarded views.
                    RxView.clicks(wasteDisposalItem.findViewById(R.id.edit_button))
                        .takeUntil(RxView.detaches(wasteDisposalItem))
                        .subscribe(unit -> showWasteDisposalEditorDialog(cardView, part.uuid, wasteDisposal));
                    RxView.clicks(wasteDisposalItem.findViewById(R.id.delete_button))
                        .takeUntil(RxView.detaches(wasteDisposalItem))
                        .subscribe(unit -> {
                            // A title part is added only for a non-empty name. With both names
                            // empty, the title is just the bare question.
                            String msg1 = (wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0 ?
                                " av " + wasteDisposal.waste_type_name : "");
                            String msg2 = (wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0 ?
                                " på " + wasteDisposal.disposal_location_name : "");
                            new AlertDialog.Builder(cardView.getContext())
                                .setTitle("Vil du slette deponeringen" + msg1 + msg2 + "?")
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
     * Linear search over the parts. The first part with a matching uuid wins, and null is returned
     * when none matches.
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
     * Shows the map dialog for one part's tank position. It returns without showing anything when
     * no part has this uuid or the part cannot hold waste disposals. editingAllowed controls both
     * manual repositioning and the feature lookup on map taps.
     */
    private void showNorkartLocationDialog(String partUuid, boolean editingAllowed) {

        boolean norkartIntegrationModuleEnabled = application.hasModule("norkart_integration");

        AssignmentPart _assignmentPart = this.getAssignmentPartByUuid(partUuid);
        WasteDisposalsContainingAssignmentPart assignmentPart;
        if (_assignmentPart instanceof WasteDisposalsContainingAssignmentPart) {
            assignmentPart = (WasteDisposalsContainingAssignmentPart)_assignmentPart;
        } else {
            assignmentPart = null;
        }
        if (_assignmentPart == null || assignmentPart == null) return;

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_location, null);
        mapView = dialogView.findViewById(R.id.mapview);
        AppCompatImageButton toggleTypeButton = dialogView.findViewById(R.id.button_norkart_toggle_type);
        Button btnGoToAddress = dialogView.findViewById(R.id.button_norkart_go_to_address);
        Button btnGoToLocation = dialogView.findViewById(R.id.button_norkart_go_to_location);
        Button btnUpdateLocation = dialogView.findViewById(R.id.button_norkart_update_location);
        Button btnSelectLocation = dialogView.findViewById(R.id.button_norkart_select_location);
        Button btnAbortLocation = dialogView.findViewById(R.id.button_norkart_abort_location);
        Button btnReportMissingFeature = dialogView.findViewById(R.id.button_norkart_report_missing_feature);

        btnGoToAddress.setVisibility(assignment.address1 != null && assignment.address1.length() > 0 ? View.VISIBLE : View.GONE);
        // This button appears only when both stored coordinates are non-empty strings.
        btnGoToLocation.setVisibility(assignmentPart.tank_lat != null && assignmentPart.tank_lat.length() > 0 && assignmentPart.tank_lon != null && assignmentPart.tank_lon.length() > 0 ? View.VISIBLE : View.GONE);
        btnUpdateLocation.setVisibility(editingAllowed ? View.VISIBLE : View.GONE);
        btnSelectLocation.setVisibility(View.GONE);
        btnAbortLocation.setVisibility(View.GONE);
        btnReportMissingFeature.setVisibility(View.GONE);

        // Location-editing state lives in shared fields, so it is reset each time a dialog opens.
        // Otherwise a half-finished edit from an earlier dialog would carry over.
        isNewLocationPlaced = false;
        isUpdatingLocation = false;
        updatedLocation = null;

        // Geocoder lookups block, so this one runs on the io scheduler and hands its result back
        // to the main thread for the marker. takeUntil drops any result that arrives after the
        // dialog closes.
        RxView.clicks(btnGoToAddress).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
            Geocoder geocoder = new Geocoder(this.activity);
            // address2 is appended after a comma only when it is non-null, so address1 "X" and
            // address2 "Y" give "X,Y".
            String address = assignment.address1 + (assignment.address2 != null ? "," + assignment.address2 : "");
            Observable.fromCallable(() -> geocoder.getFromLocationName(address, 1)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).takeUntil(RxView.detaches(dialogView)).subscribe(addresses -> {
                // Only the first match is used. An empty result moves nothing and shows no
                // message; only an error shows the toast.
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

        // Entering update mode changes what a map tap does: it moves the tank marker instead of
        // querying for a feature.
        RxView.clicks(btnUpdateLocation).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
            isUpdatingLocation = true;
            btnAbortLocation.setVisibility(View.VISIBLE);
        });

        // The select button becomes visible only after a tap in update mode has set
        // updatedLocation. Abort hides the button again.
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

            // The new coordinates overwrite the stored tank_lat/tank_lon, so the displayed values
            // reflect the change right away.
            locationAndFeatureInformation.putAll(newLocation);
            updateNorkartDataValues(dialogView, locationAndFeatureInformation);
            isUpdatingLocation = false;
            btnSelectLocation.setVisibility(View.GONE);
            btnAbortLocation.setVisibility(View.GONE);
            // Reporting a missing feature is offered only after a position has been chosen by
            // hand, and only when the integration module is enabled.
            if (norkartIntegrationModuleEnabled) {
                btnReportMissingFeature.setVisibility(View.VISIBLE);
            }
        });

        // Aborting puts the marker back at the part's stored position.
        RxView.clicks(btnAbortLocation).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
            isUpdatingLocation = false;
            updatedLocation = null;
            btnSelectLocation.setVisibility(View.GONE);
            btnAbortLocation.setVisibility(View.GONE);
            placeTankMarker(assignmentPart, true, true);
        });

        RxView.clicks(btnReportMissingFeature).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> showNorkartReportMissingFeatureDialog(updatedLocation, assignment, _assignmentPart));

        HashMap<String, Object> featureInformation = new HashMap<>();
        if (assignmentPart != null) {
            fillDataValuesFromWasteDisposalsContainingAssignmentPart(featureInformation, assignmentPart);
        }
        updateNorkartDataValues(dialogView, featureInformation);

        // Everything that needs the map is set up in this callback, because the map is delivered
        // asynchronously.
        mapView.getMapAsync(googleMap -> {

            map = googleMap;

            RxView.clicks(toggleTypeButton).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
                if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            });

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

            // A null from getInfoWindow makes the Maps SDK fall back to getInfoContents. That also
            // returns null, so markers get the default window whenever no feature is selected.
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

            // Closing the info window clears the selection, so later marker windows fall back to
            // the default.
            map.setOnInfoWindowCloseListener(marker -> selectedFeature = null);

            // Tapping the feature's info window adopts that feature. Its position, converted from
            // Web Mercator (coordinates[0] is x, [1] is y), becomes the tank position.
            map.setOnInfoWindowClickListener(marker -> {
                if (selectedFeature != null) {
                    double lat = WMSUtil.convertWebMercatorYToLat(selectedFeature.geometry.coordinates[1]);
                    double lon = WMSUtil.convertWebMercatorXToLon(selectedFeature.geometry.coordinates[0]);

                    Map<String, Object> locationAndFeatureInformation = new HashMap<>();
                    locationAndFeatureInformation.put("norkart_facility_name", selectedFeature.properties.KOPL_NAV);

                    // The facility fields are nulled first, so a feature without facilities clears
                    // previously stored facility data instead of leaving it in place.
                    locationAndFeatureInformation.put("norkart_facility_id", null);
                    locationAndFeatureInformation.put("norkart_fdv_area", null);
                    locationAndFeatureInformation.put("norkart_fdv_subarea", null);
                    if (selectedFeature.facilities != null && selectedFeature.facilities.length > 0) {
                        // Only the first facility is used.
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

            placeTankMarker(assignmentPart, true, false);

            // In update mode a tap only records the position. Otherwise, if editing is allowed and
            // the module is enabled, it asks the WMS service which feature lies under the tapped
            // pixel.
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
                        // BBOX, WIDTH and HEIGHT describe the map exactly as shown, so the I/J
                        // pixel offsets within the map view point at the tapped spot.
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
                                // Only the first returned feature gets a marker. Zero features
                                // leaves the map unchanged.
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

        AlertDialog alertDialog = new AlertDialog.Builder(this.activity)
            .setTitle("Tankens posisjon")
            .setView(dialogView)
            .setNegativeButton("Lukk", (dialogInterface, i) -> dialogInterface.dismiss())
            .setOnDismissListener(dialogInterface -> {
                // The dismiss handler undoes the forwarded lifecycle in reverse order: pause only
                // if resumed, stop only if started, then always destroy. Clearing the field
                // afterwards keeps mapView non-null only while a location dialog is open.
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
        // Window attributes are set after show(), once the dialog window exists, so the map dialog
        // fills the screen width.
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Forward the current lifecycle state to the dialog's map view
        if (created) mapView.onCreate(savedInstanceState);
        if (started) mapView.onStart();
        if (resumed) mapView.onResume();
    }

    /**
     * Copies the stored values into the same keys the update mutations write, so
     * updateNorkartDataValues receives the same shape whether the data comes from the part or from
     * a fresh selection.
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

    private void showNorkartReportMissingFeatureDialog(LatLng featureLocation, Assignment assignment, AssignmentPart part) {

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_report_missing_feature, null);

        TextView locationTextView = dialogView.findViewById(R.id.missing_feature_location_textview);
        TextView addressTextView = dialogView.findViewById(R.id.missing_feature_address_textview);
        EditText nameEditText = dialogView.findViewById(R.id.missing_feature_description_edittext);
        RadioGroup typeRadioGroup = dialogView.findViewById(R.id.missing_feature_type_radiogroup);

        String address = assignment.address1 + (assignment.address2 != null ? "," + assignment.address2 : "");
        locationTextView.setText("Posisjon: " + featureLocation.latitude + "," + featureLocation.longitude);
        addressTextView.setText("Adresse: " + address);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity)
            .setTitle("Rapporter manglende tank")
            .setView(dialogView)
            .setPositiveButton("Send rapport", (dialogInterface, i) -> {

                // One random uuid serves as both the report's id and its key in the reports map.
                String uuid = UUID.randomUUID().toString();
                String type = null;

                // With no radio button checked the id is -1, so type stays null.
                int radioButtonId = typeRadioGroup.getCheckedRadioButtonId();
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

}
