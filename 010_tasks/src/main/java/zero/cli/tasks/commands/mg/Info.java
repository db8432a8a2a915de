/*
 * Shows the current module group's site.xml location along with its resolver and chain details.
 * getModuleGroupMap builds a map from site.xml by applying mg_info.xslt from the config home and
 * decoding the transform output as JSON. runTask prints that map as log text or as JSON 1.1, or
 * else falls back to a 1.0 JSON form that embeds the raw site.xml text. getResolverWithHostMap
 * reuses the same map to collect resolver name-to-host pairs. displayModuleGroupMap,
 * logResolverList and logChain render its "maven", "zero" and "chain" entries to a logger. Parse
 * and transform failures are logged and become exit code 1 unless a nonzero code is already set.
 */
package zero.cli.tasks.commands.mg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Manager;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class Info extends ZeroSubTask {

	/**
	 * This key, together with MODULE_GROUP, is set by getModuleGroupMap before the transform
	 * output is merged in. displayModuleGroupMap reads the same literal strings.
	 */
	public static final String SITE_LOCATION = "location"; 
	public static final String MODULE_GROUP = "modulegroup";

	private static final String CLASS_NAME = Info.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	
	/**
	 * These are keys read from the decoded transform map. getResolverWithHostMap uses the maven
	 * and zero keys.
	 */
	private static final String XSLT_MAVEN = "maven";
	private static final String XSLT_ZERO = "zero";
	private static final String XSLT_CHAIN = "chain";

	/**
	 * @see zero.cli.tasks.commands.ZeroSubTask#runTask(java.util.List)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void runTask(List<String> arguments) {
		final String sourceMethod = "runTask";
		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup info");
		
		try {
			CommandLine parser = new CommandLine();
			List<String> options = new ArrayList<String>();
			options.add("-json");
			parser.setValidOptions(options, 0);
			parser.parse(arguments);

			String moduleGroup = getRepository().getModuleGroup();
			// "zero.json.version" is stamped as 1.1 in every output mode. Text display ignores it,
			// because displayModuleGroupMap reads only specific keys.
			Map<String,Object> current = getModuleGroupMap(getRepository(), moduleGroup);
			current.put("zero.json.version", "1.1");

			// The output mode depends on the options. With neither -json nor a value, the map is
			// logged as text. With -json 1.1, it is encoded as JSON. Any other -json value,
			// including a bare -json with no value, selects the 1.0 format.
			String version = parser.getOption("-json");
			if (!parser.hasOption("-json") && version == null) {
				displayModuleGroupMap(log, current, "");
			} else if ("1.1".equals(version)) {
				try {
					System.out.println(Json.encode(current, true));
				} catch (Exception ex) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
					throw new CliException(ex);
				}
			} else {
				displayVersion10Json(moduleGroup);
			}
			
		} catch (TransformerConfigurationException ex) {
			// Each checked exception from parsing, transforming or file access gets the same
			// warning and the same exit-code rule.
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Info.couldNotObtainModuleGroups"), ex);
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}			
		} catch (SAXException ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Info.couldNotObtainModuleGroups"), ex);
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}			
		} catch (ParserConfigurationException ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Info.couldNotObtainModuleGroups"), ex);
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}			
		} catch (TransformerException ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Info.couldNotObtainModuleGroups"), ex);
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}			
		} catch (IOException ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Info.couldNotObtainModuleGroups"), ex);
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}			
		}
		catch (CliException ex) {
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
		
	}

	/**
	 * Outputs the modulegroup info as version 1.0 json output
	 */
	protected void displayVersion10Json(String moduleGroup) throws CliException {
		final String sourceMethod = "displayJson10";

		File mGroupDir = getRepository().getModuleGroupDir(moduleGroup);
		File siteXml = new File(mGroupDir, "site.xml");
		
		// The 1.0 output always has "name". Only when site.xml exists does it also get a "Site"
		// object holding the file's raw text and absolute path. A read failure is logged as SEVERE
		// and rethrown as CliException.
		Map<String,Object> current = new HashMap<String,Object>();
		
		current.put("name", moduleGroup);
		if (siteXml.exists()) {
			Map<String,String> site = new HashMap<String,String>();
			try {
				site.put("site.xml", ToolsUtils.getText(siteXml));
			} catch (IOException ex) {
				String msg = Messages.getString("getTextIOError", ToolsUtils.getPath(siteXml));
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			}
			site.put("location", siteXml.getAbsolutePath());
			current.put("Site", site);
		}
		
		try {
			String result = Json.encode(current);
			System.out.println(result);
		} catch (Exception ex) {
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
			throw new CliException(ex);
		}
	}

	public static Map<String,Object> getModuleGroupMap(Repository repository, String moduleGroup) throws CliException, TransformerConfigurationException, SAXException, ParserConfigurationException, TransformerException, IOException {
		// If site.xml is absent, the map stays empty. If the config directory or mg_info.xslt is
		// missing, the map holds only modulegroup and location.
		Map<String,Object> map = new HashMap<String,Object>();
		
		File mGroupDir = repository.getModuleGroupDir(moduleGroup);
		File siteXml = new File(mGroupDir, "site.xml");
		if (siteXml.exists()) {
			map.put(MODULE_GROUP, moduleGroup);
			map.put(SITE_LOCATION, ToolsUtils.getPath(siteXml));

			// Transform site.xml to a map
			File configDir = Manager.getConfigHome(ZeroBaseTask.getZeroHomeFile());
			if (configDir.exists()) {
				File style = new File(configDir, "mg_info.xslt");
				if (style.exists()) {
					// The stylesheet is compiled into Templates and then into a Transformer.
					// site.xml is parsed into a DOM first, and the output is collected in memory
					// instead of a file.
					TransformerFactory tf = TransformerFactory.newInstance();
					Source xsltSource = new StreamSource(style);
					OutputStream stream = new ByteArrayOutputStream();
					Source source = new DOMSource(IvyUtils.getDocument(siteXml));
					Result result = new StreamResult(stream);
					
					Templates transformation = tf.newTemplates(xsltSource);
					Transformer transformer = transformation.newTransformer();
					transformer.transform(source, result);
					
					// ByteArrayOutputStream.toString() decodes the bytes with the platform default
					// charset.
					String jsonResult = stream.toString();
					// The literal ${ivy.local.default.ivy.pattern} token is removed from the text
					// before JSON decoding, so it never appears in any decoded value.
					jsonResult = ToolsUtils.replaceToken(jsonResult, "${ivy.local.default.ivy.pattern}", "");				

					// Only a decoded JSON object is merged; any other JSON value is ignored.
					// Because putAll runs last, transform keys named modulegroup or location
					// replace the values set above.
					Object decoded = Json.decode(jsonResult);
					if (decoded != null && decoded instanceof Map) {
						map.putAll((Map)decoded);
					}
				}
			}
		}
		return map;
	}
	
	public static Map<String,String> getResolverWithHostMap(Repository repository, String moduleGroup) throws CliException, TransformerConfigurationException, SAXException, ParserConfigurationException, TransformerException, IOException {
		Map<String,String> result = new HashMap<String,String>();
		
		Map<String,Object> current = getModuleGroupMap(repository, moduleGroup);

		// Maven entries are kept only when both name and host are present. Zero entries are added
		// second, so a zero resolver with the same name as a maven one replaces its host. For
		// example, maven {r1: h1} followed by zero {r1: h2} gives r1 to h2.
		Object obj = current.get(XSLT_MAVEN);
		if (obj != null && obj instanceof List) {
			for (Object resolver:(List)obj) {
				if (resolver instanceof Map) {
					Object name = ((Map)resolver).get("name");
					Object host = ((Map)resolver).get("host");
					if (name != null && host != null) {
						result.put(name.toString(), host.toString());
					}
				}
			}
		}

		obj = current.get(XSLT_ZERO);
		if (obj != null && obj instanceof List) {
			for (Object resolver:(List)obj) {
				if (resolver instanceof Map) {
					result.put(((Map)resolver).get("name").toString(), ((Map)resolver).get("host").toString());
				}
			}
		}

		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static void displayModuleGroupMap(Logger log, Map<String,Object> current, String indent) {
		final String sourceMethod = "displayModuleGroupMap";
		
		// Without a "modulegroup" key, which is the case for the empty map returned when site.xml
		// is missing, nothing is logged at all.
		Object moduleGroupObj = current.get("modulegroup");
		if (moduleGroupObj == null) {
			return;
		}
		String moduleGroup = moduleGroupObj.toString();
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Info.displayModuleGroup", moduleGroup));

		Object siteXml = current.get("location");
		// The resolver lists and chains are printed only when a location is present, and the block
		// ends with a blank line.
		if (siteXml != null) {
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, indent + Messages.getString("Info.displaySiteXmlLocation", moduleGroup, siteXml.toString()));

			Object obj = current.get("maven");
			if (obj != null && obj instanceof List) {
				logResolverList(log, (List)obj, Messages.getString("Info.listOfMavenResolvers"), indent);
			}

			obj = current.get("zero");
			if (obj != null && obj instanceof List) {
				logResolverList(log, (List)obj, Messages.getString("Info.listOfZeroResolvers"), indent);
			}

			obj = current.get("chain");
			if (obj != null && obj instanceof List) {
				for (Object chain:(List)obj) {
					if (chain instanceof Map) {
						logChain(log, (Map)chain, indent);
					}
				}
			}
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
		}	
	}
	
	protected static void logResolverList(Logger log, List resolvers, String heading, String indent) {
		final String sourceMethod = "logResolverList";
		// Each list starts with a blank line and then the heading. Map entries are printed as name
		// and host, other entries through toString, each indented one tab past indent.
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, indent + heading);
		for (Object resolver:resolvers) {
			if (resolver instanceof Map) {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
						indent + "\t" + Messages.getString("Info.displayResolver", ((Map)resolver).get("name"), ((Map)resolver).get("host")));
			} else {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, indent + "\t" + resolver.toString());
			}
		}		
	}
	
	protected static void logChain(Logger log, Map chain, String indent) {
		final String sourceMethod = "logChain";
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
		// Each key is printed as a chain name, and a list value prints one resolver per
		// tab-indented line. For example, {"default": ["a","b"]} logs the chain line, then "\ta"
		// and "\tb". A value that is not a list logs an incorrect-format warning instead.
		Set<Entry> entries = chain.entrySet();
		for (Entry entry:entries) {
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, 
					indent + Messages.getString("Info.displayChain", entry.getKey().toString()));
			Object resolvers = entry.getValue();
			if (resolvers instanceof List) {
				for (Object resolver:((List)resolvers)) {
					String name = resolver.toString();
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, indent + "\t" + name);
				}
			} else {
				LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Info.incorrectFormat") );
			}
		}		
	}
	
	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.moduleGroupInfo");
	}


}
