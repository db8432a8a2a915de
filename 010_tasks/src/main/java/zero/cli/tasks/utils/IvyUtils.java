/*
 * Reads and edits Ivy module descriptors and resolver settings as in-memory DOM documents, and
 * moves descriptors out of zip archives. Each getter or setter taking a File parses it with
 * getDocument and delegates to the Document form. Setters that take a File then write the whole
 * document back through writeIvyFile. Every attribute lookup goes through getElement, which takes
 * the first element with a given tag anywhere in the tree. The pattern helpers rebase resolver
 * locations by keeping the part of a pattern from its first "/$" and putting a new home directory
 * in front of it.
 */
package zero.cli.tasks.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import zero.cli.tasks.CliConstants;
import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.VersionNotSetException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Manager;
import zero.cli.tasks.repo.management.Publication;
import zero.core.logging.LogHelper;

/**
 * Every member is static, so no state is shared between calls. Each call parses, edits or
 * serializes only the document it is given or the file it opens.
 */
public class IvyUtils implements CliConstants
{
    // Logger
    private static final String CLASS_NAME = IvyUtils.class.getCanonicalName ();
    /**
     * Used only by the getDocument overloads, to report well-formedness and validation problems
     * before the first of them is thrown.
     */
    private static final Logger log = Logger.getLogger (CLASS_NAME);

    /**
     * INFO names the descriptor's info element. MODULE, REVISION and ORG are its attributes, read
     * by the module getters and setters.
     */
    private static final String INFO = "info";
    private static final String REVISION = "revision";
    private static final String MODULE = "module";
    public static final String ORG = "organisation";
    /**
     * Output property for the indentation width. Together with OutputKeys.INDENT set to "yes", it
     * makes each written file nest elements by two spaces per level.
     */
    public static final String INDENT_PROP_KEY = "{http://xml.apache.org/xslt}indent-amount";
    public static final String INDENT_PROP_VALUE = "2";

    /**
     * IVY_ELEM and IVY_ARTIFACT also name the resolver elements whose pattern attribute holds a
     * location. IVY_ARTIFACT is, as well, the tag read by getPublications and getArtifacts.
     */
    private static final String IVY_ELEM = "ivy";
    private static final String IVY_AUTHOR = "ivyauthor";
    private static final String NAME_ATTR = "name";
    private static final String URL_ATTR = "url";
    private static final String PATTERN_ATTR = "pattern";
    private static final String IVY_LICENSE = "license";
    private static final String IVY_MODULE = "ivy-module";
    private static final String IVY_DEPENDENCIES = "dependencies";
    private static final String IVY_DEPENDENCY = "dependency";
    /**
     * Dependency elements use the short org and rev attributes, not the organisation and revision
     * spelling used on the info element.
     */
    private static final String IVY_DEP_ORG = "org";
    private static final String IVY_DEP_REV = "rev";
    private static final String IVY_PUBLICATIONS = "publications";
    private static final String IVY_ARTIFACT = "artifact";
    private static final String IVY_ART_TYPE = "type";
    private static final String DESCRIPTION = "description";
    private static final String DESCRIPTION_HOMEPAGE = "homepage";
    /**
     * File name that getIvySchema looks for under the config home's ivy folder.
     */
    private static final String IVY_XSD = "ivy.xsd";
 
    /**
     * Parses the file and delegates, so a missing or empty revision surfaces as
     * VersionNotSetException.
     */
    public static String getRevision (File ivyFile) throws IOException, VersionNotSetException, ParserConfigurationException, SAXException
    {
        return getRevision (getDocument (ivyFile));
    }

    /**
     * Unlike the other getters, an empty revision is an error, not "". For example, <info
     * revision=""> gives a length of 0, then version becomes null, then the method throws. The
     * document must contain an info element, or the attribute read has nothing to call on.
     */
    public static String getRevision (Document ivyDoc) throws VersionNotSetException
    { 
        String version = null;

        Element info = getElement (ivyDoc, INFO); 
        version = info.getAttribute (REVISION);

        if (version != null)
        {
            int len = version.length ();
            if (len == 0)
            {
                version = null;
            }
        }

        if (version == null)
        {
            throw new VersionNotSetException ();
        }

        return version;
    }

    /**
     * Changes only the in-memory DOM. Nothing reaches disk until the document is serialized, for
     * example by writeIvyFile.
     */
    public static void setRevision (Document ivyDoc, String revision)
    {
        Element element = getElement (ivyDoc, INFO);
        element.setAttribute (REVISION, revision);
    }

    /**
     * Read-modify-write cycle. The file is parsed, one attribute is changed, and the whole
     * document is rewritten. The transformer's indented layout therefore replaces the file's
     * original formatting.
     */
    public static void setRevision (File ivyFile, String revision) throws IOException, ParserConfigurationException, SAXException, TransformerException
    {
        Document ivyDoc = getDocument (ivyFile);
        setRevision (ivyDoc, revision); 
        writeIvyFile (ivyFile, ivyDoc);
    }

    public static String getModuleName (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getModuleName (getDocument (ivyFile));
    }

    /**
     * Never returns null once an info element exists. A null or empty module attribute both come
     * back as "".
     */
    public static String getModuleName (Document ivyDoc)
    {
        String name = null;

        Element info = getElement (ivyDoc, INFO);
        name = info.getAttribute (MODULE);

        if (name != null)
        {
            int len = name.length ();
            if (len == 0)
            {
                name = "";
            }
        }
        else
        {
            name = "";
        }

        return name;      
    }

    public static void setModuleName (Document ivyDoc, String name)
    {
        Element element = getElement (ivyDoc, INFO);
        element.setAttribute (MODULE, name);
    }

    public static void setModuleName (File ivyFile, String name) throws IOException, ParserConfigurationException, SAXException, TransformerException
    {
        Document ivyDoc = getDocument (ivyFile);
        setModuleName (ivyDoc, name);
        writeIvyFile (ivyFile, ivyDoc);
    }

    /**
     * Reads the info element's organisation attribute. A missing or empty value comes back as "".
     */
    public static String getOrganization (Document ivyDoc)
    {
        String name = null;

        Element info = getElement (ivyDoc, INFO);
        name = info.getAttribute (ORG);

        if (name != null)
        {
            int len = name.length ();
            if (len == 0)
            {
                name = "";
            }
        }
        else
        {
            name = "";
        }

        return name;      
    }

    /**
     * Joins organisation, module and revision with colons, for example "zero:app:1.0", or
     * ":app:1.0" when the organisation is empty. The result goes to the Dependency string
     * constructor. A missing revision fails here through getRevision.
     */
    public static Dependency getModule (Document ivyDoc) throws CliException
    {
        return new Dependency (getOrganization(ivyDoc) 
                             + ":"
                             + getModuleName (ivyDoc)
                             + ":"
                             + getRevision (ivyDoc));
    }

    public static String getOrganization (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getOrganization (getDocument (ivyFile));
    }

    public static void setOrganization (Document ivyDoc, String name)
    {
        Element element = getElement (ivyDoc, INFO);
        element.setAttribute (ORG, name);
    }

    public static String getAuthorName (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getAuthorName (getDocument (ivyFile));
    }

    /**
     * Reads the name attribute of the first ivyauthor element. Absent or empty values become "".
     */
    public static String getAuthorName (Document ivyDoc)
    {
        String name = null;

        Element element = getElement (ivyDoc, IVY_AUTHOR);
        name = element.getAttribute (NAME_ATTR);

        if (name != null)
        {
            int len = name.length ();
            if (len == 0)
            {
                name = "";
            }
        }
        else
        {
            name = "";
        }

        return name;
    }

    public static String getLicenseName (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getLicenseName (getDocument (ivyFile));
    }

    /**
     * Reads the name attribute of the first license element, normalized to "" when absent or
     * empty.
     */
    public static String getLicenseName (Document ivyDoc)
    {
        String name = null;

        Element element = getElement (ivyDoc, IVY_LICENSE);
        name = element.getAttribute (NAME_ATTR);

        if (name != null)
        {
            int len = name.length ();
            if (len == 0)
            {
                name = "";
            }
        }
        else
        {
            name = "";
        }

        return name;
    }

    public static String getLicenseUrl (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getLicenseUrl (getDocument (ivyFile));
    }

    /**
     * Reads the license element's url attribute, returning "" when it is not set.
     */
    public static String getLicenseUrl (Document ivyDoc)
    {
        String name = null;

        Element element = getElement (ivyDoc, IVY_LICENSE);
        name = element.getAttribute (URL_ATTR);

        if (name != null)
        {
            int len = name.length ();
            if (len == 0)
            {
                name = "";
            }
        }
        else
        {
            name = "";
        }

        return name;
    }

    public static String getAuthorUrl (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        Document ivyDoc = getDocument (ivyFile); 
        return getAuthorUrl (ivyDoc);
    }

    /**
     * Reads the ivyauthor element's url attribute, returning "" when it is not set.
     */
    public static String getAuthorUrl (Document ivyDoc)
    {
        String url = null;

        Element element = getElement (ivyDoc, IVY_AUTHOR);
        url = element.getAttribute(URL_ATTR);

        if (url != null)
        {
            int len = url.length ();
            if (len == 0)
            {
                url = "";
            }
        }
        else
        {
            url = "";
        } 
        return url;
    }

    /**
     * Each of these setters requires the target element to exist already. None of them creates a
     * missing ivyauthor or license element.
     */
    public static void setAuthorUrl (Document ivyDoc, String url)
    {
        Element element = getElement (ivyDoc, IVY_AUTHOR);
        element.setAttribute(URL_ATTR, url);
    }

    public static void setAuthorName(Document ivyDoc, String name)
    { 
        Element element = getElement (ivyDoc, IVY_AUTHOR);
        element.setAttribute (NAME_ATTR, name);
    }

    public static void setLicenseName (Document ivyDoc, String name)
    {
        Element element = getElement (ivyDoc, IVY_LICENSE);
        element.setAttribute (NAME_ATTR, name);
    }

    public static void setLicenseUrl (Document ivyDoc, String url)
    {
        Element element = getElement (ivyDoc, IVY_LICENSE);
        element.setAttribute (URL_ATTR, url);
    }

    /**
     * Collects every dependency element in document order, at any depth, into a new Dependency
     * with name, org and revision. An attribute that is not present reads as "" per DOM
     * getAttribute. No dependency elements gives an empty array.
     */
    public static Dependency[] getDependencies (Document ivyDoc)
    {
        ArrayList<Dependency> deps = new ArrayList<Dependency> (); 

        NodeList list = ivyDoc.getElementsByTagName (IVY_DEPENDENCY);
        for (int i = 0; i < list.getLength(); i++)
        {
            Element dElem = (Element) list.item (i);
            Dependency d = new Dependency ();
            d.name = dElem.getAttribute (NAME_ATTR);
            d.org = dElem.getAttribute (IVY_DEP_ORG);
            d.revision = dElem.getAttribute (IVY_DEP_REV);
            deps.add (d);
        }

        // Passing an array of exactly the right size lets toArray fill and return that same array.
        Dependency[] depArray = new Dependency[deps.size ()];
        return deps.toArray (depArray);
    }
 
    public static Dependency[] getDependencies (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getDependencies (getDocument (ivyFile));
    }

    /**
     * The Document form always returns true, so the file is rewritten on every call.
     */
    public static void setDependencies (File ivyFile, Dependency[] deps) throws IOException, ParserConfigurationException, SAXException, TransformerException
    {
        Document document = getDocument (ivyFile); 
        if (setDependencies (document, deps))
        {
            writeIvyFile (ivyFile, document);
        }
    }

    /**
     * Builds a fresh dependencies block with one child per entry in deps, with attributes org,
     * name and rev. It then swaps that block in for the first existing dependencies element. An
     * empty array leaves an empty dependencies element. The old block's children and attributes
     * are discarded.
     */
    public static boolean setDependencies (Document ivyDoc, Dependency[] deps)
    {
        Element newDepsElem = ivyDoc.createElement (IVY_DEPENDENCIES);

        for (Dependency d : deps)
        {  
            Element newDepElem = ivyDoc.createElement (IVY_DEPENDENCY);
            newDepElem.setAttribute (IVY_DEP_ORG, d.org);
            newDepElem.setAttribute (NAME_ATTR, d.name);
            newDepElem.setAttribute (IVY_DEP_REV, d.revision);
            newDepsElem.appendChild (newDepElem);
        }              
       
        NodeList moduleList = ivyDoc.getElementsByTagName (IVY_MODULE);
        Node moduleElem = moduleList.item (0);
        // replaceChild needs the old dependencies element to be a direct child of this first
        // ivy-module element. Otherwise DOM raises a not-found DOMException.
        moduleElem.replaceChild (newDepsElem, ivyDoc.getElementsByTagName (IVY_DEPENDENCIES).item (0));  

        return true;
    }
 
    /**
     * Reads name and type from every artifact element anywhere in the document, in document order.
     * Attributes that are not present come back as "".
     */
    public static Publication[] getPublications (Document ivyDoc)
    {
        ArrayList<Publication> pubs = new ArrayList<Publication> ();

        NodeList list = ivyDoc.getElementsByTagName (IVY_ARTIFACT);
        for (int i = 0; i < list.getLength(); i++)
        {
            Element dElem = (Element) list.item (i);
            Publication d = new Publication ();
            d.name = dElem.getAttribute (NAME_ATTR);
            d.type = dElem.getAttribute (IVY_ART_TYPE);
            pubs.add (d);
        }

        Publication[] pubArray = new Publication[pubs.size ()];
        return pubs.toArray (pubArray);
    }

    public static Publication[] getPublications (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getPublications (getDocument (ivyFile));
    }


    /**
     * Replaces the first publications element the same way setDependencies replaces dependencies.
     * The name attribute is written only when non-empty, so an entry with a null or empty name
     * yields an artifact carrying just its type.
     */
    public static boolean setPublications (Document ivyDoc, Publication[] pubs)
    {
        Element newPubsElem = ivyDoc.createElement (IVY_PUBLICATIONS);

        for (Publication pub : pubs)
        {
            Element newPubElem = ivyDoc.createElement (IVY_ARTIFACT);

            if (( pub.name != null ) && ( pub.name.length () > 0 ))
            {
                newPubElem.setAttribute (NAME_ATTR, pub.name);
            }

            newPubElem.setAttribute (IVY_ART_TYPE, pub.type);
            newPubsElem.appendChild (newPubElem);
        }

        NodeList moduleList = ivyDoc.getElementsByTagName (IVY_MODULE);
        Node moduleElem = moduleList.item (0);
        // Same precondition as for dependencies: the existing publications element must be a
        // direct child of the first ivy-module element.
        moduleElem.replaceChild (newPubsElem, ivyDoc.getElementsByTagName(IVY_PUBLICATIONS).item (0));

        return true;
    }

    public static void setPublications(File ivyFile, Publication[] pubs) throws IOException, ParserConfigurationException, SAXException, TransformerException
    {
        Document document = getDocument (ivyFile);
        // The Document form always returns true, so the file is always rewritten.
        if (setPublications (document, pubs))
        {
            writeIvyFile (ivyFile, document);
        }
    }


    /**
     * Looks up an element whose tag is "url", reusing the attribute constant as a tag name, and
     * returns its name attribute. Unlike most getters, it tolerates the element being absent and
     * returns "".
     */
    public static String getUrlName(Document resDoc)
    {
        String name = null;
        Element element = getElement (resDoc, URL_ATTR);

        if (element != null)
        {
           name = element.getAttribute (NAME_ATTR);
        }

        if (name != null)
        {
            int len = name.length ();
            if (len == 0)
            {
                name = "";
            }
        }
        else
        {
            name = "";
        }

        return name;
    }

    /**
     * Requires a url element to exist. There is no fallback like the one in getUrlName.
     */
    public static void setUrlName (Document ivyDoc, String name)
    {
        Element element = getElement (ivyDoc, URL_ATTR);
        element.setAttribute (NAME_ATTR, name);
    }

    /**
     * Reads the pattern of the first ivy element. With stripPattern set, the value is cut at the
     * first "/$" found after position 0. For example, "/opt/repo/${module}/ivy.xml" has "/$" at
     * index 9, giving "/opt/repo". When "/$" is absent or at index 0, the value is unchanged. A
     * missing pattern gives "".
     */
    public static String getIvyPattern(Document resDoc, boolean stripPattern)
    {
        String name = null;
        Element element = getElement (resDoc, IVY_ELEM);
        name = element.getAttribute (PATTERN_ATTR);

        if (( name != null ) && ( name.length() != 0 ))
        {
            if (stripPattern)
            {
                int loc = name.indexOf("/$");

                if (loc > 0)
                {
                    String temp = name.substring(0, loc);
                    name = temp;
                }
            }
        }
        else
        {
            name = "";
        }

        return name;
    }

    public static void setIvyPattern (Document ivyDoc, String pattern)
    {
        Element element = getElement (ivyDoc, IVY_ELEM);
        element.setAttribute (PATTERN_ATTR, pattern);
    }
 
    /**
     * Same as the ivy pattern getter but for the first artifact element, without stripping. A
     * missing pattern gives "".
     */
    public static String getArtifactPattern(Document resDoc)
    {
        String name = null;
        Element element = getElement (resDoc, IVY_ARTIFACT);
        name = element.getAttribute (PATTERN_ATTR);

        if (name != null)
        {
            int len = name.length ();
            if (len == 0)
            {
                name = "";
            }
        }
        else
        {
            name = "";
        }

        return name;
    }

    public static void setArtifactPattern (Document ivyDoc, String pattern)
    {
        Element element = getElement (ivyDoc, IVY_ARTIFACT);
        element.setAttribute (PATTERN_ATTR, pattern);
    }

    /**
     * Keeps oldPattern from its first "/$" onward and appends that tail to newUrl. When newUrl
     * ends in a slash, the index moves past the old slash to avoid doubling it. For example,
     * "/new/" with "/opt/repo/${module}" gives loc 9, then 10, and the result "/new/${module}".
     * "/new" gives "/new/${module}". With no "/$", loc is -1: a trailing slash then appends all of
     * oldPattern, while no trailing slash makes substring throw.
     */
    public static String buildIvyPattern(String newUrl, String oldPattern)
    {
       int loc = oldPattern.indexOf("/$");

       // if the passed in newUrl ends with a slash, then lets increment the location
       if (newUrl.endsWith("/"))
       {
          loc += 1;
       }

       String temp2 = oldPattern.substring(loc, oldPattern.length());
       String temp3 = newUrl + temp2;
       return temp3;
    }

    /**
     * Serializes the whole document over ivyFile, indented two spaces, with the same transformer
     * settings as writeIvyFile.
     */
    public static void writeIvyChainFile(File ivyFile, Document doc) throws TransformerConfigurationException, TransformerException
    {
        Source source = new DOMSource (doc);
        Result result = new StreamResult(ivyFile);
        Transformer xformer = TransformerFactory.newInstance().newTransformer();
        xformer.setOutputProperty (OutputKeys.INDENT, "yes");
        xformer.setOutputProperty (INDENT_PROP_KEY, INDENT_PROP_VALUE);
        xformer.transform (source, result);
    }

    /**
     * Identical serialization, used by updateIvyAndArtifactPatterns to write back the resolver
     * file.
     */
    public static void writeIvyResolverFile(File ivyFile, Document doc) throws TransformerConfigurationException, TransformerException
    {
        Source source = new DOMSource (doc);
        Result result = new StreamResult(ivyFile);
        Transformer xformer = TransformerFactory.newInstance().newTransformer();
        xformer.setOutputProperty (OutputKeys.INDENT, "yes");
        xformer.setOutputProperty (INDENT_PROP_KEY, INDENT_PROP_VALUE); 
        xformer.transform (source, result);
    }
    
    /**
     * Rebases both the ivy and the artifact pattern of a resolver file onto newHome, keeping each
     * pattern's tail from "/$" on. When local is set, a separator plus "repository" goes between
     * them. For example, home "/z" with old "/opt/repo/${module}" becomes
     * "/z/repository/${module}" on a Unix separator. The method returns true or throws.
     */
    public static boolean updateIvyAndArtifactPatterns(File resFile, String newHome, boolean local) throws IOException, ParserConfigurationException, SAXException, TransformerException
    {
       // load the resolver document
       Document myIvyResDoc = getDocument (resFile);

        // Get the url for ivy location
        String oldurl = IvyUtils.getIvyOrArtifactPattern (myIvyResDoc, true, false);

        // build a new pattern
        String temp = IvyUtils.buildIvyOrArtifactPattern (newHome, oldurl, local);

        // set the pattern
        IvyUtils.setIvyOrArtifactPattern (myIvyResDoc, true, temp);
        
       // now get the artifact pattern
       String oldArtifactUrl = IvyUtils.getIvyOrArtifactPattern (myIvyResDoc, false, false);

       String temp2 = IvyUtils.buildIvyOrArtifactPattern (newHome, oldArtifactUrl, local);

       IvyUtils.setIvyOrArtifactPattern (myIvyResDoc, false, temp2);

       String test = getIvyAsString(myIvyResDoc);

       myIvyResDoc.setTextContent(test);
       // Overwrites resFile with the document as edited by the two pattern setters above.
       writeIvyResolverFile(resFile, myIvyResDoc);

       return true;
    }

    /**
     * Derives a base directory from the ivy pattern. The pattern is stripped at "/$", both slash
     * kinds become the platform separator, and, when local is set, the path is cut at the first
     * separator plus "repository" found past index 0. For example, "/z/repository/${module}" gives
     * "/z/repository" and then "/z". This undoes what buildIvyOrArtifactPattern adds.
     */
    public static String getIvyPattern(File ivyFile, boolean local) throws IOException, ParserConfigurationException, SAXException
    {
       String val = IvyUtils.getIvyOrArtifactPattern (getDocument (ivyFile), true, true);
       
       // make replacements for Os. Just an attempt really
       try
       {
          val = val.replace('/', File.separatorChar);
          val = val.replace('\\', File.separatorChar);
       }
       catch(Exception e)
       {
          // do nothing
       }

       if (local)
       {
         String fsp = File.separator;

         // it is only safe to strip the 'repository' part of the path
         int loc = val.indexOf(fsp + "repository");

         if (loc > 0)
         {
            val = val.substring(0, loc);
         }         
       }

       return val;
    }

    /**
     * Shared form of getIvyPattern and getArtifactPattern. ivy chooses the first ivy element,
     * otherwise the first artifact element. stripPattern cuts at the first "/$" past index 0. A
     * missing or empty pattern gives "".
     */
    public static String getIvyOrArtifactPattern (Document resDoc, boolean ivy, boolean stripPattern)
    {
        String pattern = null;
        String key = IVY_ELEM;
        if (!ivy)
        {
            key = IVY_ARTIFACT;
        }
        Element element = getElement (resDoc, key);
        pattern = element.getAttribute (PATTERN_ATTR);

        if (( pattern != null ) && ( pattern.length() != 0 ))
        {
            if (stripPattern)
            {
                int loc = pattern.indexOf("/$");

                if (loc > 0)
                {
                    String temp = pattern.substring(0, loc);
                    pattern = temp;
                }
            }
        }
        else
        {
            pattern = "";
        }

        return pattern;
    }

    /**
     * Sets the pattern on the first ivy element, or on the first artifact element when ivy is
     * false. That element must exist.
     */
    public static void setIvyOrArtifactPattern (Document ivyDoc, boolean ivy, String pattern)
    {
        String key = IVY_ELEM;
        if (!ivy)
        {
            key = IVY_ARTIFACT;
        }
        Element element = getElement (ivyDoc, key);
        element.setAttribute (PATTERN_ATTR, pattern);
    }

    /**
    * This generally function takes in a new url and an old url. It then splits the 
    * old url using '/$' as a token splitter. The second half of the oldPattern url is 
    * then appended to the new url string.
    * 
    * @param newUrl
    * @param oldPattern
    * @param local
    * @return
    */
    public static String buildIvyOrArtifactPattern (String newUrl, String oldPattern, boolean local) 
    {
       // There is no trailing-slash adjustment here, unlike buildIvyPattern. For example, "/z/"
       // with local false and "/opt/repo/${module}" gives "/z//${module}". oldPattern must contain
       // "/$", or substring receives -1 and throws.
       int loc = oldPattern.indexOf("/$");

       String temp2 = oldPattern.substring(loc, oldPattern.length());

       if (local)
       {
         String fsp = File.separator;
         // This uses the platform separator while the tail keeps its own slashes.
         // getIvyPattern(File, boolean) normalizes them before looking for this segment.
         newUrl += fsp + "repository";
       }

       String pattern = newUrl + temp2;

       return pattern;
    }

    /**
     * Reads every artifact element like getPublications does, but fills Dependency.name and
     * ivyType instead, for callers working with Dependency objects.
     */
    public static Dependency[] getArtifacts (Document ivyDoc)
    {
        ArrayList<Dependency> arts = new ArrayList<Dependency> ();

        NodeList list = ivyDoc.getElementsByTagName (IVY_ARTIFACT);
        for (int i = 0; i < list.getLength(); i ++)
        {
            Element dElem = (Element)list.item (i);

            Dependency artifact = new Dependency ();
            artifact.name = dElem.getAttribute (NAME_ATTR);
            artifact.ivyType = dElem.getAttribute (IVY_ART_TYPE);
            arts.add (artifact );
        }

        Dependency[] artArray = new Dependency[arts.size ()];
        return arts.toArray (artArray);
    }

    public static Dependency[] getArtifacts (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getArtifacts (getDocument (ivyFile));
    }
    
    public static String getDescriptionHomepage (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        return getDescriptionHomepage (getDocument (ivyFile));
    }
    
    /**
     * Requires a description element to exist. Only its homepage attribute is changed.
     */
    public static void setDescriptionHomePage(Document ivyDoc, String url)
    {
        Element element = getElement (ivyDoc, DESCRIPTION);
        element.setAttribute (DESCRIPTION_HOMEPAGE, url);
    }
  
    /**
     * Returns the description element's homepage attribute, or "" when it is missing or empty. The
     * description element itself must exist.
     */
    public static String getDescriptionHomepage (Document ivyDoc)
    {
        String homepage = null;

        Element description = getElement (ivyDoc, DESCRIPTION); 
        homepage = description.getAttribute (DESCRIPTION_HOMEPAGE);
        
        if (homepage == null || homepage.length () == 0)
        {
            homepage = "";
        }
       
        return homepage;
    }
    
    /**
     * Parses the file again through getElement(File, String) and returns the value of the
     * description element's first child only. Text before any nested element is returned. A first
     * child that is an element has a null value, which gives "". The description element must
     * exist.
     */
    public static String getDescription (File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        String desc = null;
        Element description = getElement (ivyFile, DESCRIPTION);
        Node t = description.getFirstChild ();
        if ( t != null )
        {
            desc = t.getNodeValue ();
        }
        
        if ( desc == null )
        {
            desc = "";
        }

        return desc;  
    }

    /**
     * An identity transform from the DOM to a stream over ivyFile, replacing its contents. Every
     * File-based setter finishes here.
     */
    public static void writeIvyFile (File ivyFile, Document doc) throws TransformerConfigurationException, TransformerException
    {
        Source source = new DOMSource (doc);
        Result result = new StreamResult(ivyFile);
        Transformer xformer = TransformerFactory.newInstance().newTransformer();
        xformer.setOutputProperty (OutputKeys.INDENT, "yes");
        xformer.setOutputProperty (INDENT_PROP_KEY, INDENT_PROP_VALUE);
        xformer.transform (source, result);
    }

    /**
     * Same transform settings as writeIvyFile, but written into a StringWriter so the indented XML
     * is returned as text.
     */
    public static String getIvyAsString(Document doc) throws TransformerException
    {
        Source source = new DOMSource (doc);     
        StringWriter writer = new StringWriter ();
        Result result = new StreamResult (writer);
        Transformer xformer = TransformerFactory.newInstance ().newTransformer ();
        xformer.setOutputProperty (OutputKeys.INDENT, "yes");
        xformer.setOutputProperty (INDENT_PROP_KEY, INDENT_PROP_VALUE);
        xformer.transform (source, result);

        return writer.toString();
    }

    /**
     * Returns the first element with the tag in document order, searched across the whole tree
     * regardless of nesting, or null when none exists. Callers that read attributes from the
     * result need the element to exist.
     */
    public static Element getElement (Document document, String name)
    {
        NodeList list = document.getElementsByTagName (name);
        Element element = (Element)list.item (0);
        return element;
    }

    /**
     * Parses the file on every call, so the element belongs to a new document. Changes made to it
     * are never saved by this class.
     */
    public static Element getElement (File ivyFile, String name) throws IOException, ParserConfigurationException, SAXException
    {
        Document document = getDocument (ivyFile);
        NodeList list = document.getElementsByTagName (name);
        Element element = (Element)list.item (0);
        return element;
    }

    /**
     * Parses without schema validation. A URISyntaxException from the two-argument form is caught
     * here, so that case returns null. A null file gives a new empty document.
     */
    public static Document getDocument (File ivyFile) throws ParserConfigurationException, SAXException, IOException
    {
        Document result = null;
        try
        {
            result = getDocument( ivyFile, null );
        }
        catch ( URISyntaxException ex )
        {

        }
        return result;
    }
  
    /**
     * With a schema URL, the JAXP schemaLanguage and schemaSource attributes plus
     * setValidating(true) turn on XSD validation against it. Problems are collected, logged, and
     * then the first one is thrown. That is the exception from parse if there was one, otherwise
     * the first fatal error, otherwise the first validation error. A null file skips parsing and
     * returns an empty document.
     */
    public static Document getDocument (File ivyFile, URL ivySchema) throws ParserConfigurationException, SAXException, IOException, URISyntaxException
    {
        final String sourceMethod = "getDocument";
        Document document = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
        
        if ( ivySchema != null )
        {
            factory.setAttribute ("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            factory.setAttribute ("http://java.sun.com/xml/jaxp/properties/schemaSource", ivySchema.toString ());
            factory.setValidating (true);
        }

        // JAXP schema validation through these attributes works on a namespace-aware, validating
        // parser, so this stays on in both modes.
        factory.setNamespaceAware (true);
        // do not resolve external entities
        factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
   
        DocumentBuilder builder = factory.newDocumentBuilder ();
        // Records fatal errors and ordinary errors as the parser reports them, so they can all be
        // logged after parse returns or throws.
        final ZeroErrorHandler zeroErrorHandler = new ZeroErrorHandler ();
        builder.setErrorHandler (zeroErrorHandler);

        // if file was supplied, ( ivyFile ) is then parsed into a new DOM instance
        if ( ivyFile != null )
        {
           SAXException parseException = null;

           try
           {
              // The exception is held, not rethrown, so the collected messages are logged before
              // anything is thrown.
              document = builder.parse (ivyFile);
           }
           catch ( SAXException ex )
           {
              parseException = ex;
           }

           if ( zeroErrorHandler.isFatalError () )
           {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString ("documentNotWellformed", ToolsUtils.getPath (ivyFile)));
                for ( SAXParseException ex : zeroErrorHandler.getFatalSaxParseException () )
                {
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString ("displaySaxError", Integer.valueOf (ex.getLineNumber ()), Integer.valueOf (ex.getColumnNumber ()), ex.getMessage ()));
                }
                // Parsing can end without throwing even though the handler recorded a fatal error.
                // The first recorded one is then thrown instead.
                if ( parseException == null )
                {
                    parseException = zeroErrorHandler.fatalSaxParseException.get (0);
                }
            }

            // Ordinary errors are reported and turned into a failure only when validating. Without
            // a schema they are ignored.
            if ( ( ivySchema != null ) && zeroErrorHandler.isError () )
            {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString ("documentValidationErrors", ToolsUtils.getPath (ivyFile)));

                for ( SAXParseException ex : zeroErrorHandler.getErrorSaxParseException () )
                {
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString ("displaySaxError", Integer.valueOf (ex.getLineNumber ()), Integer.valueOf (ex.getColumnNumber ()), ex.getMessage ()));
                }

                if ( parseException == null )
                {
                    parseException = zeroErrorHandler.errorSaxParseException.get (0);
                }
            }
            
            if ( parseException != null )
            {
                throw parseException;
            }
        }
        // If no ivy.xml file is specified just create a new document
        else
        {
            document = builder.newDocument ();
        }

        return document;
    }

    /**
     * Unlike the File form, this is not namespace-aware and never validates. Exceptions from parse
     * propagate at once without logging. Only fatal errors recorded while parse returned normally
     * are logged, then the first is thrown. A null stream gives an empty document, and closing the
     * stream is left to the caller.
     */
    public static Document getDocument (InputStream is) throws ParserConfigurationException, SAXException, IOException
    {
        final String sourceMethod = "getDocument";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
        // do not resolve external entities
        factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder ();

        ZeroErrorHandler zeroErrorHandler = new ZeroErrorHandler ();
        builder.setErrorHandler (zeroErrorHandler);

        Document document;
        if ( is != null )
        {
            document = builder.parse (is);
            if ( zeroErrorHandler.isFatalError () )
            {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString ("streamNotWellformed"));
                for ( SAXParseException ex : zeroErrorHandler.getFatalSaxParseException () )
                {
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString ("displaySaxError", Integer.valueOf (ex.getLineNumber ()), Integer.valueOf (ex.getColumnNumber ()), ex.getMessage ()));
                }
                throw zeroErrorHandler.fatalSaxParseException.get (0);
            }
        }
        else
        {
            document = builder.newDocument ();
        }

        return document;
    }

    /**
     * Converts the text to bytes with the platform default charset, then parses it through the
     * stream form.
     */
    public static Document getDocument (String ivyDoc) throws ParserConfigurationException, SAXException, IOException
    {
        ByteArrayInputStream stream = new ByteArrayInputStream (ivyDoc.getBytes ());
        return getDocument (stream);
    } 

    /**
     * Copies an application's descriptor out of an archive. The module name read by
     * getAppNameFromZip becomes the folder in the entry path appName/config/ivy.xml, so that
     * folder must match the module name. When no descriptor is found, appName is null, the path
     * becomes "null/config/ivy.xml", and getInputStreamFrom throws. Close errors are ignored so
     * they cannot hide an exception from the copy.
     */
    public static void copyIvyFrom (File file, File ivyFile) throws IOException, ParserConfigurationException, SAXException
    {
        InputStream is = null;
        ZipFile zipFile = null;
        zipFile = new ZipFile (file);
        String appName = getAppNameFromZip (zipFile);

        try
        {
            is = getInputStreamFrom (zipFile, appName + '/' + "config/ivy.xml", file);
            copyFile (is, ivyFile);
        }
        finally
        {
            if ( is != null )
            {
                try
                {
                    is.close ();
                }
                catch(IOException ex)
                {
                    
                }
            }
            
            if ( zipFile != null )
            {
                try
                {
                    zipFile.close ();
                }
                catch(IOException ex)
                {
                    
                }
            }
        }
    }

    /**
     * Get the name of the first app in a zip file that matches.
     * 
     * @param zipFile
     * @return
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException 
     */
    public static String getAppNameFromZip (ZipFile zipFile) throws IOException,
            SAXException,
            ParserConfigurationException
    {
        // Walks entries in archive order and stops at the first one that splits into exactly three
        // segments, the second "config" and the third "ivy.xml", such as "myapp/config/ivy.xml".
        // The returned name is that descriptor's info module attribute, not the folder segment.
        // The method returns null when no entry matches.
        Enumeration<? extends ZipEntry> iter = zipFile.getEntries ();
        String result = null;

        while (iter.hasMoreElements ())
        {
            ZipEntry entry = iter.nextElement ();
            List<String> segments = ToolsUtils.getPathSegments (entry.getName ());

            if (segments.size () == 3 
                    && segments.get (1).equals ("config")
                    && segments.get (2).equals ("ivy.xml"))
            {
                InputStream is = null;

                try
                {
                    is = zipFile.getInputStream(entry);
                    Document doc = getDocument (is);
                    result = getModuleName (doc);
                }
                finally
                {
                    if (is != null)
                    {
                        // The entry stream is closed even when parsing fails, before the loop
                        // exits on the first match.
                        is.close ();
                    }
                }

                break;
            }
        }

        return result;
    }

    /**
     * Lists every entry name in archive order, directory entries included, without reading any
     * content.
     */
    public static List<String> getFileListFrom (ZipFile file)
    {
        ArrayList<String> list = new ArrayList<String> ();
        Enumeration<? extends ZipEntry> iter = file.getEntries ();

        while (iter.hasMoreElements ())
        {
            ZipEntry entry = iter.nextElement ();
            list.add (entry.getName ());
        }

        return list;
    }

    /**
     * Looks up the entry by its exact name. When absent, it throws an IOException naming the path
     * and the archive, and f is used only for that message. The returned stream belongs to the
     * caller and is read from zipFile, so zipFile must stay open until reading ends.
     */
    public static InputStream getInputStreamFrom (ZipFile zipFile, String path, File f) throws IOException
    {
        InputStream is = null;
        ZipEntry entry = zipFile.getEntry (path);

        if (entry == null)
        {
            throw new IOException( Messages.getString ("ToolsUtils.couldNotFindInFile", path, ToolsUtils.getPath (f)));  // NON-NLS
        }

        is = zipFile.getInputStream (entry);

        if (is == null)
        {
           throw new IOException ();
        }

        return is;
    }

    /**
     * Creates or truncates newFile and copies the whole input into it through
     * ToolsUtils.copyStream.
     */
    public static void copyFile (InputStream is, File newFile) throws IOException, FileNotFoundException
    {
        OutputStream os = new FileOutputStream (newFile);
        ToolsUtils.copyStream (is, os);
    }
    
    /**
     * Finds the Ivy schema in the ivy folder under the config home that Manager derives from
     * zerohome. Returns null when the file does not exist, which getDocument(File, URL) treats as
     * no validation.
     */
    public static final URL getIvySchema (File zerohome) throws MalformedURLException, CliException
    {
        URL result = null;

        File configDir = Manager.getConfigHome (zerohome);
        File ivySchema = ToolsUtils.createFile (configDir, "ivy", IVY_XSD);
        
        if ( ivySchema.exists() )
        {
            result = ivySchema.toURL();
        }
        
        return result;
    }
}
