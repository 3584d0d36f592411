package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.view.ClockButton;
import no.melmeren.apps.jtr.oppdrag.view.ClockEditor;

public class AssignmentPartPagerAdapter extends PagerAdapter {
    private JtrApplication application;
    private final Map<String, ObservationType> observationTypeMap;
    private final List<String> selectableObservationTypeLabels = new ArrayList<>();
    private final Map<String, String> oldObservationTypeConversions = new HashMap<>();
    private boolean editObservationImagesAdded;

    private AlertDialog editObservationDialog = null;
    private String editObservationUuid = null;
    private ViewGroup editObservationImageContainer = null;

    private AssignmentActivity activity;

    private Map<String, List<String>> autocompleteValuesMap = new HashMap<>();

    /**
     * Binds the form views under rootView to obsState and pushes every change through
     * stateSubject. A null observation means a new, empty form. Field subscriptions end when
     * rootView detaches; an error or completion in any of them completes the subject.
     */
    private void prepareEditObservationForm(View rootView, Inspection inspection, Observation observation, EditObservationFormState obsState, BehaviorSubject<EditObservationFormState> stateSubject) {

        final Context context = rootView.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final String environment = inspection.getEnvironmentForObservation(observation);

        // A one-element array so the lambdas can change it. It holds the code of the observation
        // being edited; once cleared, any later type choice, even the original one, resets the
        // form.
        final String[] currentTypeCode = {observation != null ? observation.type : null};

        final AutoCompleteTextView typeEdit = (AutoCompleteTextView) rootView.findViewById(R.id.type_edittext);
        final EditText positionEdit = (EditText) rootView.findViewById(R.id.position_edittext);
        positionEdit.setKeyListener(CustomDigitsKeyListener.getInstance(true, true));
        final EditText positionEndEdit = (EditText) rootView.findViewById(R.id.position_end_edittext);
        positionEndEdit.setKeyListener(CustomDigitsKeyListener.getInstance(true, true));
        final View positionEndContainer = rootView.findViewById(R.id.position_end_container);
        final AutoCompleteTextView gradeEdit = (AutoCompleteTextView) rootView.findViewById(R.id.grade_edittext);
        final ImageView gradeIndicatorImage = (ImageView) rootView.findViewById(R.id.grade_indicator);
        final ClockButton clockButton = (ClockButton) rootView.findViewById(R.id.clock_button);
        final TextInputLayout secondaryLayout = (TextInputLayout) rootView.findViewById(R.id.secondary_textinputlayout);
        final TextInputLayout tertiaryLayout = (TextInputLayout) rootView.findViewById(R.id.tertiary_textinputlayout);
        final AutoCompleteTextView secondaryEdit = (AutoCompleteTextView) rootView.findViewById(R.id.secondary_edittext);
        final AutoCompleteTextView tertiaryEdit = (AutoCompleteTextView) rootView.findViewById(R.id.tertiary_edittext);
        final EditText remarkEdit = (EditText) rootView.findViewById(R.id.remark_edittext);

        // A copy, so the spinner never shares the list stored in the map. A missing key gives an
        // empty list.
        List<String> temp1 = autocompleteValuesMap.containsKey("inspection_dimension") ? autocompleteValuesMap.get("inspection_dimension") : null;
        final ArrayList<String> dimensionList = temp1 != null ? new ArrayList<>(temp1) : new ArrayList<String>();

        // Move clock values stored in the secondary field of RE observations to the clock field
        if (observation != null) {
            // Moves an RE clock value out of secondary, e.g. secondary "KL03" becomes clock "3"
            // with secondary "KL", and "KL00" becomes clock "12". This runs only when clock is
            // empty, leaves other secondary values as they are, and changes the passed observation
            // itself.
            if ("RE".equals(observation.type)) {
                if ((observation.clock == null || observation.clock.length() == 0) && (observation.secondary != null && observation.secondary.length() > 0)) {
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
            // Older type codes are mapped through oldObservationTypeConversions before the lookup.
            // A code with no entry in observationTypeMap gives a null type.
            obsState.type = observationTypeMap.get(oldObservationTypeConversions.containsKey(observation.type) ? oldObservationTypeConversions.get(observation.type) : observation.type);
            if (obsState.type != null && obsState.type.graded) {
                if (observation.grade == null) {
                    obsState.grade = "";
                } else {
                    // Only the grades "1" to "4" are kept. Any other value means no grade and is
                    // stored as "".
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

            typeEdit.setText(obsState.type.label + " (" + obsState.type.code + ")");
            // "%.1f" rounds to one decimal and the dot becomes a comma, e.g. 12.46 is shown as
            // "12,5". The position parser below accepts this form again.
            positionEdit.setText(String.format("%.1f", observation.position).replace('.', ','));
            if (obsState.type != null && obsState.type.span) {
                obsState.positionEnd = observation.positionEnd;
                positionEndEdit.setText(String.format("%.1f", observation.positionEnd).replace('.', ','));
                positionEndContainer.setVisibility(View.VISIBLE);
            }
            if (obsState.type.hasGradeLabels()) {
                // Grade labels for such types come from secondaryLabels, matched by position
                // against the codes "", "1" to "4".
                gradeEdit.setText(translateUsingStringArrays(observation.grade, new String[]{"", "1", "2", "3", "4"}, obsState.type.secondaryLabels));
            } else {
                gradeEdit.setText(observation.grade);
            }
            if (obsState.type != null) {
                clockButton.setVisibility(obsState.type.clock ? View.VISIBLE : View.GONE);
                secondaryLayout.setVisibility(obsState.type.hasSecondarySelector() || obsState.type.hasSecondaryDimension() ? View.VISIBLE : View.GONE);
                if (obsState.type.hasSecondaryDimension()) {
                    secondaryEdit.setText(observation.secondary);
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

        // The type field always offers every selectable type, whatever the current type is.
        setupSpinner(context, typeEdit, selectableObservationTypeLabels, false);

        setupGradeSpinner(context, gradeEdit, obsState.type, environment);

        // This is written after setupGradeSpinner, so it is the grade text the user sees. "Ingen"
        // stands for no grade, and the grade listener maps it back to "".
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

        // Focus moves to the clock button and the soft keyboard is hidden, so the popup is not
        // covered by it.
        RxView.clicks(clockButton).takeUntil(RxView.detaches(clockButton)).subscribe(b -> {

            clockButton.requestFocus();

            View popupView = inflater.inflate(R.layout.popup_edit_clock, null);

            ClockEditor clockEditor = popupView.findViewById(R.id.clock_editor);
            View clockEditOkButton = popupView.findViewById(R.id.clock_edit_ok_button);
            TextView clockEditTextView = popupView.findViewById(R.id.clock_edit_text);
            clockEditor.onClockChange(c -> clockEditTextView.setText(c));
            clockEditor.setClock(obsState.clock);
            // A focusable popup, so it takes input from the form while it is open.
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            popupWindow.showAsDropDown(clockButton);

            InputMethodManager inputMethodManager = (InputMethodManager) clockButton.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(clockButton.getWindowToken(), 0);

            RxView.clicks(clockEditOkButton).takeUntil(RxView.detaches(clockEditOkButton)).subscribe(c -> {
                obsState.clock = clockEditor.getClock();
                popupWindow.dismiss();

                // The remark is regenerated only after the first render. This keeps the stored
                // remark from being overwritten while the form is being filled in during setup.
                if (!obsState.isFirstRun) {
                    obsState.remark = generateRemark(obsState);
                }

                stateSubject.onNext(obsState);
            });

        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(typeEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {

            // User selected observation type
            obsState.type = getObservationTypeCodeForLabel(c.toString());

            // A type only counts when the label resolves to a type whose code differs from
            // currentTypeCode. For an existing observation the initial label resolves to its own
            // code, so its fields are kept. For a new observation the first resolved type always
            // resets.
            if (obsState.type != null && !obsState.type.code.equals(currentTypeCode[0])) {
                // reset form fields

                obsState.grade = "";
                obsState.clock = "";

                obsState.secondary = "";
                obsState.tertiary = "";

                // positionEnd is kept only when the new type is a span type.
                if (!obsState.type.span) {
                    obsState.positionEnd = null;
                }

                // Cleared so that every later type change resets the fields too.
                currentTypeCode[0] = null;

                // Setting "Ingen" triggers the grade listener, which stores grade "" and emits.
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

        RxTextView.textChanges(gradeEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            String d = c.toString();
            if (obsState.type != null && obsState.type.hasGradeLabels()) {
                obsState.secondary = translateUsingStringArrays(d, obsState.type.secondaryLabels, obsState.type.secondaryValues);
                // A label that starts with one digit and a space is cut down to the digit, e.g. "2
                // abc" gives grade "2". secondary is taken from the full label before the cut.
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
            // Accepts an optional minus sign and digits with an optional comma or dot fraction.
            // "-3,5" gives -3.5, while "", "3," or ",5" give null. The comma is swapped for a dot
            // because Float.parseFloat only reads a dot.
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

        // The remark is stored as typed and is not regenerated. A manual edit stays until another
        // field change rebuilds it.
        RxTextView.textChanges(remarkEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            obsState.remark = c.toString();
            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(secondaryEdit).takeUntil(RxView.detaches(rootView)).subscribe(c -> {
            // With no type there is nothing to map the text against, so the change is dropped and
            // nothing is emitted.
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

        // Subscribed after every field listener on purpose. RxTextView.textChanges emits the
        // current text as soon as it is subscribed, so each listener above has already run once
        // with isFirstRun still true. This subject then replays the latest state, the first render
        // runs, and only after that does isFirstRun turn false.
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

            // setText fires the remark listener, which emits again. Writing only when the text
            // differs stops that from looping.
            if (!remarkEdit.getText().toString().equals(obsState.remark)) {
                remarkEdit.setText(obsState.remark);
            }

            obsState.isFirstRun = false;

        }, s -> Log.e("APPA", "state update failed"), () -> Log.d("APPA", "state update completed"));

        if (observation != null) {
            // The images go into the container held in editObservationImageContainer, which the
            // dialog method sets.
            fillImagesContainer(observation.images, inflater, editObservationImageContainer);
        }
    }

    /**
     * Opens the create or edit dialog. A new observation gets its uuid here, so images can be
     * captured for it before it is saved.
     */
    private void showEditStartInspectionDialog(final Inspection inspection, View rootView, Observation observation) {

        rootView.getRootView().requestFocus();

        final ModelSyncManager modelSyncManager = application.getModelSyncManager();

        final EditObservationFormState obsState = new EditObservationFormState();

        // Starts with a default value, so the subscriber below checks the Ok button at once rather
        // than waiting for the first edit.
        final BehaviorSubject<EditObservationFormState> stateSubject = BehaviorSubject.createDefault(obsState);

        final String uuid = (observation != null ? observation.uuid : UUID.randomUUID().toString());

        final LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        final View dialogElement = inflater.inflate(R.layout.dialog_edit_start_inspection, null);

        final EditText remarkEdit = (EditText) dialogElement.findViewById(R.id.remark_edittext);
        final EditText positionEdit = (EditText) dialogElement.findViewById(R.id.position_edittext);
        positionEdit.setKeyListener(CustomDigitsKeyListener.getInstance(true, true));
        final EditText positionEndEdit = (EditText) dialogElement.findViewById(R.id.position_end_edittext);
        positionEndEdit.setKeyListener(CustomDigitsKeyListener.getInstance(true, true));
        final TextInputLayout secondaryLayout = (TextInputLayout) dialogElement.findViewById(R.id.secondary_textinputlayout);
        final AutoCompleteTextView secondaryEdit = (AutoCompleteTextView) dialogElement.findViewById(R.id.secondary_edittext);

        if (observation != null) {
            obsState.remark = observation.remark;
            obsState.secondary = observation.secondary;
            obsState.type = observationTypeMap.get(observation.type);
            secondaryLayout.setHint(obsState.type.secondaryLabel);
            secondaryEdit.setText(translateUsingStringArrays(observation.secondary, obsState.type.secondaryValues, obsState.type.secondaryLabels));
            setupSpinner(rootView.getContext(), secondaryEdit, obsState.type.secondaryLabels, false);
            remarkEdit.setText(observation.remark);
            positionEdit.setText(String.format("%.1f", observation.position).replace('.', ','));
            if (observation.positionEnd != null) {
                positionEndEdit.setText(String.format("%.1f", observation.positionEnd).replace('.', ','));
            }
        }

        // These fields describe the dialog that is open now. The dismiss listener clears them
        // again.
        this.editObservationUuid = uuid;
        this.editObservationImagesAdded = false;
        this.editObservationDialog = new AlertDialog.Builder(rootView.getContext())
                .setTitle(observation != null ? "Endre observasjon" : "Ny observasjon")
                .setView(dialogElement)
                .setPositiveButton("Ok", (d, i) -> {
                    // A new observation starts in state "notsent". The snackbar text is chosen
                    // from that state, so an edit of an observation still in "notsent" also reads
                    // as created.
                    Observation target = observation;
                    if (target == null) {
                        target = new Observation(uuid, inspection.uuid);
                        target.state = "notsent";
                    }
                    target.position = obsState.position;
                    target.positionEnd = obsState.positionEnd;
                    target.remark = obsState.remark;
                    target.secondary = obsState.secondary;
                    // The type is overwritten only when a type was resolved.
                    if (obsState.type != null) {
                        target.type = obsState.type.code;
                    }
                    // The entry is keyed by uuid, so an edit replaces the existing observation in
                    // the map.
                    inspection.observations.put(uuid, target);
                    modelSyncManager.saveInspection(inspection, 0);
                    if (rootView != null) {
                        Snackbar.make(rootView, "notsent".equals(target.state) ? "Observasjon opprettet" : "Observasjon oppdatert",
                                Snackbar.LENGTH_LONG).setAction("Synkroniser", view -> this.activity.runSyncNow(true)).show();
                    } else {
                        Log.e("APPA", "Missing rootView reference - can't show Snackbar");
                    }
                })
                .setNegativeButton("Avbryt", (dialog, which) -> {
                    dialog.cancel();
                })
                .setOnDismissListener(d -> {
                    this.editObservationUuid = null;
                    this.editObservationDialog = null;
                    this.editObservationImageContainer = null;
                })
                .create();

        // Shown before the subscriptions below, because the state subscriber calls getButton, and
        // AlertDialog returns null buttons until the dialog is shown.
        this.editObservationDialog.show();

        RxTextView.textChanges(remarkEdit).takeUntil(RxView.detaches(dialogElement)).subscribe(c -> {
            obsState.remark = c.toString();
            stateSubject.onNext(obsState);
        }, e -> stateSubject.onComplete(), stateSubject::onComplete);

        RxTextView.textChanges(secondaryEdit).takeUntil(RxView.detaches(dialogElement)).subscribe(c -> {
            obsState.secondary = translateUsingStringArrays(c.toString(), obsState.type.secondaryLabels, obsState.type.secondaryValues);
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
            // Ok is enabled only with a non-empty remark, a non-empty secondary and a position
            // that parsed.
            this.editObservationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(obsState.remark.length() > 0 && obsState.secondary != null && obsState.secondary.length() > 0 && obsState.position != null);
            if (!remarkEdit.getText().toString().equals(obsState.remark)) {
                remarkEdit.setText(obsState.remark);
            }
        }, s -> Log.e("APPA", "State update failure", s), () -> Log.d("APPA", "State update completed"));

        final View addImageButton = dialogElement.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(b -> {
            // Capture is tied to the dialog's uuid, which may belong to an observation not saved
            // yet.
            activity.runImageCapture(inspection.uuid, uuid);
        });

        // Assigned after the dialog is built; the dismiss listener sets it back to null.
        this.editObservationImageContainer = (ViewGroup) dialogElement.findViewById(R.id.images_container);
        if (observation != null) {
            fillImagesContainer(observation.images, inflater, editObservationImageContainer);
        }
    }

    /**
     * Mutable form state shared by all listeners. The same instance is emitted every time, so
     * subscribers read its current fields. An empty string in grade, clock, secondary or tertiary
     * means no value.
     */
    class EditObservationFormState {
        public ObservationType type = null;
        String grade = "";
        public Float position = null;
        public Float positionEnd = null;
        String remark = "";
        String clock = "";
        String secondary = "";
        String tertiary = "";
        /**
         * True until the first render of the state; while it is true, field changes do not
         * regenerate the remark.
         */
        boolean isFirstRun = true;

        private EditObservationFormState() {}
    }
}
