/*
 * Builds a row of NumberPicker wheels inside the LinearLayout that MozzoTooltipView holds as its
 * content, each wheel offering the same list of one-character strings. On any wheel change,
 * getValue joins the wheels left to right, the result is stored under the component's key, and the
 * group, if there is one, is told. The constructor restores the stored value, or the component's
 * default, through setValue, which right-aligns it.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.melvarex.mozzo.IAC.MozzoIAC_EditSpinner;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

import java.util.Arrays;
import java.util.List;

/**
 * The wheels of an edit spinner component: one a digit (or a letter when it is not numeric). The
 * value they show goes to MozzoTextKeyManager under the component's key and tells its group.
 */
public class MozzoSpinnerView extends MozzoTooltipView
{
	/**
	 * Each alphabet is split into one-character entries, so a wheel's index is a position in the
	 * list and getValue maps it straight back to its character.
	 */
	static private final List<String> DIGITS = Arrays.asList("0123456789".split("")), LETTERS = Arrays.asList("ABCDEFGHIJKLMNOPQRSTUVWXYZ".split(""));
	private NumberPicker[] wheels;
	private List<String> values;

	public MozzoSpinnerView(Context context, MozzoPage page, final MozzoIAC_EditSpinner component, final MozzoMagView magView)
	{
		super(context, page, component, magView, new LinearLayout(context));
		component.spinnerView = this;
		values = component.isNumeric ? DIGITS : LETTERS;
		// At least one wheel even when numOfDigit is zero or negative, so getValue always returns
		// a string of at least one character.
		wheels = new NumberPicker[Math.max(component.numOfDigit, 1)];
		for (int i = 0; i < wheels.length; i++) {
			wheels[i] = new NumberPicker(context);
			wheels[i].setMinValue(0);
			wheels[i].setMaxValue(values.size() - 1);
			wheels[i].setDisplayedValues(values.toArray(new String[0]));
			wheels[i].setEnabled(component.editable);
			wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					MozzoTextKeyManager.instance.setValueForKey(component.key, getValue(), component.sessionPermanent);
					if (component.group != null)
						component.group.onChanged(magView);
				}
			});
			((LinearLayout)content).addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		// A value already stored under the key wins over the component's default.
		String value = MozzoTextKeyManager.instance.getValueForKey(component.key);
		setValue(value != null ? value : component.defaultValue);
	}

	public String getValue()
	{
		String value = "";
		for (NumberPicker wheel : wheels)
			value += values.get(wheel.getValue());
		return value;
	}

	/**
	 * Sets the wheels from the right: "7" on two wheels shows "07".
	 */
	public void setValue(String value)
	{
		for (int i = 0; i < wheels.length; i++) {
			int c = value.length() - wheels.length + i;
			// c is the character that wheel i shows. For "123" on two wheels, c is 1 then 2,
			// giving "23". Wheels left of a shorter string get index 0, and a character that is
			// not in the list (indexOf gives -1) also falls back to 0.
			wheels[i].setValue(c >= 0 ? Math.max(values.indexOf(value.substring(c, c + 1).toUpperCase()), 0) : 0);
		}
	}
}
