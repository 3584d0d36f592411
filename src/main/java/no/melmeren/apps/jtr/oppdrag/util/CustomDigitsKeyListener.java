/*
 * Limits an EditText to digits, an optional minus sign and, for decimals, both comma and period.
 * It reports number input-type flags that match the two options.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * Digits key listener that takes both ',' and '.' as the decimal separator, since numbers are
 * shown with a Norwegian decimal comma.
 */
public class CustomDigitsKeyListener extends DigitsKeyListener {
    private final char[] accepted;
    private final int inputType;

    private CustomDigitsKeyListener(boolean sign, boolean decimal) {
        super(sign, decimal);
        // Built once per instance: with sign false and decimal true the set is the ten digits plus
        // ',' and '.', which getAcceptedChars returns in place of the parent's set.
        accepted = ("0123456789" + (sign ? "-" : "") + (decimal ? ",." : "")).toCharArray();
        inputType = InputType.TYPE_CLASS_NUMBER
                | (sign ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
                | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
    }

    public static CustomDigitsKeyListener getInstance(boolean sign, boolean decimal) {
        // Returns a new listener on each call; nothing is cached.
        return new CustomDigitsKeyListener(sign, decimal);
    }

    public static EditText applyInstance(EditText editText, boolean sign, boolean decimal) {
        // Returns the same EditText so the call can be chained.
        editText.setKeyListener(getInstance(sign, decimal));
        return editText;
    }

    @Override
    protected char[] getAcceptedChars() {
        return accepted;
    }

    @Override
    public int getInputType() {
        return inputType;
    }
}
