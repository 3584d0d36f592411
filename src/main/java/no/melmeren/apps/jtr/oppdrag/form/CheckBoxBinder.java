/*
 * Keeps a CheckBox and a Boolean in step: user toggles reach changeConsumer, and updateValue
 * pushes outside values into the box. Both paths share currentValue, so neither echoes the other.
 */
package no.melmeren.apps.jtr.oppdrag.form;

import android.widget.CheckBox;

import androidx.core.util.Consumer;

import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;

public class CheckBoxBinder extends Binder<Boolean> {

	private CheckBox checkBox;
	boolean currentValue;
	
	public CheckBoxBinder(CheckBox _checkBox, boolean _currentValue, Consumer<Boolean> changeConsumer) {
		this.checkBox = _checkBox;
		this.currentValue = _currentValue;
		this.checkBox.setChecked(_currentValue);
		// The stream stops when the box detaches; its first emission is the current state, which
		// equals currentValue and is ignored.
		RxCompoundButton.checkedChanges(this.checkBox).takeUntil(RxView.detaches(this.checkBox)).subscribe( s -> {
            if(s != currentValue) {
            	currentValue = s;
            	if(changeConsumer != null) changeConsumer.accept(s);
			}
        });
	}
	
	public void setEnabled(boolean val) {
		checkBox.setEnabled(val);
	}
	
	@Override
	public void updateValue(Boolean val) {
		if(val != currentValue) {
			// While the box has focus, an incoming value is dropped, so the user's toggle is not
			// overwritten.
			if(!checkBox.isFocused()) {
				currentValue = val;
				checkBox.setChecked(val);
			}
		}
		
	}
}
