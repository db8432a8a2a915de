package com.ibm.trl.acf.api.html;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
  The AbstractFilter is a series of event callbacks that
  allow the results of a parse of the input XML source
  to be retrieved, with optional modification or filtering.
  An AbstractFilter may delegate its tasks of filtering or
  modification of the XML to other types of Filters. In this way,
  filters can form a Filter Chain.
 */
          
public interface AbstractFilter extends ContentHandler, LexicalHandler {
}
