package no.melmeren.apps.jtr.oppdrag.form;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.util.Consumer;

import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxAdapterView;

import no.melmeren.apps.jtr.oppdrag.R;

public class SpinnerBinder extends Binder<Object> {

	ArrayAdapter<String> adapter;
	Spinner spinner;
	
	Object currentValue;
	int currentPosition;
	Consumer<Object> consumer;
	
	Object[] values;
	
	
	/**
	 * Constructs a binder and sets it up with the standard spinner item layout.
	 *
	 * @param uiValue Initial value to be set as the selected value
	 * @param valuesUI String array with the UI text for each spinner selection item
	 * @param valuesData Object array with the data value for each spinner selection item
	 * @param spinner Spinner to bind
	 * @param changeConsumer Receives the newly selected data value
	 */
	public SpinnerBinder(Object uiValue, String[] valuesUI, Object[] valuesData, Spinner spinner, Consumer<Object> changeConsumer) {
		this(uiValue, valuesUI, valuesData, spinner, R.layout.spinneritem_simple, changeConsumer);
	}
	
	public SpinnerBinder(Object currentValue, String[] stringValues, Object[] values, Spinner _spinner, int spinnerItemLayout, Consumer<Object> changeConsumer) {
		this.currentValue = currentValue;
		this.values = values;
		this.spinner = _spinner;
		currentPosition = getValuePosition(currentValue);
		adapter = new ArrayAdapter<String>(_spinner.getContext(), spinnerItemLayout);
		this.consumer = changeConsumer;
		adapter.addAll(stringValues);
		spinner.setAdapter(adapter);
		spinner.setSelection(currentPosition);
		
		RxAdapterView.itemSelections(spinner).takeUntil(RxView.detaches(spinner)).subscribe( i -> {
                // Selections at currentPosition are ignored, so the initial emission and
                // setSelection from updateValue stay silent. i indexes values, so values must be
                // at least as long as stringValues.
                if(i != currentPosition) {
					this.currentValue = SpinnerBinder.this.values[i];
					currentPosition = i;
					if(consumer != null) consumer.accept(this.currentValue);
				}
        });

	}
	
	public SpinnerBinder(Object currentValue, ArrayAdapter<String> _aadapter, Spinner _spinner, Consumer<Object> changeConsumer) {
		this.currentValue = currentValue;
		spinner = _spinner;
		adapter = _aadapter;
		
		// values is null here until updateValues is called. Matching then uses the value's
		// toString against the adapter items.
		currentPosition = getValuePosition(currentValue);
		consumer = changeConsumer;
		spinner.setAdapter(adapter);
		spinner.setSelection(currentPosition);

		RxAdapterView.itemSelections(spinner).takeUntil(RxView.detaches(spinner)).subscribe( i -> {
			if(i != currentPosition) {
				// After updateValues, selections map through values instead of the adapter
				// strings.
				if(values != null)
					this.currentValue = values[i];
				else
					this.currentValue = _aadapter.getItem(i);
				currentPosition = i;
				if(changeConsumer != null) changeConsumer.accept(this.currentValue);
			}
		});
	}
	
	public void setEnabled(boolean val) {
		spinner.setEnabled(val);
	}
	
	public void updateValues(String[] stringValues, Object[] values) {
		this.values = values;
		adapter.clear();
		adapter.addAll(stringValues);
		// The kept value is selected again within the new lists. If it is absent, position 0 is
		// used.
		currentPosition = getValuePosition(currentValue);
		spinner.setSelection(currentPosition);
	}

	
	/**
	 * Returns the first index whose entry equals val, with null matching null, or 0 if none does.
	 * Without values, adapter.getPosition gives -1 when nothing matches, as does a null val.
	 */
	public int getValuePosition(Object val) {
		
		if(values != null) {
            for (int i = 0; i < values.length; i++) {
                Object obj = values[i];
                if(obj == val || (obj != null && obj.equals(val))) { // special handling of null values
                    return i;
                }
            }
            return 0;
        } else {
			return val != null ? adapter.getPosition(val.toString()) : -1;
		}
		
	}
	
	@Override
	public void updateValue(Object val) {
		
		// The reference check lets two nulls count as equal. This path moves the selection but
		// never calls the consumer.
		if(currentValue != val) {
			// Only compare val against currentValue when currentValue is not null.
			if(currentValue == null || !currentValue.equals(val)) {
				currentValue = val;
				currentPosition = getValuePosition(currentValue);
				spinner.setSelection(currentPosition);
			}
		}
		
	}
}
