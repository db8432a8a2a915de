/*
 * Holds a list of rules bound to a scope path. When the scope is a real path, it uses streamed
 * element events to track whether the current position is inside that scope and outside any
 * disabled target. makeAutomata must run before the events. Until it does, or when the scope is
 * default, getRulesIfInScope returns the rules unconditionally.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.html.Target;
import com.ibm.trl.acf.api.html.XPathParserException;
import com.ibm.trl.acf.impl.html.xpath.Automata;
import com.ibm.trl.acf.impl.html.xpath.XPathParser;

import java.util.List;

import org.xml.sax.Attributes;

public class TargetImpl implements Target{
	private String scope;
	private List rules;
	private List disableTargets;

	private Automata automata = null;
	private int inScope;
	private int disableScope;

	public TargetImpl(String scope, List rules, List disableTargets){
		// A blank scope or / becomes default, and other scopes are lower-cased. A scope already
		// named default, in any case, is treated the same way by makeAutomata.
		if(scope.trim().equals("") || scope.equals("/")){
			this.scope = "default";
		}else{
			this.scope = scope.toLowerCase();
		}
		this.rules = rules;
		this.disableTargets = disableTargets;
		inScope = 0;
		disableScope = 0;
	}

	public void makeAutomata() throws XPathParserException{
		XPathParser parser = new XPathParser();

		if(scope.equalsIgnoreCase("default")){
			automata = null;
		}else{
			automata = new Automata(parser.parse(scope, disableTargets));
		}
	}

	public List getRulesIfInScope(){
		if(automata != null){
			// The counters track nesting depth, rising on entry to a matched element and falling
			// on exit. Rules therefore apply only while at least one scope match is open and no
			// disabled match is open.
			if((disableScope != 0) || (inScope <= 0)){
				return null;
			}
		}
		return rules;
	}

	public void startDocument(){
		if(automata != null){
			automata.startDocument();
		}
	}

	public void endDocument(){
		if(automata != null){
			automata.endDocument();
		}
	}

	public void startElement(String localName, Attributes attributeList){
		if(automata != null){
			// 1: target scope matched, 2: disabled scope matched
			switch(automata.startElement(localName, attributeList)){
				case 1:
					inScope++;
					break;
				case 2:
					disableScope++;
					break;
				default:
			}
		}
	}

	public void endElement(String localName){
		if(automata != null){
			switch(automata.endElement(localName)){
				case 1:
					inScope--;
					break;
				case 2:
					disableScope--;
					break;
				default:
			}
		}
	}

	public String getScope(){
		return scope;
	}

	public List getRules(){
		return rules;
	}
}
