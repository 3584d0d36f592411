package no.melmeren.apps.jtr.oppdrag.util;

import android.view.View;
import android.widget.Button;

import io.reactivex.rxjava3.functions.Consumer;

import kotlin.Unit;

import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;

/**
 * Carries the values captured when the subscription was set up and passes them unchanged to the
 * adapter's location dialog handler on each Unit emission.
 */
public final /* synthetic */ class AssignmentPartPagerAdapter$$ExternalSyntheticLambda10 implements Consumer {
    public final /* synthetic */ AssignmentPartPagerAdapter f$0;
    public final /* synthetic */ WasteDisposalsContainingAssignmentPart f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ View f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ Button f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ Button f$7;

    public /* synthetic */ AssignmentPartPagerAdapter$$ExternalSyntheticLambda10(AssignmentPartPagerAdapter assignmentPartPagerAdapter, WasteDisposalsContainingAssignmentPart wasteDisposalsContainingAssignmentPart, String str, View view, Button button, Button button2, boolean z, Button button3) {
        this.f$0 = assignmentPartPagerAdapter;
        this.f$1 = wasteDisposalsContainingAssignmentPart;
        this.f$2 = str;
        this.f$3 = view;
        this.f$4 = button;
        this.f$5 = button2;
        this.f$6 = z;
        this.f$7 = button3;
    }

    /**
     * The emitted item is always cast to Unit; any other type fails here.
     */
    public final void accept(Object obj) {
        this.f$0._lambda$showNorkartLocationDialog$41$no_melmeren_apps_jtr_oppdrag_util_AssignmentPartPagerAdapter(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (Unit) obj);
    }
}
