/*
 * Holds one filter rule's settings. The constructor sets them once and the FilterRule getters read
 * them back, with no other way to change them.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.html.FilterRule;

import java.util.List;

public class FilterRuleImpl implements FilterRule {

    private String filterName = null;
    private String className = null;
    /**
     * The constructor never assigns this field, so isKeepAsFragment returns false for every
     * instance.
     */
    private boolean keepAsFragment = false;
    private boolean verboseOutput = false;
    /**
     * The constructor stores the list reference passed in, so getTarget returns the caller's own
     * list, or null if null was given.
     */
    private List target = null;
    
    public FilterRuleImpl(String filterName,String className, boolean verboseOutput,List target) {
        this.filterName = filterName;
        this.className  = className;
        this.verboseOutput = verboseOutput;
        this.target     = target;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.trl.acf.api.html.FilterRule#getFilterName()
     */
    public String getFilterName() {
        return filterName;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.trl.acf.api.html.FilterRule#getClassName()
     */
    public String getClassName() {
        return className;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.trl.acf.api.html.FilterRule#isVerboseOutput()
     */
    public boolean isVerboseOutput() {
        return verboseOutput;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.trl.acf.api.html.FilterRule#isKeepAsFragment()
     */
    public boolean isKeepAsFragment() {
        return keepAsFragment;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.trl.acf.api.html.FilterRule#getTarget()
     */
    public List getTarget() {
        return target;
    }
}
