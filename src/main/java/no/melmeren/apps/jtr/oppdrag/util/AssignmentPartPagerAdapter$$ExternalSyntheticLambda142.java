package no.melmeren.apps.jtr.oppdrag.util;

import android.content.DialogInterface;
import android.view.View;

import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;

/**
 * Dialog button listener that holds the captured edit state, inspection, sync manager, view and
 * observation, and passes them with the dialog and button index.
 */
public final /* synthetic */ class AssignmentPartPagerAdapter$$ExternalSyntheticLambda142 implements DialogInterface.OnClickListener {
    public final /* synthetic */ AssignmentPartPagerAdapter f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ AssignmentPartPagerAdapter.EditObservationFormState f$2;
    public final /* synthetic */ Inspection f$3;
    public final /* synthetic */ ModelSyncManager f$4;
    public final /* synthetic */ View f$5;
    public final /* synthetic */ Observation f$6;

    public /* synthetic */ AssignmentPartPagerAdapter$$ExternalSyntheticLambda142(AssignmentPartPagerAdapter assignmentPartPagerAdapter, String str, AssignmentPartPagerAdapter.EditObservationFormState editObservationFormState, Inspection inspection, ModelSyncManager modelSyncManager, View view, Observation observation) {
        this.f$0 = assignmentPartPagerAdapter;
        this.f$1 = str;
        this.f$2 = editObservationFormState;
        this.f$3 = inspection;
        this.f$4 = modelSyncManager;
        this.f$5 = view;
        this.f$6 = observation;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        // The button index is passed through as is, so the handler decides which button was
        // pressed.
        this.f$0._lambda$showEditStartInspectionDialog$130$no_melmeren_apps_jtr_oppdrag_util_AssignmentPartPagerAdapter(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface, i);
    }
}
