package com.melvarex.mozzo.IAC;

/**
 * Interface à implémenter pour évaluer une règle externe
 *
 */
public interface MozzoExternalRuleListener
{
	/**
	 * Called with the name of the component whose rule must be evaluated.
	 */
	public void evaluateRule(String componentName);
}
