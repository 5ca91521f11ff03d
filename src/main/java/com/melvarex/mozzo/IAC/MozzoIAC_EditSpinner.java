/*
 * Holds a choice-style input component configured from JSON: initSpecific reads each setting from
 * the "Properties" object and falls back to a fixed default when an entry is missing or
 * unreadable. activate adds a MozzoSpinnerView for this component to magView and, when the
 * component belongs to a group, asks the group to update its selection. The current value lives in
 * the shared MozzoTextKeyManager under key. fillWithValue writes it there, getValue reads it back,
 * and check compares it with referenceValue so that getRulesForResult can hand back the rule list
 * for that outcome.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoSpinnerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_EditSpinner extends MozzoIAComponent implements MozzoIAC_EditCheckable {

	public boolean editable;
	public String key;
	/**
	 * Used by check in place of the stored value when nothing is stored yet under key.
	 */
	public String defaultValue;
	public String referenceValue;
	public ArrayList<MozzoIAC_Rule> rulesIfTrue,rulesIfFalse;
	public int numOfDigit;
	public boolean isNumeric;
	/**
	 * Passed to MozzoTextKeyManager on every write; it is not read anywhere else in this class.
	 */
	public boolean sessionPermanent;
	
	/**
	 * fillWithValue updates this view only when it is non-null; activate creates a view but does
	 * not assign it here.
	 */
	public MozzoSpinnerView spinnerView = null;
	public MozzoIAC_EditGroup group = null;
	
	public MozzoIAC_EditSpinner( Context context, JSONObject componentJSON, MozzoMzFile _mzFile, int _pageNum ) throws JSONException {
		super( context, componentJSON, _mzFile, _pageNum );
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
		super.activate(magView, page, closeOtherActivated);
		MozzoSpinnerView spinner = new MozzoSpinnerView(context, page,this,magView);
		magView.addComponentView(spinner, closeOtherActivated);
		
		// The group is told after the new view is added, so it can refresh the selection state of
		// its members.
		if( this.group != null ) {
			group.setSelected();
		}
	}

	@Override
	protected void initSpecific(JSONObject componentJSON) throws JSONException {
		JSONObject properties = componentJSON.getJSONObject("Properties");
		// Catching Exception means a missing entry and a wrong type both fall back to the default;
		// for Editable that default is true.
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
		// A component without IsNumeric counts as numeric, and a missing NumberOfDigit gives 0.
		try{
			isNumeric = properties.getBoolean("IsNumeric");
		}catch(Exception e){
			isNumeric = true;
		}
		try{
			numOfDigit = properties.getInt("NumberOfDigit");
		}catch(Exception e){
			numOfDigit = 0;
		}
		// Only JSONException is caught, so a missing rule array leaves the list null and
		// getRulesForResult can return null; other exceptions from getRuleFromJSON escape.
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
		// A stored value wins over defaultValue; the comparison is exact and case-sensitive, e.g.
		// nothing stored, Default "3", Reference "3" gives true.
		String value = MozzoTextKeyManager.instance.getValueForKey(key);
		if(value == null) value = this.defaultValue;
		return value.equals(referenceValue);
	}

	@Override
	public ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result) {
		return result ? rulesIfTrue : rulesIfFalse;
	}
	

	@Override
	public void fillWithValue(String value) {
		// The view is refreshed first when present, but the key manager is written either way.
		if( spinnerView != null ) {
			
			spinnerView.setValue(value);
		
		}
		MozzoTextKeyManager.instance.setValueForKey(key, value, sessionPermanent);
		
	}
	@Override
	public void setSelected() {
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
