package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.tools.exception.GenerationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This is a helper class used to process the pattern specified in the metadata of the entity classes.<br>
 * The methods defined in this class help the generator to pre-process the pattern provided in the entity class metadata,
 * into the format used by the generator.
 */
public class PatternProcessor
{

  /**
   * Only a factory created by getDocumentBuilderFactoryInstance gets the settings below. A factory
   * assigned here from outside is used as it is.
   */
  public DocumentBuilderFactory documentBuilderFactory_;


  /**
   * This method is responsible for pre-processing the pattern information provided.<br> 
   * It identifies whether the pattern information is provided as a table or an rsm pattern.<br>
   * In case of tablePatterns, it tokenizes the patterns on the basis of '(' ')' and ','<br> 
   * Once the tokens are available, it calls the <code>processTableAliasPattern</code> method.<br>
   * 
   * In case of rsmPatterns, the pattern is parsed as xml and handed to the <code>processRSMPattern</code> method.
   * 
   * @param pattern - the pattern specified in the metadata.
   * @return - returns the <code>PatternContainer</code> object.
   */

  public PatternContainer processPattern(String pattern, MethodInfo methodInfo)
  {
    // A pattern that starts with neither "tableAlias" nor "<rsm>" returns this container empty.
    PatternContainer patternContainer = new PatternContainer();

    if (pattern.startsWith("tableAlias"))
    {
      // Drops the 10-character "tableAlias" prefix and the one character after it, e.g.
      // "tableAlias(T=>Emp)" becomes "T=>Emp)".
      pattern = pattern.substring(11);

      // Commas and both parentheses are delimiters, so each token is one "table=>class" pair.
      // StringTokenizer never returns empty tokens.
      StringTokenizer tokenizer = new StringTokenizer(pattern, ",()");
      while (tokenizer.hasMoreTokens())
      {
        processTableAliasPattern(tokenizer.nextToken(), patternContainer);
      }
    }
    else if (pattern.startsWith("<rsm>"))
    {
      // The factory is built on first use and reused by later calls on this instance.
      getDocumentBuilderFactoryInstance();

      // getBytes uses the platform default charset.
      InputStream iostream = new ByteArrayInputStream(pattern.getBytes());

      try {
        DocumentBuilder db = documentBuilderFactory_.newDocumentBuilder();
        Document doc = db.parse(iostream);

        processRSMPattern(pattern, patternContainer, doc, methodInfo);
      }
      catch (ParserConfigurationException e) {
        throw new GenerationException("Pattern Parsing resolved in error " + pattern, null, null, methodInfo);
      }
      catch (IOException e) {
        throw new GenerationException("Pattern Parsing resolved in error " + pattern, null, null, methodInfo);
      }
      catch (SAXException e) {
        throw new GenerationException("Pattern Parsing resolved in error " + pattern, null, null, methodInfo);
      }
    }

    return patternContainer;
  }

  /**
   *  Creates the <code>DocumentBuilderFactory</code> instance if it does not exist yet.
   */

  private void getDocumentBuilderFactoryInstance()
  {
    if (documentBuilderFactory_ == null)
    {
      documentBuilderFactory_ = DocumentBuilderFactory.newInstance();
      documentBuilderFactory_.setIgnoringElementContentWhitespace(true);
      documentBuilderFactory_.setIgnoringComments(true);

      // Do not resolve external entities or external DTDs in the pattern.
      try {
        documentBuilderFactory_.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory_.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory_.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch (ParserConfigurationException e) {
        // the parser does not support these features
      }
      documentBuilderFactory_.setXIncludeAware(false);
    }
  }

  /**
   * This method is responsible for processing all the rsm patterns.<br>
   * It extracts the rsm information from the provided pattern (in the xml format) and saves the 
   * information inside the <code>PatternContainer</code> object.<br>
   * The <code>PatternContainer</code> object is returned back to the calling method.
   * 
   * @param pattern - The rsm pattern specified in the entity class.
   * @param patternContainer - the <code>PatternContainer</code> object to store the rsm pattern information.
   * @param doc - the org.w3c.dom.Document Object containing the rsm pattern.
   * @return - returns the <code>PatternContainer</code> object containing the rsm pattern information.
   */

  private static PatternContainer processRSMPattern(String pattern, PatternContainer patternContainer, Document doc,
      MethodInfo methodInfo)
  {

    // Same value as Node.ELEMENT_NODE in the DOM API.
    final int ELEMENT_NODE = 1;

    // The document's first child is taken as the rsm root. Only its direct children are scanned.
    Node rsmNode = doc.getChildNodes().item(0);
    int nodeCount = rsmNode.getChildNodes().getLength();
    int columnNumber = 0;
    int elementCount = 0;
    boolean indexIsUsed = false;

    for (int loopCount = 0; loopCount < nodeCount; loopCount++)
    {
      // Reset per node so a column without a number never inherits the previous one.
      columnNumber = 0;
      Node node = rsmNode.getChildNodes().item(loopCount);
      // Matches "col" in any case. Text and whitespace nodes between elements are skipped.
      if ((node.getNodeType() == ELEMENT_NODE) && (node.getNodeName().equalsIgnoreCase("col")))
      {
        // Counts col elements from 1, including ones without attributes, so positions match
        // document order.
        elementCount++;

        if (node.hasAttributes())
        {
          NamedNodeMap attributes = node.getAttributes();

          Node beanAttribute = attributes.getNamedItem("bean");
          Node propertyAttribute = attributes.getNamedItem("property");
          Node columnNumberAttribute = attributes.getNamedItem("number");

          String propertyName = null;
          String beanName = null;
          String columnValue = null;

          if (propertyAttribute != null)
          {
            // Property names are lower-cased and trimmed. Bean names keep their case.
            propertyName = propertyAttribute.getNodeValue().toLowerCase().trim();
          }

          if (beanAttribute != null)
          {
            beanName = beanAttribute.getNodeValue().trim();
          }

          if (columnNumberAttribute != null)
          {
            columnValue = columnNumberAttribute.getNodeValue().trim();
          }

          // Once a col has a number, every later col must have one or generation fails.
          if (columnValue != null)
          {
            // A value that is not an integer throws NumberFormatException, which is not caught
            // here.
            columnNumber = Integer.parseInt(columnValue);
            indexIsUsed = true;
          }
          else if (columnValue == null && indexIsUsed)
          {
            throw new GenerationException("XML RSM pattern is incorrect - index is either always or never specified",
                null, null, methodInfo);
          }

          populatePatternContainer(patternContainer, indexIsUsed, elementCount, columnNumber, propertyName, beanName);
        }
      }
    }

    return patternContainer;

  }


  /**
   * This method is responsible for populating the patternContainer object with information about
   * the <code>bean</code> and <code>property</code> information provided in the RSM pattern.<br>
   * 
   * @param patternContainer - The <code>PatternContainer</code> object to store the rsm pattern information.
   * @param indexIsUsed -  the boolean value signifying whether the index is explicitly specified or not.
   * @param elementCount - the position of the column element being processed among the column elements.
   * @param valueOfIndex - the column number specified for the column element being processed.   
   * @param propertyName - the lowercase property value specified for an index.
   * @param beanName - the bean name specified for an index. 
   */

  private static void populatePatternContainer(PatternContainer patternContainer, boolean indexIsUsed, int elementCount,
      int valueOfIndex, String propertyName, String beanName) {
    // The key is the explicit number when indices are used, otherwise the element's position. For
    // example, the third col without a number is stored under 3.
    if (indexIsUsed)
    {
      if (beanName != null) {
        patternContainer.addBeanMappingForRSM(valueOfIndex, beanName);
      }

      if (propertyName != null) {
        patternContainer.addPropertyMappingForRSM(valueOfIndex, propertyName);
      }
    }
    else {
      if (beanName != null) {
        patternContainer.addBeanMappingForRSM(elementCount, beanName);
      }
      if (propertyName != null) {
        patternContainer.addPropertyMappingForRSM(elementCount, propertyName);
      }
    }
  }


  /**
   * This method is responsible for processing a single tokenized table pattern information.<br>
   * it extracts the table name and the corresponding class name.<br>
   * The extracted information is stored in the patternContainer object. 
   * 
   * @param token - the individual token representing a table/bean information.
   * @param patternContainer - The <code>PatternContainer</code> object to store the table pattern information.
   */

  private static void processTableAliasPattern(String token, PatternContainer patternContainer)
  {
    if (token != null)
    {
      // Splits on the characters '=' and '>' individually. "EMP => Employee" gives "EMP " and "
      // Employee". A token with only one part throws NoSuchElementException.
      StringTokenizer tokenizer = new StringTokenizer(token, "=>");
      String tableName = tokenizer.nextToken().trim().toLowerCase();
      String className = tokenizer.nextToken().trim().toLowerCase();
      // Both halves are trimmed and lower-cased, so the key for "EMP=>Employee" is
      // "emp=>employee".
      String tokenKey = tableName + "=>" + className;

      patternContainer.addTablePattern(tokenKey, tableName);
    }
  }

}
