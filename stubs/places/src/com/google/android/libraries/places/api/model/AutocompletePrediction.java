/*
 * Stand-in for Places' AutocompletePrediction (com.google.android.libraries.places), not the real library: Places
 * asks Google's servers, and the served 6.x lacks the API this app calls. Only what this app calls;
 * predictions come from android.location.Geocoder.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String primaryText;
    private final String secondaryText;

    public AutocompletePrediction(String primaryText, String secondaryText) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    /** The Geocoder says nothing about which parts match the query, so matchStyle marks none. */
    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return new SpannableString(secondaryText);
    }
}
