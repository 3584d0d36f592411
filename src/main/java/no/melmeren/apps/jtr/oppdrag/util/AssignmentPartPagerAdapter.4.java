package no.melmeren.apps.jtr.oppdrag.util;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.jakewharton.rxbinding4.view.RxView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;

/**
 * Pager adapter for assignment parts. It builds each part's page and keeps its field binders and
 * views in maps keyed by part uuid.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {
	private AssignmentActivity activity;
	private Map<String, EditTextBinder> uuidToRemarkFieldBinderMap = new HashMap<>();
	private Map<String, EditTextBinder> uuidToVolumeFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToVolumeUnitFieldBinderMap = new HashMap<>();
	private Map<String, EditTextBinder> uuidToTankCodeFieldBinderMap = new HashMap<>();
	private Map<String, EditTextBinder> uuidToTemperatureFieldBinderMap = new HashMap<>();
	private Map<String, EditTextBinder> uuidToMeasureTimeFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToEntryOkFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToExitOkFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToSeparatorsOkFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToSensorCleanedFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToFilterCleanedFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToWaterLevelAtArrivalFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToFatLevelAtArrivalFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToAlarmOkFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToTestingAccessFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToSampleAcquiredFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToFatOutFieldBinderMap = new HashMap<>();
	private Map<String, SpinnerBinder> uuidToCleanedFieldBinderMap = new HashMap<>();
	private Map<String, EditTextBinder> uuidToFatLayerFieldBinderMap = new HashMap<>();
	/**
	 * This holds binders per part uuid, then per "checklist_field_" key.
	 */
	private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
	private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();
	private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();
	private List<DisposalLocation> allDisposalLocations = new ArrayList<>();
	private List<WasteType> allWasteTypes = new ArrayList<>();
	private List<Checklist> allChecklists = new ArrayList<>();

	private abstract static class Binder<T> {
		abstract void updateValue(T newValue);
	}

	private class NumericEditTextBinder extends EditTextBinder {
		public NumericEditTextBinder(String uuid, String field, String value, View rootView, int resId, Object uiState) {
			this(uuid, field, value, rootView, (EditText) rootView.findViewById(resId), uiState);
		}

		public NumericEditTextBinder(String uuid, String field, String value, View rootView, EditText editText, Object uiState) {
			// A dot in the value is shown as a comma, so a stored "2.5" appears as "2,5". Null
			// passes through unchanged.
			super(uuid, field, value != null ? value.replace('.', ',') : value, rootView, CustomDigitsKeyListener.applyInstance(editText, true, true), uiState, false);
		}

		@Override
		void updateValue(String newValue) {
			// Later updates get the same dot-to-comma change, so a refresh shows the same format
			// as the first bind.
			super.updateValue(newValue != null ? newValue.replace('.', ',') : newValue);
		}
	}

	private void addChecklistFields(View container, WasteDisposalsContainingAssignmentPart part, Checklist checklist) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		LinearLayout fieldsContainer = (LinearLayout) container.findViewById(R.id.checklist_fields_row_container);

		LinearLayout currentPartRow = null;

		for (int i = 0; i < checklist.fields.length; i++) {
			ChecklistField field = checklist.fields[i];
			ViewGroup fieldView = null;

			// A checklist key the part has no value for yet is added to the part from its
			// definition. This means the lookup on the next lines never returns null, and it
			// changes the part's checklist_fields.
			if (!part.checklist_fields.containsKey(field.key)) {
				part.checklist_fields.put(field.key, new WasteDisposalsContainingAssignmentPart.Field(field));
			}

			String sourceField = "checklist_fields." + field.key;
			String oldValue = part.checklist_fields.get(field.key).value;
			String newValue = (oldValue != null) ? oldValue : "";

			String[] fieldValues = field.values;
			// This prefix must match the one used in updateChecklistFields, or refreshes will not
			// find the binder or the view.
			String targetKey = "checklist_field_" + field.key;

			switch (field.type) {
				case "text":
				case "number":
					fieldView = (ViewGroup) inflater.inflate(R.layout.item_checklist_text, fieldsContainer, false);
					EditText fieldTextView = (EditText) fieldView.findViewById(R.id.checklist_item_text);
					TextView fieldLabelTextView = (TextView) fieldView.findViewById(R.id.checklist_item_label);
					if ("number".equals(field.type)) {
						fieldTextView.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
						fieldTextView.setKeyListener(CustomDigitsKeyListener.getInstance(false, true));
					}
					setupLabelView(fieldLabelTextView, field.label, field.required);
					// This assumes the binder and view maps already hold an entry for part.uuid;
					// without one, the get returns null and put throws.
					uuidToKeyedBinderMapMap.get(part.uuid).put(targetKey, new EditTextBinder(part.uuid, sourceField, newValue, container, fieldTextView, null, false));
					break;
				case "autocomplete":
					fieldView = (ViewGroup) inflater.inflate(R.layout.item_checklist_autocomplete, fieldsContainer, false);
					EditText fieldEditText = (EditText) fieldView.findViewById(R.id.checklist_item_autocomplete);
					TextView fieldLabelAutocompleteTextView = (TextView) fieldView.findViewById(R.id.checklist_item_label);
					setupLabelView(fieldLabelAutocompleteTextView, field.label, field.required);
					uuidToKeyedBinderMapMap.get(part.uuid).put(targetKey, new EditTextBinder(part.uuid, sourceField, newValue, container, fieldEditText, field.values, false));
					break;
				case "select":
					fieldView = (ViewGroup) inflater.inflate(R.layout.item_checklist_spinner, fieldsContainer, false);
					TextView fieldLabelSpinnerTextView = (TextView) fieldView.findViewById(R.id.checklist_item_label);
					setupLabelView(fieldLabelSpinnerTextView, field.label, field.required);
					Spinner fieldSpinner = (Spinner) fieldView.findViewById(R.id.checklist_item_spinner);
					String[] spinnerChoices = field.values;
					// Optional fields, and required fields that have no value yet, get a leading
					// empty choice unless the list already has one. For example, optional ["Ja",
					// "Nei"] becomes ["", "Ja", "Nei"]. A required field that already holds "Ja"
					// keeps ["Ja", "Nei"], so it cannot be cleared.
					if (!field.required || newValue.length() == 0) {
						boolean hasEmptyValue = false;
						for (String val : spinnerChoices) {
							if (val.length() == 0) {
								hasEmptyValue = true;
								break;
							}
						}
						if (!hasEmptyValue) {
							List<String> choices = new ArrayList<>(Arrays.asList(spinnerChoices));
							choices.add(0, "");
							spinnerChoices = choices.toArray(new String[0]);
						}
					}
					uuidToKeyedBinderMapMap.get(part.uuid).put(targetKey, new SpinnerBinder(part.uuid, sourceField, newValue, spinnerChoices, spinnerChoices, container, fieldSpinner));
					break;
				case "multiselect":
					fieldView = (ViewGroup) inflater.inflate(R.layout.item_checklist_multispinner, fieldsContainer, false);
					TextView fieldLabelMultiSpinnerTextView = (TextView) fieldView.findViewById(R.id.checklist_item_label);
					setupLabelView(fieldLabelMultiSpinnerTextView, field.label, field.required);
					MultiSpinner fieldMultiSpinner = (MultiSpinner) fieldView.findViewById(R.id.checklist_item_spinner);
					// Multiselect uses field.values as they are; no empty choice is added.
					uuidToKeyedBinderMapMap.get(part.uuid).put(targetKey, new MultiSpinnerBinder(part.uuid, sourceField, newValue, fieldValues, container, fieldMultiSpinner));
					break;
			}

			// An unrecognised field type gets no view and no binder and is skipped, including row
			// placement.
			if (fieldView == null) {
				continue;
			}

			uuidToKeyedViewMapMap.get(part.uuid).put(targetKey, fieldView);
			fieldView.setTag(field);

			// Our table of fields is three columns wide, so create additional rows when necessary
			int columnCount = 3;

			// Fields fill rows of three, and each row is created only when the first field lands
			// in it. Hidden fields are still added as children and take a slot, so a row can show
			// fewer than three visible fields.
			if (currentPartRow == null) {
				currentPartRow = new LinearLayout(container.getContext());
				currentPartRow.setOrientation(LinearLayout.HORIZONTAL);
				fieldsContainer.addView(currentPartRow);
			}

			// Visibility is decided from the part's current values here, and updateChecklistFields
			// decides it again as values change.
			fieldView.setVisibility(field.isVisible(part.getVariableResolver()) ? View.VISIBLE : View.GONE);

			currentPartRow.addView(fieldView);

			if (currentPartRow.getChildCount() == columnCount) {
				currentPartRow = null;
			}
		}

		if (currentPartRow != null) {
			// This limit must stay equal to columnCount, which is out of scope here. For example,
			// seven fields give rows of 3, 3 and 1, and the last row gets two weight-1 spacers.
			while (currentPartRow.getChildCount() < 3) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1F;
				currentPartRow.addView(new View(container.getContext()), layoutParams);
			}
		}
	}

	private void setupLabelView(TextView labelTextView, String labelText, boolean isRequired) {
		labelTextView.setText(labelText);
		if (isRequired) {
			labelTextView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.icon_asterisk_small, null), null, null, null);
			// Converts 6 dp to pixels. For example, density 2.0 gives 12 px; the cast truncates
			// fractions.
			labelTextView.setCompoundDrawablePadding((int) (this.activity.getResources().getDisplayMetrics().density * 6));
		}
	}

	/**
	 * Pushes every stored checklist value to its binder and re-evaluates each field's visibility,
	 * since one value can show or hide other fields. Keys with no binder are skipped.
	 */
	private void updateChecklistFields(View container, WasteDisposalsContainingAssignmentPart part, Checklist checklist) {
		for (Map.Entry<String, WasteDisposalsContainingAssignmentPart.Field> entry: part.checklist_fields.entrySet()) {
			String key = entry.getKey();
			WasteDisposalsContainingAssignmentPart.Field field = entry.getValue();

			Binder binder = uuidToKeyedBinderMapMap.get(part.uuid).get("checklist_field_" + key);
			if (binder != null) {
				binder.updateValue(field.value);
			}
			View fieldView = uuidToKeyedViewMapMap.get(part.uuid).get("checklist_field_" + key);
			// With no checklist, values are still pushed to the binders, but visibility stays as
			// it was.
			if (fieldView == null || checklist == null) {
				continue;
			}
			for (ChecklistField f : checklist.fields) {
				if (f.key.equals(key)) {
					fieldView.setVisibility(f.isVisible(part.getVariableResolver()) ? View.VISIBLE : View.GONE);
					break;
				}
			}
		}
		
	}

	/**
	 * Linear search that returns null when no checklist has the id.
	 */
	private Checklist getChecklist(int id) {
		for (Checklist checklist: allChecklists) {
			if (checklist.id == id) {
				return checklist;
			}
		}
		return null;
	}

	private void instantiateTankReportItem(View container, TankReportPart part) {
		// Binds every fixed tank report field for this part, replacing any binders stored earlier
		// under the same uuid.
		uuidToRemarkFieldBinderMap.put(part.uuid, new EditTextBinder(part.uuid, "remark", part.remark, container, R.id.remark_edittext, null, false));
		uuidToDeviationCheckBoxBinderMap.put(part.uuid, new CheckBoxBinder(part.uuid, "deviation", part.deviation, container, R.id.deviation_checkbox));
		uuidToVolumeFieldBinderMap.put(part.uuid, new NumericEditTextBinder(part.uuid, "volume", String.valueOf(part.volume), container, R.id.volume_edittext, null));
		// A missing or empty unit defaults to "m3". The unit choices have no empty entry, so a
		// unit is always selected.
		String volumeUnit = (part.volume_unit != null && part.volume_unit.length() != 0) ? part.volume_unit : "m3";
		uuidToVolumeUnitFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "volume_unit", volumeUnit, new String[]{
				"m3",
				"tonn"
		}, new String[]{
				"m3",
				"tonn"
		}, container, R.id.volume_unit_spinner));
		uuidToTankCodeFieldBinderMap.put(part.uuid, new EditTextBinder(part.uuid, "tank_code", part.tank_code, container, R.id.tank_code_edittext, null, false));
		uuidToTemperatureFieldBinderMap.put(part.uuid, new NumericEditTextBinder(part.uuid, "temperature", part.temperature, container, R.id.temperature_edittext, null));
		uuidToMeasureTimeFieldBinderMap.put(part.uuid, new EditTextBinder(part.uuid, "measure_time", part.measure_time, container, R.id.measure_time_edittext, null, false));
		// The leading empty entry lets an unanswered status show as blank. These same strings are
		// the stored values.
		uuidToEntryOkFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "entry_ok", part.entry_ok, new String[]{
				"",
				"OK",
				"Ikke OK",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"OK",
				"Ikke OK",
				"Kontroll ikke mulig"
		}, container, R.id.entry_ok_spinner));
		uuidToExitOkFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "exit_ok", part.exit_ok, new String[]{
				"",
				"OK",
				"Ikke OK",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"OK",
				"Ikke OK",
				"Kontroll ikke mulig"
		}, container, R.id.exit_ok_spinner));
		uuidToSeparatorsOkFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "separators_ok", part.separators_ok, new String[]{
				"",
				"OK",
				"Ikke OK",
				"NA",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"OK",
				"Ikke OK",
				"NA",
				"Kontroll ikke mulig"
		}, container, R.id.separators_ok_spinner));
		uuidToSensorCleanedFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "sensor_cleaned", part.sensor_cleaned, new String[]{
				"",
				"OK",
				"NA",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"OK",
				"NA",
				"Kontroll ikke mulig"
		}, container, R.id.sensor_cleaned_spinner));
		uuidToFilterCleanedFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "filter_cleaned", part.filter_cleaned, new String[]{
				"",
				"Ja",
				"Nei",
				"NA",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"Ja",
				"Nei",
				"NA",
				"Kontroll ikke mulig"
		}, container, R.id.filter_cleaned_spinner));
		uuidToWaterLevelAtArrivalFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "water_level_at_arrival", part.water_level_at_arrival, new String[]{
				"",
				"OK",
				"Ikke OK",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"OK",
				"Ikke OK",
				"Kontroll ikke mulig"
		}, container, R.id.water_level_at_arrival_spinner));
		uuidToFatLevelAtArrivalFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "fat_level_at_arrival", part.fat_level_at_arrival, new String[]{
				"",
				"NA",
				"> 15%",
				"< 15%",
				"> 25%",
				"< 25%",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"NA",
				"> 15%",
				"< 15%",
				"> 25%",
				"< 25%",
				"Kontroll ikke mulig"
		}, container, R.id.fat_level_at_arrival_spinner));
		uuidToAlarmOkFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "alarm_ok", part.alarm_ok, new String[]{
				"",
				"OK",
				"Ikke OK",
				"NA",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"OK",
				"Ikke OK",
				"NA",
				"Kontroll ikke mulig"
		}, container, R.id.alarm_ok_spinner));
		uuidToTestingAccessFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "testing_access", part.testing_access, new String[]{
				"",
				"Ja",
				"Nei"
		}, new String[]{
				"",
				"Ja",
				"Nei"
		}, container, R.id.testing_access_spinner));
		uuidToSampleAcquiredFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "sample_acquired", part.sample_acquired, new String[]{
				"",
				"Ja",
				"Nei"
		}, new String[]{
				"",
				"Ja",
				"Nei"
		}, container, R.id.sample_acquired_spinner));
		uuidToFatOutFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "fat_out", part.fat_out, new String[]{
				"",
				"Ja",
				"Nei",
				"Kontroll ikke mulig"
		}, new String[]{
				"",
				"Ja",
				"Nei",
				"Kontroll ikke mulig"
		}, container, R.id.fat_out_spinner));
		uuidToCleanedFieldBinderMap.put(part.uuid, new SpinnerBinder(part.uuid, "cleaned", part.cleaned, new String[]{
				"",
				"Ja",
				"Nei"
		}, new String[]{
				"",
				"Ja",
				"Nei"
		}, container, R.id.cleaned_spinner));
		uuidToFatLayerFieldBinderMap.put(part.uuid, new NumericEditTextBinder(part.uuid, "fat_layer", part.fat_layer, container, R.id.fat_layer_edittext, null));

		TextView tankTypeTextView = (TextView) container.findViewById(R.id.tank_type_textview);

		// A null type and an unrecognised type get different labels.
		if (part.tank_type == null) {
			tankTypeTextView.setText("Type: Ikke valgt");
		} else {
			switch (part.tank_type) {
				case "oil_separator":
					tankTypeTextView.setText("Type: Oljeutskiller");
					break;
				case "fat_separator":
					tankTypeTextView.setText("Type: Fettutskiller");
					break;
				case "other":
					tankTypeTextView.setText("Type: Annen");
					break;
				default:
					tankTypeTextView.setText("Type: Ukjent");
					break;
			}
		}

		View norkartAttachedTextView = container.findViewById(R.id.norkart_attached_textview);
		// The marker is shown only when a non-empty local id is set.
		norkartAttachedTextView.setVisibility(part.norkart_local_id != null && part.norkart_local_id.length() > 0 ? View.VISIBLE : View.GONE);

		View addWasteDisposalButton = container.findViewById(R.id.waste_disposal_add_button);
		ViewGroup imagesContainer = (ViewGroup) container.findViewById(R.id.images_container);

		fillImagesContainer(part.images, LayoutInflater.from(container.getContext()), imagesContainer);
		fillWasteDisposalListView(container, part);

		View addImageButton = container.findViewById(R.id.add_image_button);

		// The subscription ends when the button detaches. Editability is checked at click time,
		// not at bind time.
		RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe((v) -> {
			if (this.activity.assignmentEditable) {
				this.activity.runImageCapture(part.uuid, null);
			} else {
				this.activity.showAssignmentCompletedDialog();
			}
		});

		ViewGroup wasteDisposalsContainer = (ViewGroup) container.findViewById(R.id.new_waste_disposal_container);

		// These two subscriptions end when the whole page container detaches, not the button.
		RxView.clicks(addWasteDisposalButton).takeUntil(RxView.detaches(container)).subscribe((v) -> showWasteDisposalEditorDialog(container, part.uuid, null));
		RxView.clicks(container.findViewById(R.id.norkart_show_location_dialog_button)).takeUntil(RxView.detaches(container)).subscribe((v) -> showNorkartLocationDialog(part.uuid, true));

		// A known checklist replaces the fixed old checklist section; an id not found in
		// allChecklists leaves the old section showing.
		if (part.checklist_id != null) {
			Checklist checklist = getChecklist(part.checklist_id);

			if (checklist != null) {
				container.findViewById(R.id.old_checklist_container).setVisibility(View.GONE);

				// Oil separator checklists also hide the fat separator and amount sections.
				if ("oil_separator".equals(checklist.slug)) {
					container.findViewById(R.id.fat_separator_items).setVisibility(View.GONE);
					container.findViewById(R.id.amount_items).setVisibility(View.GONE);
				}

				// Rows are appended to the container without clearing it, so running this twice on
				// one container would duplicate the fields.
				addChecklistFields(container, part, checklist);
			}
		}
	}

	/**
	 * Waste disposal parts get only images, the disposal list and the two buttons; no field
	 * binders are created.
	 */
	private void instantiateWasteDisposalItem(View container, WasteDisposalPart part) {
		View addWasteDisposalButton = container.findViewById(R.id.waste_disposal_add_button);
		ViewGroup imagesContainer = (ViewGroup) container.findViewById(R.id.images_container);

		fillImagesContainer(part.images, LayoutInflater.from(container.getContext()), imagesContainer);
		fillWasteDisposalListView(container, part);

		View addImageButton = container.findViewById(R.id.add_image_button);

		RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe((v) -> {
			if (this.activity.assignmentEditable) {
				this.activity.runImageCapture(part.uuid, null);
			} else {
				this.activity.showAssignmentCompletedDialog();
			}
		});

		RxView.clicks(addWasteDisposalButton).takeUntil(RxView.detaches(container)).subscribe((v) -> showWasteDisposalEditorDialog(container, part.uuid, null));
	}

	/**
	 * With no location selected, every waste type name is returned; otherwise only types that list
	 * the location's id. For example, location id 4 keeps only types whose disposalLocationIds
	 * contain 4. Order follows allWasteTypes.
	 */
	private List<String> getFilteredWasteTypeNames(DisposalLocation selectedDisposalLocation) {
		List<String> wasteTypeNames = new ArrayList<>();

		for (WasteType wt : allWasteTypes) {
			if (selectedDisposalLocation != null && !wt.disposalLocationIds.contains(selectedDisposalLocation.id)) {
				continue;
			}

			wasteTypeNames.add(wt.name);
		}

		return wasteTypeNames;
	}

	/**
	 * This mirrors getFilteredWasteTypeNames: no selected type returns every location name.
	 */
	private List<String> getFilteredDisposalLocationNames(WasteType selectedWasteType) {
		List<String> disposalLocationNames = new ArrayList<>();

		for (DisposalLocation dl : allDisposalLocations) {
			if (selectedWasteType != null && !dl.wasteTypeIds.contains(selectedWasteType.id)) {
				continue;
			}

			disposalLocationNames.add(dl.name);
		}

		return disposalLocationNames;
	}

	/**
	 * A null or empty name returns null without scanning. With duplicate names, the first match
	 * wins.
	 */
	private WasteType getWasteTypeByName(String name) {
		if (name != null && name.length() > 0) {
			for (WasteType wt : this.allWasteTypes) {
				if (wt.name.equals(name)) {
					return wt;
				}
			}
		}
		return null;
	}

	private DisposalLocation getDisposalLocationByName(String name) {
		if (name != null && name.length() > 0) {
			for (DisposalLocation dl : this.allDisposalLocations) {
				if (dl.name.equals(name)) {
					return dl;
				}
			}
		}
		return null;
	}
}
