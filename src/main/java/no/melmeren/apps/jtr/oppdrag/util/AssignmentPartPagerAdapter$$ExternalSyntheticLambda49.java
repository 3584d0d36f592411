package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.view.ClockButton;

/**
 * Text-change consumer for the observation form. It holds the thirteen values captured when the
 * form was prepared and passes them to the adapter with every new text.
 */
public final /* synthetic */ class AssignmentPartPagerAdapter$$ExternalSyntheticLambda49 implements Consumer {
    public final /* synthetic */ AssignmentPartPagerAdapter f$0;
    public final /* synthetic */ AssignmentPartPagerAdapter.EditObservationFormState f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ AutoCompleteTextView f$3;
    public final /* synthetic */ Context f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ ClockButton f$6;
    public final /* synthetic */ View f$7;
    public final /* synthetic */ TextInputLayout f$8;
    public final /* synthetic */ AutoCompleteTextView f$9;
    public final /* synthetic */ List f$10;
    public final /* synthetic */ TextInputLayout f$11;
    public final /* synthetic */ AutoCompleteTextView f$12;
    public final /* synthetic */ BehaviorSubject f$13;

    public /* synthetic */ AssignmentPartPagerAdapter$$ExternalSyntheticLambda49(AssignmentPartPagerAdapter assignmentPartPagerAdapter, AssignmentPartPagerAdapter.EditObservationFormState editObservationFormState, String[] strArr, AutoCompleteTextView autoCompleteTextView, Context context, String str, ClockButton clockButton, View view, TextInputLayout textInputLayout, AutoCompleteTextView autoCompleteTextView2, List list, TextInputLayout textInputLayout2, AutoCompleteTextView autoCompleteTextView3, BehaviorSubject behaviorSubject) {
        this.f$0 = assignmentPartPagerAdapter;
        this.f$1 = editObservationFormState;
        this.f$2 = strArr;
        this.f$3 = autoCompleteTextView;
        this.f$4 = context;
        this.f$5 = str;
        this.f$6 = clockButton;
        this.f$7 = view;
        this.f$8 = textInputLayout;
        this.f$9 = autoCompleteTextView2;
        this.f$10 = list;
        this.f$11 = textInputLayout2;
        this.f$12 = autoCompleteTextView3;
        this.f$13 = behaviorSubject;
    }

    public final void accept(Object obj) {
        // Order matters: the handler receives the captured values by position, followed by the
        // emitted text. Reordering the fields here or there mixes up same-typed views.
        this.f$0._lambda$prepareEditObservationForm$106$no_melmeren_apps_jtr_oppdrag_util_AssignmentPartPagerAdapter(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, (CharSequence) obj);
    }
}
