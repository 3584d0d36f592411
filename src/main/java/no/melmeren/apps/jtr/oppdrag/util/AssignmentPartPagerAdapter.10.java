package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxAdapterView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;
import com.jakewharton.rxbinding4.widget.RxTextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Flushing;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

public class AssignmentPartPagerAdapter extends PagerAdapter {

	private Map<String, View> uuidToViewMap = new HashMap<>();
	/**
	 * Part uuid -> revision that the part's page last reflected.
	 */
	private Map<String, Integer> uuidToLastKnownPartRevisionMap = new HashMap<>();
	private List<AssignmentPart> assignmentParts;
	private String assignmentUuid;
	private AssignmentActivity activity;
	private final Map<String, ObservationType> observationTypeMap;
	private JtrApplication application;
	GoogleMap map = null;

	/**
	 * Builds the nested update parts -> part uuid -> observations -> observation key -> fields,
	 * and sets the part's title to the remark. The mutation is queued before the dialog closes and
	 * the toast appears.
	 */
	void saveObservationFromDialog(String parentAssignmentPartUuid, EditObservationFormState editObservationFormState, Inspection part, ModelSyncManager mSyncManager, View rootView, Observation observation, DialogInterface dialog, int id) {

		Map<Object, Object> minimalObservationMap = new HashMap<>();
		minimalObservationMap.put("uuid", parentAssignmentPartUuid);
		minimalObservationMap.put("remark", editObservationFormState.remark);
		minimalObservationMap.put("secondary", editObservationFormState.secondary);
		minimalObservationMap.put("position", editObservationFormState.position);
		minimalObservationMap.put("positionEnd", editObservationFormState.positionEnd);

		Map<String, Object> observationsMap = new HashMap<>();
		observationsMap.put(parentAssignmentPartUuid, minimalObservationMap);

		Map<String, Object> inspectionMap = new HashMap<>();
		inspectionMap.put("observations", observationsMap);
		inspectionMap.put("title", editObservationFormState.remark);

		Map<String, Object> partsMap = new HashMap<>();
		partsMap.put(part.uuid, inspectionMap);

		mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));

		dialog.dismiss();

		Toast.makeText(rootView.getContext(), "Observasjonen ble lagret.", Toast.LENGTH_LONG).show();
	}

	private ObservationType getObservationTypeCodeForLabel(String label) {
		for (Map.Entry<String, ObservationType> entry : observationTypeMap.entrySet()) {
			// Entries are matched against their display form "label (code)", e.g. label "Crack"
			// with code "RB" must be passed as "Crack (RB)". Returns null when nothing matches.
			if (label.equals(entry.getValue().label + " (" + entry.getValue().code + ")")) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * keys and values are parallel arrays. Returns "" when either array is null, when no key
	 * matches, or when the matching key has no value at the same index.
	 */
	private String translateUsingStringArrays(String code, String[] keys, String[] values) {
		if (keys != null && values != null) {
			for (int i = 0; i < keys.length; i++) {
				if (values.length <= i) {
					continue;
				}
				// The reference check lets a null code match a null key.
				if (keys[i] == code || (keys[i] != null && keys[i].equals(code))) {
					return values[i];
				}
			}
		}
		return "";
	}

	private void setupGradeSpinner(Context context, AutoCompleteTextView grade, ObservationType currentObservationType, String currentGrade) {
		String[] grades = {"Ingen", "1", "2", "3", "4"};

		// Labels from the observation type replace the default grades whenever it defines grade
		// labels.
		if (currentObservationType != null && currentObservationType.hasGradeLabels()) {
			grades = currentObservationType.secondaryLabels;
		}

		Resources res = context.getResources();
		int[] colors = new int[grades.length];
		for (int i = 0; i < grades.length; i++) {
			// The colour comes from the first character of each label: labels starting with '1' to
			// '4' get the grade colours, and anything else, including "Ingen" and empty labels,
			// gets opaque white.
			switch (grades[i].length() > 0 ? grades[i].charAt(0) : '\0') {
				case '1':
					colors[i] = res.getColor(R.color.observation_grading_1);
					break;
				case '2':
					colors[i] = res.getColor(R.color.observation_grading_2);
					break;
				case '3':
					colors[i] = res.getColor(R.color.observation_grading_3);
					break;
				case '4':
					colors[i] = res.getColor(R.color.observation_grading_4);
					break;
				default:
					colors[i] = 0xFFFFFFFF;
			}
		}

		GradeArrayAdapter adapter = new GradeArrayAdapter(context, colors, grades);

		// With no key listener the field cannot be typed into, so a touch only opens the list.
		grade.setKeyListener(null);
		grade.setAdapter(adapter);

		RxView.touches(grade).subscribe(motionEvent -> grade.showDropDown());

	}

	/**
	 * Only parts that have a bound page are updated. The revision recorded for each part is the
	 * one its page reflects after this call.
	 */
	public void updateEditable() {
		for (AssignmentPart part : assignmentParts) {
			String partUuid = part.uuid;
			if (!uuidToViewMap.containsKey(partUuid)) {
				continue;
			}
			uuidToLastKnownPartRevisionMap.put(partUuid, part.revision);
			View rootView = uuidToViewMap.get(partUuid);
			// Only inspection and pumping parts have fields that follow the assignment's editable
			// flag.
			switch (part.type) {
				case inspection:
					rootView.findViewById(R.id.remark_edittext).setEnabled(activity.assignmentEditable);
					rootView.findViewById(R.id.conclusion_edittext).setEnabled(activity.assignmentEditable);
					break;
				case pumping:
					rootView.findViewById(R.id.remark_edittext).setEnabled(activity.assignmentEditable);
					break;
			}
		}
	}

	private void setupSpinner(Context context, AutoCompleteTextView view, String[] strings, boolean makeItAutoCompleteView) {
		setupSpinner(context, view, Arrays.asList(strings), makeItAutoCompleteView);
	}

	private void setupSpinner(Context context, AutoCompleteTextView view, List<String> strings, boolean makeItAutoCompleteView) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinneritem_simple, strings);
		// With exactly one option the field is filled in and disabled, and no adapter is attached.
		if (strings.size() == 1) {
			view.setText(strings.get(0));
			view.setEnabled(false);
		} else {
			view.setAdapter(adapter);
			if (makeItAutoCompleteView) {
				// Suggestions appear after a single typed character, and the full list opens
				// whenever the field gains focus.
				view.setThreshold(1);
				view.setOnTouchListener(null);
				view.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
				
				RxView.focusChanges(view)
					.takeUntil(RxView.detaches(view))
					.subscribe(focused -> {
						if (focused) {
							view.showDropDown();
						}
					});
			} else {
				// Without a key listener the field cannot be typed into, so it behaves as a picker
				// that opens on touch.
				view.setOnFocusChangeListener(null);
				view.setKeyListener(null);

				RxView.touches(view)
					.takeUntil(RxView.detaches(view))
					.subscribe(motionEvent -> view.showDropDown());
			}
		}
	}

	private class EditTextBinder extends Binder<String> {
		String currentValue;
		private EditText editText;
		private boolean emulateSpinner;
		ArrayAdapter<String> adapter;

		EditTextBinder(String parentAssignmentPartUuid, String field, String initialValue, View rootView, int viewResourceId, Object valuesProviderOrArrayOfValues, boolean emulateSpinner) {
			this(parentAssignmentPartUuid, field, initialValue, rootView, (EditText) rootView.findViewById(viewResourceId), valuesProviderOrArrayOfValues, emulateSpinner);
		}

		EditTextBinder(String parentAssignmentPartUuid, String field, String initialValue, View rootView, EditText editText, Object valuesProviderOrArrayOfValues, boolean emulateSpinner) {
			super();
			this.editText = editText;
			ModelSyncManager mSyncManager = application.getModelSyncManager();
			// null becomes "", so currentValue is never null and the equals check in updateValue
			// cannot fail on it.
			this.currentValue = initialValue != null ? initialValue : "";
			editText.setText(currentValue);
			if (valuesProviderOrArrayOfValues != null) {
				if (valuesProviderOrArrayOfValues instanceof String) {
					adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple);
					((AutoCompleteTextView) editText).setAdapter(adapter);
					String autoCompleteType = (String) valuesProviderOrArrayOfValues;
					// Suggestions are replaced completely on every emission. The subscription ends
					// when the field detaches.
					getAutocompleteValueSubject(autoCompleteType)
						.takeUntil(RxView.detaches(editText))
						.subscribe(values -> {
								adapter.clear();
								adapter.addAll(values);
						});

					RxView.focusChanges(editText)
						.takeUntil(RxView.detaches(editText))
						.subscribe(hasFocus -> {
							if (hasFocus) {
								((AutoCompleteTextView) editText).showDropDown();
							}
						});
				} else if(valuesProviderOrArrayOfValues instanceof String[]) {

					if (emulateSpinner) {
						adapter = new NoFilterArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple, (String[]) valuesProviderOrArrayOfValues);
					} else {
						adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple, (String[]) valuesProviderOrArrayOfValues);
					}
					((AutoCompleteTextView) editText).setAdapter(adapter);

					// In spinner mode typing is disabled, and the soft keyboard is hidden on click
					// and on focus so that only the drop-down is used.
					if (emulateSpinner) {
						editText.setKeyListener(null);
						RxView.clicks(editText)
								.takeUntil(RxView.detaches(editText))
								.subscribe(unit -> {
									((AutoCompleteTextView) editText).showDropDown();
									InputMethodManager inputManager =
											(InputMethodManager)
													rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
								});
					}
					RxView.focusChanges(editText)
							.takeUntil(RxView.detaches(editText))
							.subscribe(hasFocus -> {
								if (hasFocus) {
									((AutoCompleteTextView) editText).showDropDown();
									if (emulateSpinner) {
										InputMethodManager inputManager =
												(InputMethodManager)
														rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
										inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
									}
								}
							});
				}
			}
			// RxTextView.textChanges emits the current text as soon as it is subscribed; since the
			// text was just set to currentValue, that first emission matches and sends no
			// mutation.
			RxTextView.textChanges(editText)
					.takeUntil(RxView.detaches(editText))
					.subscribe(text -> {
						String newText = text.toString();
						if (this.currentValue == null || !this.currentValue.equals(newText)) {
							Map<String, Object> valuesToUpdate = new HashMap<>();
							// Only a field of the form "video.<uuid>.name" fills valuesToUpdate
							// here, for example "video.v1.name" becomes {"videos": {"v1": {"name":
							// text}}}.
							if (field.length() > 6 && "video.".equals(field.substring(0, 6))) {
								String[] fieldParts = field.split("\\.");
								if (fieldParts.length == 3 && "name".equals(fieldParts[2])) {
									String videoUuid = fieldParts[1];
									Map<String, Object> videoMap = new HashMap<>();

									currentValue = newText;
									videoMap.put("name", newText);

									Map<String, Object> uuidToVideoMap = new HashMap<>();
									uuidToVideoMap.put(videoUuid, videoMap);

									valuesToUpdate.put("videos", uuidToVideoMap);
								}
							} else if (field.startsWith("checklist_fields.")) {
								Map<String, Object> checklistFieldsMap = new HashMap<>();

								currentValue = newText;
								checklistFieldsMap.put("value", newText);

								Map<String, Object> uuidToChecklistFieldsMap = new HashMap<>();
								// "checklist_fields." is 17 characters, so "checklist_fields.abc"
								// gives the field uuid "abc".
								uuidToChecklistFieldsMap.put(field.substring(17), checklistFieldsMap);

								valuesToUpdate.put("checklist_fields", uuidToChecklistFieldsMap);
							} else {
								currentValue = newText;
								valuesToUpdate.put(field, newText);
							}

							Map<String, Object> partsMap = new HashMap<>();
							partsMap.put(parentAssignmentPartUuid, valuesToUpdate);

							mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
						}
					});
		}

		@Override
		void updateValue(String newValue) {
			// Values from the model are not written while the field has focus, so incoming updates
			// cannot overwrite text the user is typing.
			if (!this.currentValue.equals(newValue) && !editText.isFocused()) {
				currentValue = newValue;
				editText.setText(newValue);
			}
		}
	}

	private class NumericEditTextBinder extends EditTextBinder {
		public NumericEditTextBinder(String parentAssignmentPartUuid, String field, String initialValue, View rootView, int i, Object o) {
			this(parentAssignmentPartUuid, field, initialValue, rootView, (EditText) rootView.findViewById(i), o);
		}

		public NumericEditTextBinder(String parentAssignmentPartUuid, String field, String initialValue, View rootView, EditText editText, Object o) {

			// The displayed value uses a comma decimal separator, so "2.5" from the model shows as
			// "2,5". Mutations sent from typing carry that comma form.
			super(
					parentAssignmentPartUuid,
					field,
					initialValue != null ? initialValue.replace('.', ',') : initialValue,
					rootView,
					CustomDigitsKeyListener.applyInstance(editText, true, true),
					o,
					false
			);
		}

		@Override
		void updateValue(String newValue) {
			super.updateValue(newValue != null ? newValue.replace('.', ',') : newValue);
		}
	}

	private class SpinnerBinder extends Binder<Object> {
		Spinner spinner;
		Object[] values;
		Object currentValue;
		int currentPosition;
		ArrayAdapter<String> adapter;

		SpinnerBinder(String parentAssignmentPartUuid, String field, Object initialValue, String[] options, Object[] values, View rootView, int spinnerViewResourceId) {
			this(parentAssignmentPartUuid, field, initialValue, options, values, rootView, (Spinner) rootView.findViewById(spinnerViewResourceId));
		}

		SpinnerBinder(String parentAssignmentPartUuid, String field, Object initialValue, String[] options, Object[] values, View rootView, Spinner spinner) {
			super();
			ModelSyncManager mSyncManager = application.getModelSyncManager();
			this.currentValue = initialValue;
			this.values = values;
			// currentPosition is set before setSelection, so the selection event for the initial
			// position counts as no change and sends nothing.
			currentPosition = getValuePosition(initialValue);
			this.spinner = spinner;
			adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple);
			adapter.addAll(options);
			spinner.setAdapter(adapter);
			spinner.setSelection(currentPosition);

			RxAdapterView.itemSelections(spinner)
					.takeUntil(RxView.detaches(spinner))
					.subscribe(position -> {
						if (position != currentPosition) {
							// options and values are parallel, so values must have an entry for
							// every selectable position.
							currentValue = values[position];
							currentPosition = position;
							Map<String, Object> valuesToUpdate = new HashMap<>();
							if (field.startsWith("checklist_fields.")) {
								Map<String, Object> checklistFieldsMap = new HashMap<>();

								checklistFieldsMap.put("value", currentValue);

								Map<String, Object> uuidToChecklistFieldsMap = new HashMap<>();
								uuidToChecklistFieldsMap.put(field.substring(17), checklistFieldsMap);

								valuesToUpdate.put("checklist_fields", uuidToChecklistFieldsMap);
							} else {
								valuesToUpdate.put(field, currentValue);
							}
							Map<String, Object> partsMap = new HashMap<>();
							partsMap.put(parentAssignmentPartUuid, valuesToUpdate);

							mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
						}
					});
		}

		// Falls back to the first position when the value is not among the values.
		int getValuePosition(Object value) {
			int position = 0;
			while (position < values.length) {
				Object valueAtPos = values[position];
				if (valueAtPos == value || valueAtPos != null && valueAtPos.equals(value)) {
					return position;
				}
				position++;
			}
			return 0;
		}

		@Override
		void updateValue(Object newValue) {
			if (currentValue != newValue && (currentValue == null || !currentValue.equals(newValue))) {
				currentValue = newValue;
				int position = getValuePosition(currentValue);
				currentPosition = position;
				// currentPosition is updated before setSelection, so the selection event this
				// causes matches and is not sent back as a mutation.
				spinner.setSelection(position);
			}
		}
	}

	private class ManholeRadioButtonsBinder extends Binder<Pumping.ManholeType> {
		Map<RadioButton, Pumping.ManholeType> radioButtonsToManholeTypeMap;
		Pumping.ManholeType currentValue;

		ManholeRadioButtonsBinder(String targetAssignmentUuid, String partUuid, Pumping.ManholeType initialValue, View rootView) {
			super();
			ModelSyncManager mSyncManager = application.getModelSyncManager();
			radioButtonsToManholeTypeMap = new HashMap<>();
			radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_fatseparator), Pumping.ManholeType.fatSeparator);
			radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_oilseparator), Pumping.ManholeType.oilSeparator);
			radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_sludgeseparator), Pumping.ManholeType.sludgeSeparator);
			radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_minitreatmentfacility), Pumping.ManholeType.miniTreatmentFacility);
			radioButtonsToManholeTypeMap.put(rootView.findViewById(R.id.manhole_other), Pumping.ManholeType.other);

			currentValue = initialValue;

			for (Map.Entry<RadioButton, Pumping.ManholeType> entry : radioButtonsToManholeTypeMap.entrySet()) {
				if (entry.getValue() == currentValue) {
					entry.getKey().setChecked(true);
				}

				// Each button's subscription ends when that button detaches. Unchecking a button
				// never sends anything; only the newly checked one does.
				RxCompoundButton.checkedChanges(entry.getKey())
					.takeUntil(RxView.detaches(entry.getKey()))
					.subscribe(isChecked -> {
						// currentValue is not changed here. Only updateValue changes it, and
						// because it is assigned before the buttons are rechecked, the events that
						// follow match it and send nothing.
						if (isChecked && entry.getValue() != currentValue) {
							Map<String, Object> valuesToUpdate = new HashMap<>();

							valuesToUpdate.put("manhole_type", entry.getValue());

							Map<String, Object> partsMap = new HashMap<>();
							partsMap.put(partUuid, valuesToUpdate);

							mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(targetAssignmentUuid, "parts", partsMap));
						}
					});
			}
		}

		@Override
		void updateValue(Pumping.ManholeType newValue) {
			if (currentValue == null || !currentValue.equals(newValue)) {
				currentValue = newValue;
				for (Map.Entry<RadioButton, Pumping.ManholeType> entry : radioButtonsToManholeTypeMap.entrySet()) {
					entry.getKey().setChecked(entry.getValue() == currentValue);
				}
			}
		}
	}

	private class MultiSpinnerBinder extends Binder<Object> {
		MultiSpinner spinner;
		ArrayAdapter<String> adapter;
		String currentValue;
		String[] texts;

		MultiSpinnerBinder(String parentAssignmentPartUuid, String field, String initialValue, String[] options, View rootView, int spinnerViewResourceId) {
			this(parentAssignmentPartUuid, field, initialValue, options, rootView, (MultiSpinner) rootView.findViewById(spinnerViewResourceId));
		}

		MultiSpinnerBinder(String parentAssignmentPartUuid, String field, String initialValue, String[] options, View rootView, MultiSpinner spinner) {
			super();
			ModelSyncManager mSyncManager = application.getModelSyncManager();
			this.currentValue = initialValue;
			this.texts = options;
			this.spinner = spinner;
			spinner.setItems(Arrays.asList(options), initialValue, selection -> {
				if (!selection.equals(currentValue)) {
					Map<String, Object> valuesToUpdate = new HashMap<>();
					if (field.startsWith("checklist_fields.")) {
						Map<String, Object> checklistFieldsMap = new HashMap<>();

						checklistFieldsMap.put("value", selection);

						Map<String, Object> uuidToChecklistFieldsMap = new HashMap<>();
						uuidToChecklistFieldsMap.put(field.substring(17), checklistFieldsMap);

						valuesToUpdate.put("checklist_fields", uuidToChecklistFieldsMap);
					} else {
						valuesToUpdate.put(field, selection);
					}
					Map<String, Object> partsMap = new HashMap<>();
					partsMap.put(parentAssignmentPartUuid, valuesToUpdate);

					mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));

					// currentValue changes only after the mutation has been queued, so a repeated
					// identical selection is ignored.
					currentValue = selection;
				}
			});

		}

		@Override
		void updateValue(Object newValue) {
			// null from the model is shown as an empty selection.
			String newStringValue= (newValue != null ? newValue.toString() : "");
			spinner.updateValue(newStringValue);
		}
	}

	private class CheckBoxBinder extends Binder<Boolean> {
		boolean currentValue;
		private final CheckBox checkBox;

		CheckBoxBinder(String parentAssignmentPartUuid, String field, boolean initialValue, View rootView, int checkboxViewResourceId) {
			super();
			ModelSyncManager mSyncManager = application.getModelSyncManager();
			currentValue = initialValue;
			checkBox = (CheckBox) rootView.findViewById(checkboxViewResourceId);
			checkBox.setChecked(currentValue);

			// The initial emission equals currentValue, so binding the view sends nothing.
			RxCompoundButton.checkedChanges(checkBox)
					.takeUntil(RxView.detaches(checkBox))
					.subscribe(isChecked -> {
						if (currentValue != isChecked) {
							Map<String, Object> valuesToUpdate = new HashMap<>();

							currentValue = isChecked;
							valuesToUpdate.put(field, isChecked);

							Map<String, Object> partsMap = new HashMap<>();
							partsMap.put(parentAssignmentPartUuid, valuesToUpdate);

							mSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
						}
					});
		}

		@Override
		void updateValue(Boolean newValue) {
			if (newValue != currentValue) {
				// currentValue is assigned before setChecked runs, so the checked-change event
				// that follows sees no difference and sends no mutation.
				checkBox.setChecked(currentValue = newValue);
			}
		}
	}

	public static class VideoViewInfo {
		public String uuid;
		public View view;
		public EditText editText;
		public String lastKnownName;
		public File videoFile;
		public View videoEditObservationButton;


		public VideoViewInfo(String uuid, View rootView, EditText titleEditText, String name, View editObservationButton, File videoFile) {
			this.uuid = uuid;
			this.view = rootView;
			this.editText = titleEditText;
			this.lastKnownName = name;
			this.videoEditObservationButton = editObservationButton;
			this.videoFile = videoFile;
		}
	}


	private void instantiateFlushingItem(View rootView, Flushing flushing) {

	}

	/**
	 * updateValue pushes a value from the model into a view. Each subclass tracks currentValue so
	 * that this does not echo back as a mutation.
	 */
	private abstract static class Binder<T> {
		abstract void updateValue(T value);
	}

	class EditObservationFormState {
		public ObservationType type = null;
		String grade = "";
		public Float position = null;
		public Float positionEnd = null;
		boolean isFirstRun = true;
		String remark = "";
		String clock = "";
		String secondary = "";
		String tertiary = "";

		/**
		 * Only the adapter can create this state.
		 */
		private EditObservationFormState() {}
	}

	private class GradeArrayAdapter extends ArrayAdapter<String> {
		private int[] colors;
		private String[] labels;

		GradeArrayAdapter(Context context, int[] colors, String[] labels) {
			super(context, 0);
			this.colors = colors;
			this.labels = labels;
		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public String getItem(int position) {
			return labels[position];
		}

		/**
		 * Giving every position its own view type means a recycled convertView always comes from
		 * the same position, so row 0 never reuses a grade row's layout or the other way round.
		 */
		@Override
		public int getViewTypeCount() {
			return this.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Row 0 uses the plain layout and every later row uses the grade layout; colors
				// and labels are parallel arrays indexed by the same position.
				if (position == 0) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.spinneritem_simple, parent, false);
				} else {
					view = LayoutInflater.from(getContext()).inflate(R.layout.spinneritem_grade, parent, false);
				}
			}
			((TextView) view).setText(labels[position]);
			((TextView) view).setBackgroundColor(colors[position]);
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}
	}

}
