/*
 * Stand-in for Places' Places (com.google.android.libraries.places), not the real library: Places
 * asks Google's servers, and the served 6.x lacks the API this app calls. Only what this app calls;
 * predictions come from android.location.Geocoder.
 */
package com.google.android.libraries.places.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Places {
    private static final int MAX_PREDICTIONS = 5;

    private Places() {
    }

    /** The Geocoder needs no key, so there is nothing to set up. */
    public static void initialize(Context context, String apiKey) {
    }

    public static PlacesClient createClient(Context context) {
        return new GeocoderPlacesClient(context);
    }

    /**
     * Hands the query to the Geocoder's listener form (API 33), which blocks no thread, keeps the
     * addresses inside the rectangular restriction and in the country, if set, and splits each
     * address's first line at its first ", " into primary and secondary text ("Storgata 1" and
     * "0155 Oslo, Norge").
     */
    private static final class GeocoderPlacesClient implements PlacesClient {
        private final Geocoder geocoder;

        GeocoderPlacesClient(Context context) {
            geocoder = new Geocoder(context);
        }

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            if (request.getCancellationToken() != null && request.getCancellationToken().isCancellationRequested()) {
                return Tasks.forCanceled();
            }
            TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
            geocoder.getFromLocationName(request.getQuery(), MAX_PREDICTIONS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    source.setResult(FindAutocompletePredictionsResponse.newInstance(toPredictions(request, addresses)));
                }

                @Override
                public void onError(String errorMessage) {
                    source.setException(new IOException(errorMessage));
                }
            });
            return source.getTask();
        }

        private static List<AutocompletePrediction> toPredictions(FindAutocompletePredictionsRequest request, List<Address> addresses) {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Address address : addresses) {
                if (request.getCountry() != null && !request.getCountry().equalsIgnoreCase(address.getCountryCode())) continue;
                if (request.getLocationRestriction() instanceof RectangularBounds && !inside(address, (RectangularBounds) request.getLocationRestriction())) continue;
                String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                if (line == null) continue;
                int comma = line.indexOf(", ");
                predictions.add(comma < 0
                        ? new AutocompletePrediction(line, "")
                        : new AutocompletePrediction(line.substring(0, comma), line.substring(comma + 2)));
            }
            return predictions;
        }

        /** An address without coordinates cannot be placed, so it is kept. */
        private static boolean inside(Address address, RectangularBounds bounds) {
            if (!address.hasLatitude() || !address.hasLongitude()) return true;
            return address.getLatitude() >= bounds.getSouthwest().latitude
                    && address.getLatitude() <= bounds.getNortheast().latitude
                    && address.getLongitude() >= bounds.getSouthwest().longitude
                    && address.getLongitude() <= bounds.getNortheast().longitude;
        }
    }
}
