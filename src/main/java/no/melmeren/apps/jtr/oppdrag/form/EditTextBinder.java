/*
 * Keeps an EditText and a string in step: typing goes to changeConsumer, and updateValue writes
 * outside text into the field. Null becomes "" on both paths, and currentValue blocks echoes.
 */
package no.melmeren.apps.jtr.oppdrag.form;

import android.widget.EditText;

import androidx.core.util.Consumer;

import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;

public class EditTextBinder extends Binder<String> {

	private EditText editText;
	String currentValue;
	
	public EditTextBinder(EditText _editText, String _currentValue, Consumer<String> changeConsumer) {
		this.editText = _editText;
		this.currentValue = _currentValue != null ? _currentValue : "";
		this.editText.setText(this.currentValue);
		// The first emission is the initial text, which equals currentValue and is not passed on.
		RxTextView.textChanges(this.editText).takeUntil(RxView.detaches(this.editText)).subscribe(charSequence -> {
            String newTextVal = charSequence.toString();
            if(currentValue == null || !currentValue.equals(newTextVal)) {
            	currentValue = newTextVal;
            	if(changeConsumer != null) changeConsumer.accept(newTextVal);
			}
        });
	}

	public void setEnabled(boolean val) {
		editText.setEnabled(val);
	}
	
	@Override
	public void updateValue(String s) {
		String newS = s != null ? s : "";
		if(!currentValue.equals(newS)) {
			// Skipped while focused so typing is not overwritten; the assignment runs before
			// setText, so the emission that setText triggers equals currentValue and is ignored.
			if(!editText.isFocused()) {
				editText.setText(currentValue = newS);
			}
		}
		
	}
}
