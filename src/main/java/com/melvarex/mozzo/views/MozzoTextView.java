/*
 * Turns an edit text component into a single-line EditText, held as the content of
 * MozzoTooltipView, styled from the component and filled from MozzoTextKeyManager or the
 * component's default. Each edit writes the text back under the component's key and tells the
 * group, if there is one. The keyboard's Next action moves focus to the group's next editable
 * field. The component keeps a reference to this view, which both the outline drawing and the
 * next-field lookup read.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.mozzo.IAC.MozzoIAC_EditCheckable;
import com.melvarex.mozzo.IAC.MozzoIAC_EditText;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

/**
 * The field of an edit text component. What is typed goes to MozzoTextKeyManager under the
 * component's key and tells its group; the group's selected field is outlined.
 */
public class MozzoTextView extends MozzoTooltipView
{
	public EditText textView;
	public boolean isSelected;
	/**
	 * Shared by every field: a 3-pixel blue stroke, drawn one pixel inside the edges.
	 */
	static private Paint outline = new Paint();
	static {
		outline.setStyle(Paint.Style.STROKE);
		outline.setStrokeWidth(3);
		outline.setColor(Color.BLUE);
	}

	public MozzoTextView(Context context, MozzoPage page, final MozzoIAC_EditText component, final MozzoMagView magView)
	{
		super(context, page, component, magView, new EditText(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// The EditText is built before the constructor links the component to this view,
				// so draws that come earlier find null and skip the outline. The scroll offsets
				// keep the rectangle on the visible box when the single line scrolls sideways.
				if (component.textView != null && component.textView.isSelected)
					canvas.drawRect(getScrollX() + 1, getScrollY() + 1, getScrollX() + getWidth() - 1, getScrollY() + getHeight() - 1, outline);
			}
		});
		component.textView = this;
		textView = (EditText)content;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(component.roundCorner ? 8 : 0);
		textView.setBackground(background);
		textView.setSingleLine();
		textView.setEnabled(component.editable);
		textView.setHint(component.description);
		textView.setTextColor(component.fontColor);
		if (component.fontType.length() > 0)
			textView.setTypeface(Typeface.create(component.fontType, Typeface.NORMAL));
		// -1 means no size is given. A size is in page pixels, scaled to screen pixels by the
		// page's height ratio: 20 at a ratio of 1.5 gives 30 px.
		if (component.fontSize != -1)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, component.fontSize * magView.m_hRatioForPicto);
		String value = MozzoTextKeyManager.instance.getValueForKey(component.key);
		// Set before the watcher is added, so restoring the value writes nothing back to the
		// manager and does not tell the group.
		textView.setText(value != null ? value : component.defaultValue);
		textView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				MozzoTextKeyManager.instance.setValueForKey(component.key, s.toString(), component.sessionPermanent);
				if (component.group != null)
					component.group.onChanged(magView);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// The keyboard's action goes on to the group's next editable field.
		textView.setImeOptions(component.group != null && component.group.hasNextEditable(component) ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Next action looks for a neighbour. Next is set only when a group
				// exists, so the group is not null on that path.
				MozzoIAC_EditCheckable next = actionId == EditorInfo.IME_ACTION_NEXT ? component.group.getNextEditable(component) : null;
				if (next != null && ((MozzoIAC_EditText)next).textView != null)
					((MozzoIAC_EditText)next).textView.textView.requestFocus();
				// The action is consumed only when a next field was found; otherwise the default
				// handling of the action goes on.
				return next != null;
			}
		});
	}
}
