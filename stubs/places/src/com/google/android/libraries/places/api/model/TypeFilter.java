/*
 * Stand-in for Places' TypeFilter (com.google.android.libraries.places), not the real library: Places
 * asks Google's servers, and the served 6.x lacks the API this app calls. Only what this app calls;
 * predictions come from android.location.Geocoder.
 */
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
