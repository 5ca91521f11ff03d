/*
 * Turns JSON rule entries into actions on a page's interactive components and runs them against a
 * MozzoMagView. getRuleFromJSON builds one rule per array element, each tagged with its page.
 * apply looks up the destination component and its view by name and page, then performs the action
 * chosen by ruleType. A CHECK rule runs further rules picked by the component's check result, so
 * rules can chain.
 */
package com.melvarex.mozzo.IAC;

import android.view.View;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoIACView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Rule
{
	public static final int ACTIVATE = 0;
	public static final int CHECK = 1;
	public static final int FILL = 2;
	public static final int HIDE = 3;
	public static final int SHOW = 4;
	public static final int RESET = 5;
	public static final int MUTE_AUDIO = 6;
	public static final int EXTERNAL_RULE = 7;
	public String destination = null;
	public int ruleType = -1;
	public String value = null;
	public int page = -1;
	
	/**
	 * RuleType is required and Destination is optional (null when absent); Value is read only for
	 * ACTIVATE, FILL and EXTERNAL_RULE. A JSONException from RuleType or a required Value resets
	 * the rule to type -1, which matches no case in apply, so the rule does nothing.
	 */
	public MozzoIAC_Rule(JSONObject jsRule, int p_page)
	{
		page = p_page;
		try
		{
			ruleType = jsRule.getInt("RuleType");
			try
			{
				destination = jsRule.getString("Destination");
			}
			catch (JSONException e)
			{
				destination = null;
			}
			if (ruleType == ACTIVATE || ruleType == FILL || ruleType == EXTERNAL_RULE)
				value = jsRule.getString("Value");
		}
		catch (JSONException e)
		{
			ruleType = -1;
			destination = "";
			value = "";
		}
	}
	
	/**
	 * Returns null, not an empty list, for an empty array; elements that are not objects are
	 * skipped, so the list can be shorter than the array.
	 */
	public static ArrayList<MozzoIAC_Rule> getRuleFromJSON(JSONArray jsRules, int p_page)
	{
		ArrayList<MozzoIAC_Rule> aRules = null;
		if (jsRules.length() > 0)
		{
			aRules = new ArrayList<MozzoIAC_Rule>();
			for (int i = 0; i < jsRules.length(); i++)
			{
				try
				{
					aRules.add(new MozzoIAC_Rule(jsRules.getJSONObject(i), p_page));
				}
				catch (JSONException e) {}
			}
		}
		return aRules;
	}
	
	public void apply(MozzoMagView magView)
	{
		MozzoIAComponent component = magView.getComponent(destination, page);
		MozzoIACView componentView = magView.getViewForComponent(component);
		// Only RESET, MUTE_AUDIO and EXTERNAL_RULE run without a resolved component.
		if (component == null && ruleType != RESET && ruleType != MUTE_AUDIO && ruleType != EXTERNAL_RULE)
			return;
		switch (ruleType)
		{
			case ACTIVATE:
			{
				if (component == null)
					return;
				int nDelay = 0;
				// "500" gives a delay of 500, and null or "" gives 0; a non-numeric value makes
				// parseInt throw NumberFormatException out of apply.
				if (value != null && value.length() > 0)
					nDelay = Integer.parseInt(value);
				magView.activateComponent(component, nDelay);
				break;
			}
			case CHECK:
			{
				if (MozzoIAC_EditCheckable.class.isInstance(component))
				{
					boolean bResult = ((MozzoIAC_EditCheckable)component).check();
					ArrayList<MozzoIAC_Rule> aRules = ((MozzoIAC_EditCheckable)component).getRulesForResult(bResult);
					if (aRules != null)
						for (Iterator<MozzoIAC_Rule> i = aRules.iterator(); i.hasNext(); i.next().apply(magView));
				}
				break;
			}
			case FILL:
			{
				if (MozzoIAC_EditCheckable.class.isInstance(component))
					((MozzoIAC_EditCheckable)component).fillWithValue(value);
				break;
			}
			case HIDE:
			{
				if (componentView != null && View.class.isInstance(componentView))
					((View)componentView).setVisibility(View.INVISIBLE);
				break;
			}
			case SHOW:
			{
				if (componentView != null && View.class.isInstance(componentView))
					((View)componentView).setVisibility(View.VISIBLE);
				break;
			}
			case RESET:
			{
				MozzoTextKeyManager.instance.resetData();
				break;
			}
			case MUTE_AUDIO:
			{
				magView.mzFile.muteBackAudio();
				break;
			}
			case EXTERNAL_RULE:
			{
				magView.externalRule(value);
				break;
			}
		}
	}
}
