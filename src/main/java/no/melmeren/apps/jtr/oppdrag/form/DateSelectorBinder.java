/*
 * Binds a TextView to a date held as a fieldDateFormat string: the view shows it in
 * visualDateFormat, a tap opens a date picker, and a picked date is stored and passed to
 * changeConsumer. updateValue takes outside strings. currentValue and currentDate change together,
 * so an unchanged value causes no redraw and no callback.
 */
package no.melmeren.apps.jtr.oppdrag.form;

import androidx.fragment.app.FragmentActivity;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.jakewharton.rxbinding4.view.RxView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class DateSelectorBinder extends Binder<String> implements DatePickerDialog.OnDateSetListener {
	
	private TextView textView;
	private SimpleDateFormat visualDateFormat;
	private SimpleDateFormat fieldDateFormat;
	/**
	 * Null whenever the value is missing or does not parse.
	 */
	Date currentDate = null;
	boolean allowFutureDates;
	String currentValue;
	
	private Consumer<String> changeConsumer;
	
	public DateSelectorBinder(TextView _textView, String _currentValue, SimpleDateFormat _visualDateFormat, SimpleDateFormat _fieldDateFormat, boolean allowFutureDates, Consumer<String> changeConsumer) {
		this.textView = _textView;
		this.visualDateFormat = _visualDateFormat;
		this.fieldDateFormat = _fieldDateFormat;
		this.changeConsumer = changeConsumer;
		this.allowFutureDates = allowFutureDates;
		currentDate = getDateFromValue(_currentValue);
		// Reformatting normalises the initial value: one that does not parse leaves currentValue
		// null, and one that does is rewritten in fieldDateFormat.
		this.currentValue = currentDate != null ? fieldDateFormat.format(currentDate) : null;
		setTextFromCurrentDate();

		RxView.clicks(textView).takeUntil(RxView.detaches(textView)).subscribe(unit -> openDatePicker());
	}
	
	
	public void setEnabled(boolean val) {
		textView.setEnabled(val);
	}
	
	@Override
	public void updateValue(String newValue) {
		// Null becomes "", which does not parse and shows "!"; after a null initial value, a null
		// update still counts as a change because "" differs from null.
		if(newValue == null) newValue = "";
		if(!Objects.equals(currentValue, newValue)) {
			currentValue = newValue;
			currentDate = getDateFromValue(newValue);
			setTextFromCurrentDate();
		}
	}
	
	private void setTextFromCurrentDate() {
		// "!" marks a missing or unparseable date.
		textView.setText(currentDate != null ? visualDateFormat.format(currentDate) : "!");
		
	}
	
	private Date getDateFromValue(String valueString) {
		// A null value, as an empty date field gives, has no date, like unparseable input.
		if(valueString == null) return null;
		try {
			// DateFormat.parse reads from the start and may leave trailing text unread.
			return fieldDateFormat.parse(valueString);
		} catch(ParseException _pe) {
			// nop
		}
		return null;
	}
	
	private void openDatePicker() {
		
		// The picker opens on the current date, or on today if there is none; Calendar months are
		// zero-based, as the picker expects.
		Calendar cal = Calendar.getInstance();
		if(currentDate != null) {
			cal.setTimeInMillis(currentDate.getTime());
		} else {
			cal.setTime(new Date());
		}
		
		DatePickerDialog dialog = DatePickerDialog.newInstance(DateSelectorBinder.this,
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE));
		if(!allowFutureDates) {
			// Days after today cannot be picked.
			dialog.setMaxDate(Calendar.getInstance());
		}
		
		// The view's context must be a FragmentActivity, or this cast throws ClassCastException.
		dialog.show(((FragmentActivity)textView.getContext()).getSupportFragmentManager(), "Datepickerdialog");
		
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
		// Setting the hour to 12 GMT keeps the same calendar day in any zone within twelve hours
		// of GMT; day 5 stays day 5 at GMT+2 or GMT-5. Minutes and seconds keep the current time's
		// values.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		cal.set(Calendar.HOUR_OF_DAY, 12);
		Date selectedDate = cal.getTime();
		String newDateString = fieldDateFormat.format(selectedDate);
		// currentValue can be null when the initial value did not parse, hence the null check.
		if(currentValue == null || !currentValue.equals(newDateString)) {
			currentValue = newDateString;
			currentDate = selectedDate;
			setTextFromCurrentDate();
			if(changeConsumer != null) changeConsumer.accept(newDateString);
		}
	}
}
