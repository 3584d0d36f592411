package no.melmeren.apps.jtr.oppdrag.util;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import io.reactivex.rxjava3.functions.Consumer;

import kotlin.Unit;

import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Video;

import org.videolan.libvlc.MediaPlayer;

/**
 * Consumer for the video observation editor that passes the captured views, inspection, media
 * player and video to the adapter on each Unit emission.
 */
public final /* synthetic */ class AssignmentPartPagerAdapter$$ExternalSyntheticLambda93 implements Consumer {
    public final /* synthetic */ AssignmentPartPagerAdapter f$0;
    public final /* synthetic */ View f$1;
    /**
     * Declared out of order, but the constructor assigns by parameter position, so it still holds
     * the last argument.
     */
    public final /* synthetic */ Video f$10;
    public final /* synthetic */ View f$2;
    public final /* synthetic */ View f$3;
    public final /* synthetic */ LayoutInflater f$4;
    public final /* synthetic */ ViewGroup f$5;
    public final /* synthetic */ ScrollView f$6;
    public final /* synthetic */ Inspection f$7;
    public final /* synthetic */ MediaPlayer f$8;
    public final /* synthetic */ TextureView f$9;

    public /* synthetic */ AssignmentPartPagerAdapter$$ExternalSyntheticLambda93(AssignmentPartPagerAdapter assignmentPartPagerAdapter, View view, View view2, View view3, LayoutInflater layoutInflater, ViewGroup viewGroup, ScrollView scrollView, Inspection inspection, MediaPlayer mediaPlayer, TextureView textureView, Video video) {
        this.f$0 = assignmentPartPagerAdapter;
        this.f$1 = view;
        this.f$2 = view2;
        this.f$3 = view3;
        this.f$4 = layoutInflater;
        this.f$5 = viewGroup;
        this.f$6 = scrollView;
        this.f$7 = inspection;
        this.f$8 = mediaPlayer;
        this.f$9 = textureView;
        this.f$10 = video;
    }

    public final void accept(Object obj) {
        this.f$0._lambda$showVideoObservationEditorDialog$90$no_melmeren_apps_jtr_oppdrag_util_AssignmentPartPagerAdapter(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, (Unit) obj);
    }
}
