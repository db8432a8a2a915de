package com.ibm.trl.acf.api.html;

import java.util.List;

/**
  The FilterRule is a means of identifying a series of filter
  rules that are to be applied by a Filter.
  The filtering API is based on xpath filters.
  The actions that must be taken are left to individual
  Filters or AbstractFilter implementers. This interface
  allows a Filter implementer to focus on the
  actions that are to be taken, rather than the culling of the list
  of filter rules that must be applied on a particular
  execution.
 */


public interface FilterRule {

    /** Gets the name of this filter rule that will be trying to match and act on the XML document
     *  that is being delegated to by this FilterRule.
     */
    public String getFilterName();

    /**
      Gets the Classname of the Filter in the chain that is controlled by this FilterRule,
      from which to create an instance of an AbstractFilter implementer.
    */

    public String getClassName();
    /**
      Produce verbose warnings if the filter rule is applied, rather than producing silent results.
    */
    public boolean isVerboseOutput();

    /** Keep the matched rule segment as a DOM tree fragment to be modified during the
     *  batch of edits.
     */

    public boolean isKeepAsFragment();

    /**
      Gets the Target objects associated with this Filter.
    */

    public List getTarget();


}
