package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.ActiveContentDetectedException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ACPExceptionImpl;
import com.ibm.trl.acf.impl.html.basefilter.BaseFilter;
import com.ibm.trl.html.InsTokenizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Filters HTML through the chain of filters that a rule file describes:
 * <pre>
 * &lt;acf-policy&gt;
 *   &lt;filter-rule name="base" class="com.ibm.trl.acf.impl.html.basefilter.BaseFilter" verbose-output="false"&gt;
 *     &lt;target scope="/"&gt;                                  (an xpath such as /html/body/div[@id='x'])
 *       &lt;rule tag="script" action="remove-tag"/&gt;          (its attributes are the rule)
 *       &lt;disable-target scope="/html/body/div[@id='x']/p"/&gt;
 *     &lt;/target&gt;
 *   &lt;/filter-rule&gt;
 * &lt;/acf-policy&gt;
 * </pre>
 * Without a rule file the default policy (default-policy.xml beside this class) applies. The
 * parsed rules are kept per config key; each call builds its own filters, so an instance can be
 * shared. Input that does not start as a document (doctype or html tag) is a fragment: the html,
 * head and body tags that the parser adds are left out of the output.
 */
public class HTMLActiveContentProcessor implements ActiveContentProcessor {

	private static final String DEFAULT_POLICY = "default-policy.xml";
	private static final Map<String, List<RuleSpec>> policies = new ConcurrentHashMap<String, List<RuleSpec>>();

	private final List<RuleSpec> ruleSpecs;

	public HTMLActiveContentProcessor(String httpUserAgent) throws ActiveContentProcessorException {
		try {
			ruleSpecs = defaultPolicy();
		} catch (Exception e) {
			throw new ACPExceptionImpl(e);
		}
	}

	public HTMLActiveContentProcessor(String httpUserAgent, String configKey, InputStream config)
			throws IOException, ParserConfigurationException, SAXException {
		if (config == null) {
			ruleSpecs = defaultPolicy();
		} else if (configKey != null && policies.containsKey(configKey)) {
			ruleSpecs = policies.get(configKey);
			config.close();
		} else {
			try {
				ruleSpecs = parsePolicy(config);
			} finally {
				config.close();
			}
			if (configKey != null)
				policies.put(configKey, ruleSpecs);
		}
	}

	private static List<RuleSpec> defaultPolicy() throws IOException, ParserConfigurationException, SAXException {
		List<RuleSpec> specs = policies.get(DEFAULT_POLICY);
		if (specs == null) {
			InputStream in = HTMLActiveContentProcessor.class.getResourceAsStream(DEFAULT_POLICY);
			if (in == null)
				throw new IOException(DEFAULT_POLICY);
			try {
				specs = parsePolicy(in);
			} finally {
				in.close();
			}
			policies.put(DEFAULT_POLICY, specs);
		}
		return specs;
	}

	static List<RuleSpec> parsePolicy(InputStream in) throws IOException, ParserConfigurationException, SAXException {
		final List<RuleSpec> specs = new ArrayList<RuleSpec>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.newSAXParser().parse(in, new DefaultHandler() {
			RuleSpec rule;
			TargetSpec target;

			public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
				if ("filter-rule".equals(qName)) {
					rule = new RuleSpec(attrs.getValue("name"), attrs.getValue("class"),
							Boolean.parseBoolean(attrs.getValue("verbose-output")));
					if (rule.className == null)
						throw new SAXException("filter-rule without class");
					specs.add(rule);
				} else if ("target".equals(qName) && rule != null) {
					String scope = attrs.getValue("scope");
					target = new TargetSpec(scope == null ? "/" : scope);
					rule.targets.add(target);
				} else if ("rule".equals(qName) && target != null) {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < attrs.getLength(); i++)
						map.put(attrs.getQName(i), attrs.getValue(i));
					target.rules.add(map);
				} else if ("disable-target".equals(qName) && target != null) {
					target.disableTargets.add(attrs.getValue("scope").toLowerCase());
				}
			}

			public void endElement(String uri, String localName, String qName) {
				if ("target".equals(qName))
					target = null;
				else if ("filter-rule".equals(qName))
					rule = null;
			}
		});
		return specs;
	}

	/** Builds parser events → filters → formatter → serializer; returns the filters built. */
	private List<AbstractFilter> buildChain(Writer sink, boolean isProcess, String encoding, boolean fragment,
			AbstractFilter[] head) throws ActiveContentProcessorException {
		AbstractFilter next = new StreamingSerializer(sink);
		if (fragment)
			next = new FragmentFilter(next);
		next = new StreamingFormatter(next);
		List<AbstractFilter> filters = new ArrayList<AbstractFilter>();
		for (int i = ruleSpecs.size() - 1; i >= 0; i--) {
			RuleSpec spec = ruleSpecs.get(i);
			List targets = new ArrayList();
			for (TargetSpec t : spec.targets)
				targets.add(new TargetImpl(t.scope, t.rules, t.disableTargets));
			FilterRule rule = new FilterRuleImpl(spec.name, spec.className, spec.verbose, targets);
			try {
				next = (AbstractFilter) Class.forName(spec.className)
						.getConstructor(AbstractFilter.class, FilterRule.class, Boolean.class, String.class)
						.newInstance(next, rule, Boolean.valueOf(isProcess), encoding);
			} catch (InvocationTargetException e) {
				throw new ACPExceptionImpl(e.getCause());
			} catch (Exception e) {
				throw new ACPExceptionImpl(e);
			}
			filters.add(next);
		}
		head[0] = next;
		return filters;
	}

	private String run(Reader readIn, Writer out, boolean isProcess, String encoding)
			throws ActiveContentProcessorException, IOException {
		String input = readAll(readIn);
		AbstractFilter[] head = new AbstractFilter[1];
		List<AbstractFilter> filters = buildChain(out, isProcess, encoding, isFragment(input), head);
		try {
			InsTokenizer.parse(new StringReader(input), head[0], head[0]);
		} catch (SAXException e) {
			Exception cause = e.getException();
			if (cause instanceof ActiveContentProcessorException)
				throw (ActiveContentProcessorException) cause;
			if (cause instanceof IOException)
				throw (IOException) cause;
			throw new ACPExceptionImpl(e);
		} catch (RuntimeException e) {
			throw new ACPExceptionImpl(e);
		}
		if (out != null)
			out.flush();
		String removed = null;
		for (AbstractFilter filter : filters) {
			if (filter instanceof BaseFilter && ((BaseFilter) filter).getRemovedContent() != null)
				removed = ((BaseFilter) filter).getRemovedContent();
		}
		return removed;
	}

	private static String readAll(Reader in) throws IOException {
		StringWriter buf = new StringWriter();
		char[] chars = new char[4096];
		for (int len = in.read(chars); len >= 0; len = in.read(chars))
			buf.write(chars, 0, len);
		return buf.toString();
	}

	private static boolean isFragment(String input) {
		String start = input.stripLeading();
		if (start.startsWith("\ufeff"))
			start = start.substring(1);
		start = start.length() > 9 ? start.substring(0, 9).toLowerCase() : start.toLowerCase();
		return !(start.startsWith("<!doctype") || start.startsWith("<html") || start.startsWith("<?xml"));
	}

	public boolean process(Reader readIn, Writer out, String encoding) throws ActiveContentProcessorException, IOException {
		return run(readIn, out, true, encoding) != null;
	}

	public boolean process(InputStream io, Writer out, String encoding) throws ActiveContentProcessorException, IOException {
		return process(new BufferedReader(new InputStreamReader(io, encoding)), out, encoding);
	}

	public boolean process(InputStream input, OutputStream output, String encoding) throws ActiveContentProcessorException, IOException {
		Writer out = new BufferedWriter(new OutputStreamWriter(output, encoding));
		boolean ret = process(new BufferedReader(new InputStreamReader(input, encoding)), out, encoding);
		out.flush();
		return ret;
	}

	public void validate(Reader readIn, Writer out, String encoding)
			throws ActiveContentProcessorException, ActiveContentDetectedException, IOException {
		run(readIn, out, false, encoding);
	}

	public void validate(InputStream input, OutputStream output, String encoding)
			throws ActiveContentProcessorException, ActiveContentDetectedException, IOException {
		Writer out = new BufferedWriter(new OutputStreamWriter(output, encoding));
		validate(new BufferedReader(new InputStreamReader(input, encoding)), out, encoding);
		out.flush();
	}

	public String validate(Reader input, String encoding) throws ActiveContentProcessorException, IOException {
		return run(input, null, true, encoding);
	}

	public String validate(InputStream input, String encoding) throws ActiveContentProcessorException, IOException {
		return validate(new BufferedReader(new InputStreamReader(input, encoding)), encoding);
	}

	static final class RuleSpec {
		final String name;
		final String className;
		final boolean verbose;
		final List<TargetSpec> targets = new ArrayList<TargetSpec>();

		RuleSpec(String name, String className, boolean verbose) {
			this.name = name;
			this.className = className;
			this.verbose = verbose;
		}
	}

	static final class TargetSpec {
		final String scope;
		final List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
		final List<String> disableTargets = new ArrayList<String>();

		TargetSpec(String scope) {
			this.scope = scope;
		}
	}

	/** Leaves out the html, head and body tags that the parser adds around a fragment. */
	private static final class FragmentFilter implements AbstractFilter {
		private final AbstractFilter next;

		FragmentFilter(AbstractFilter next) {
			this.next = next;
		}

		private static boolean added(String name) {
			return "html".equalsIgnoreCase(name) || "head".equalsIgnoreCase(name) || "body".equalsIgnoreCase(name);
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (!added(localName))
				next.startElement(uri, localName, qName, atts);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (!added(localName))
				next.endElement(uri, localName, qName);
		}

		public void setDocumentLocator(Locator locator) { next.setDocumentLocator(locator); }
		public void startDocument() throws SAXException { next.startDocument(); }
		public void endDocument() throws SAXException { next.endDocument(); }
		public void startPrefixMapping(String prefix, String uri) throws SAXException { next.startPrefixMapping(prefix, uri); }
		public void endPrefixMapping(String prefix) throws SAXException { next.endPrefixMapping(prefix); }
		public void characters(char[] ch, int start, int length) throws SAXException { next.characters(ch, start, length); }
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { next.ignorableWhitespace(ch, start, length); }
		public void processingInstruction(String target, String data) throws SAXException { next.processingInstruction(target, data); }
		public void skippedEntity(String name) throws SAXException { next.skippedEntity(name); }
		public void startDTD(String name, String publicId, String systemId) throws SAXException { next.startDTD(name, publicId, systemId); }
		public void endDTD() throws SAXException { next.endDTD(); }
		public void startEntity(String name) throws SAXException { next.startEntity(name); }
		public void endEntity(String name) throws SAXException { next.endEntity(name); }
		public void startCDATA() throws SAXException { next.startCDATA(); }
		public void endCDATA() throws SAXException { next.endCDATA(); }
		public void comment(char[] ch, int start, int length) throws SAXException { next.comment(ch, start, length); }
	}
}
