/*
 * Holds a text input component configured from JSON: initSpecific reads the expected answer, case
 * rule, description, font and corner settings from "Properties", with a fallback for each one that
 * is missing. activate adds a MozzoTextView to magView and notifies the component's group. The
 * entered text is kept in the shared MozzoTextKeyManager under key. fillWithValue writes it there
 * and into textView, and check compares it with referenceValue, case-insensitively unless
 * matchCase is set. setSelected syncs textView's highlight with the group's current selection.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.graphics.Color;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_EditText extends MozzoIAComponent implements MozzoIAC_EditCheckable {

	public boolean editable;
	public String key;
	public String defaultValue;
	public String referenceValue;
	public boolean matchCase;
	public String description;
	public String fontType;
	/**
	 * Holds -1 when FontSize is missing or unreadable.
	 */
	public int fontSize;
	/**
	 * Packed colour built from the three channels by Color.rgb, e.g. R 255, G 0, B 0 gives opaque
	 * red 0xFFFF0000.
	 */
	public int fontColor;
	public boolean roundCorner;
	public ArrayList<MozzoIAC_Rule> rulesIfTrue,rulesIfFalse;
	public boolean sessionPermanent;

	/**
	 * fillWithValue and setSelected touch the view only when this is non-null; activate does not
	 * assign it.
	 */
	public MozzoTextView textView = null;
	public MozzoIAC_EditGroup group = null;
	
	public MozzoIAC_EditText( Context context, JSONObject componentJSON, MozzoMzFile _mzFile, int _pageNum ) throws JSONException {
		super( context, componentJSON, _mzFile, _pageNum );
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
		super.activate(magView, page, closeOtherActivated);
		MozzoTextView textField = new MozzoTextView(context, page,this,magView);
		magView.addComponentView(textField, closeOtherActivated);
		
		// Runs after the view is added, so the group can mark which member is selected.
		if( group != null ){
			group.setSelected();
		}
	}
	
	@Override
	protected void initSpecific(JSONObject componentJSON) throws JSONException {
		JSONObject properties = componentJSON.getJSONObject("Properties");
		try{
			editable = properties.getBoolean("Editable");
		}catch(Exception e){
			editable = true;
		}
		try{
			key = properties.getString("Key");
		}catch(Exception e){
			key = "";
		}
		try{
			defaultValue = properties.getString("Default");
		}catch(Exception e){
			defaultValue = "";
		}
		try{
			referenceValue = properties.getString("Reference");
		}catch(Exception e){
			referenceValue = "";
		}
		try{
			// With no MatchCase entry, check ignores case.
			matchCase = properties.getBoolean("MatchCase");
		}catch(Exception e){
			matchCase = false;
		}
		try{
			description = properties.getString("Description");
		}catch(Exception e){
			description = "";
		}
		try{
			fontType = properties.getString("FontType");
		}catch(Exception e){
			fontType = "";
		}
		try{
			fontSize = properties.getInt("FontSize");
		}catch(Exception e){
			fontSize = -1;
		}
		// All three channels must be readable; if any one fails, the whole colour falls back to
		// black.
		try{
			int fontColorR = properties.getInt("FontColorR");
			int fontColorG = properties.getInt("FontColorG");
			int fontColorB = properties.getInt("FontColorB");
			fontColor = Color.rgb(fontColorR, fontColorG, fontColorB);
		}catch(Exception e){
			fontColor = Color.BLACK;
		}
		try{
			roundCorner = properties.getBoolean("RoundCorner");
		}catch(Exception e){
			roundCorner = true;
		}
		// Only JSONException is caught, so a missing array leaves the list null for
		// getRulesForResult.
		try{
			rulesIfTrue = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfTrue"), this.pageNum);
		}catch(JSONException e){
			rulesIfTrue=null;
		}
		try{
			rulesIfFalse = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfFalse"), this.pageNum);
		}catch(JSONException e){
			rulesIfFalse=null;
		}
		try{
			sessionPermanent = properties.getBoolean("SessionPermanent");
		}catch(JSONException e){
			sessionPermanent = false;
		}
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController readerController, MozzoIAC_Button senderHack) {

	}

	@Override
	public String getValue(){
		return MozzoTextKeyManager.instance.getValueForKey(key);
	}
	
	@Override
	public boolean check() {
		// The stored text is used first and defaultValue otherwise. For example, stored "Paris"
		// against Reference "paris" gives true when matchCase is false and false when it is true.
		String currentValue = MozzoTextKeyManager.instance.getValueForKey(key);
		if(currentValue == null) currentValue = this.defaultValue;
		
		if (currentValue != null) {
			if(matchCase){
				return currentValue.equals(this.referenceValue);
			} else {
				return currentValue.equalsIgnoreCase(this.referenceValue);
			}
		} else {
			return false;
		}
	}

	@Override
	public ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result) {
		return result ? rulesIfTrue : rulesIfFalse;
	}
	
	@Override
	public void fillWithValue(String value){
		// The text is set on the inner widget directly, then saved under key with the
		// sessionPermanent flag.
		if( textView != null ) {
			textView.textView.setText(value);
		}
		MozzoTextKeyManager.instance.setValueForKey(key, value, sessionPermanent);
	}
	
	@Override
	public void setSelected() {
		// mark the view as selected only if it is the group's current selection
		if( textView != null && group != null ){
			if( group.getSelected() == this ){
				textView.isSelected = true;
			}else{
				textView.isSelected = false; 
			}
			// postInvalidate asks for a redraw and can be called off the UI thread, so the new
			// highlight shows.
			textView.textView.postInvalidate();
		}
	}
	@Override
	public void setGroup(MozzoIAC_EditGroup group) {
		this.group = group;
	}
	@Override
	public MozzoIAC_EditGroup getGroup() {
		return group;
	}
}
