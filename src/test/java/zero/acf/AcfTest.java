/*
 * Exercises the active content filter through its factory: each test gets a processor for a MIME
 * type, feeds it markup through a reader, and compares the written output or the validation result
 * with exact expected strings. The factory and process helpers are shared by every test; process
 * collects the filtered text in a StringWriter so that whole strings can be compared. The tests
 * cover the default HTML policy, validation that reports a detected fragment, a policy read from
 * an XML rule file whose target and disable-target scopes decide where a rule applies, and
 * filtering of JSON content.
 */
package zero.acf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.ibm.trl.acf.api.ActiveContentDetectedException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

/** The active content filter library with its default policy and with rule files. */
class AcfTest {

    /**
     * Looks the factory up anew on each call; each test calls it once per processor it needs.
     */
    static ActiveContentProcessorFactory factory() throws Exception {
        return ActiveContentProcessorFactoryHome.getActiveContentProcessorFacory();
    }

    /**
     * Runs the processor over the whole string, passing utf-8 as the encoding, and returns what it
     * wrote; the boolean result of process is dropped, so the first test checks it directly at its
     * end.
     */
    static String process(ActiveContentProcessor p, String html) throws Exception {
        StringWriter out = new StringWriter();
        p.process(new StringReader(html), out, "utf-8");
        return out.toString();
    }

    @Test
    void defaultPolicyRemovesActiveContentAndKeepsMarkup() throws Exception {
        ActiveContentProcessor p = factory().getActiveContentProcessor("text/html");
        // The script element and its body go, while the surrounding tags stay.
        assertEquals("<p>Hi <b>there</b></p>", process(p, "<p>Hi <b>there</b><script>alert(1)</script></p>"));
        // Three disguised script URLs, one with an entity-encoded letter, one in mixed case, one
        // with a leading space, a percent-encoded letter and a tab entity, all leave an empty
        // href, while an ordinary relative URL keeps its escaped ampersand.
        assertEquals("<a href=\"\">a</a><a href=\"\">b</a><a href=\"\">c</a><a href=\"/ok?x=1&amp;y=2\">d</a>",
            process(p, "<a href=\"jav&#x61;script:alert(1)\">a</a><a href='JaVaScRiPt:x()'>b</a>"
                + "<a href=\" %6Aava&#9;script:x()\">c</a><a href=\"/ok?x=1&amp;y=2\">d</a>"));
        // Event handler attributes and a style holding expression() stay as attributes but are
        // emptied; a harmless style passes unchanged, and the unquoted src gains quotes.
        assertEquals("<img src=\"a.png\" onerror=\"\"><p style=\"\">s</p><p style=\"color: red\">t</p>",
            process(p, "<img src=a.png onerror=alert(1)><p style=\"width:expression(alert(1))\">s</p><p style=\"color: red\">t</p>"));
        // Already escaped text stays escaped; entities are not turned back into markup.
        assertEquals("&lt;script&gt;alert(1)&lt;/script&gt; a &amp; b", process(p, "&lt;script&gt;alert(1)&lt;/script&gt; a &amp; b"));
        String page = "<html><head><title>t</title></head><body><p>x</p></body></html>";
        assertEquals(page, process(p, page));
        // A doctype is echoed with a newline written before it.
        assertEquals("\n<!DOCTYPE html>" + page, process(p, "<!DOCTYPE html>" + page));
        // For input with nothing to filter, process returns false.
        assertFalse(p.process(new StringReader("<i>plain</i>"), new StringWriter(), "utf-8"));
    }

    @Test
    void validateReportsDetectedContent() throws Exception {
        ActiveContentProcessor p = factory().getActiveContentProcessor("text/html");
        // The validate form that takes a writer throws on active content, and the exception
        // carries the fragment that triggered it, here the opening script tag.
        ActiveContentDetectedException e = assertThrows(ActiveContentDetectedException.class,
            () -> p.validate(new StringReader("<p>ok</p><script>x()</script>"), new StringWriter(), "utf-8"));
        assertEquals("<script>", e.getDetectedActiveContentFragment());
        // The two-argument validate returns the offending fragment instead of throwing, here the
        // whole start tag with its handler, and null when nothing is found.
        assertEquals("<p onclick=\"go()\">", p.validate(new StringReader("<p onclick=\"go()\">ok</p>"), "utf-8"));
        assertNull(p.validate(new StringReader("<p>ok</p>"), "utf-8"));
    }

    @Test
    void ruleFileScopesAndVerboseOutput() throws Exception {
        // One BaseFilter rule removes b tags only inside the div whose id is u, and a
        // disable-target turns it off again for p children of that div; verbose-output makes each
        // removal leave a comment.
        String rules = "<acf-policy><filter-rule name=\"b\" class=\"com.ibm.trl.acf.impl.html.basefilter.BaseFilter\" verbose-output=\"true\">"
            + "<target scope=\"/html/body/div[@id='u']\"><rule tag=\"b\" action=\"remove-tag\"/>"
            + "<disable-target scope=\"/html/body/div[@id='u']/p\"/></target></filter-rule></acf-policy>";
        // Each processor here is built from its own rule stream under a distinct third argument.
        ActiveContentProcessor p = factory().getActiveContentProcessor("text/html", null, "scoped",
            new ByteArrayInputStream(rules.getBytes(StandardCharsets.UTF_8)));
        // Only the b directly in the div is removed, text and all, and replaced by the comment;
        // the b under the p and those outside the div stay, and an empty head is added.
        assertEquals("<html><head></head><body><b>1</b><div id=\"u\"><!--ACF filter removed element: \"b\"--><p><b>3</b></p></div><b>4</b></body></html>",
            process(p, "<html><body><b>1</b><div id='u'><b>2</b><p><b>3</b></p></div><b>4</b></body></html>"));
        // Outside the scoped target nothing is filtered, so even a script element passes under
        // this policy.
        assertEquals("<script>kept()</script>", process(p, "<script>kept()</script>"));
        // Moves the disable-target onto an i inside the b: the i and the text after it still go,
        // because their b ancestor is removed.
        p = factory().getActiveContentProcessor("text/html", null, "scoped-i",
            new ByteArrayInputStream(rules.replace("/p\"", "/b/i\"").getBytes(StandardCharsets.UTF_8)));
        assertEquals("<div id=\"u\"><!--ACF filter removed element: \"b\"-->z</div>", process(p, "<div id='u'><b>2<i>i</i>leak</b>z</div>"));
        // Two disable-targets, for p/i and p/s, each shield their own b, while the b directly
        // under p is removed.
        p = factory().getActiveContentProcessor("text/html", null, "scoped-two", new ByteArrayInputStream(rules
            .replace("/p\"", "/p/i\"/><disable-target scope=\"/html/body/div[@id='u']/p/s\"").getBytes(StandardCharsets.UTF_8)));
        assertEquals("<div id=\"u\"><p><i><b>1</b></i><s><b>2</b></s><!--ACF filter removed element: \"b\"--></p></div>",
            process(p, "<div id='u'><p><i><b>1</b></i><s><b>2</b></s><b>3</b></p></div>"));
        // With //div the scope matches the div wherever it sits, even in a fragment without html
        // or body, and the p outside it is untouched.
        p = factory().getActiveContentProcessor("text/html", null, "scoped-descendant", new ByteArrayInputStream(rules
            .replace("/html/body/div", "//div").getBytes(StandardCharsets.UTF_8)));
        assertEquals("<p>a</p><div id=\"u\"><!--ACF filter removed element: \"b\"--></div>", process(p, "<p>a</p><div id='u'><b>2</b></div>"));
    }

    @Test
    void jsonStringsAreFiltered() throws Exception {
        // For application/json a script-URL prefix is dropped, a script element vanishes with its
        // tags, and event handlers are emptied as in HTML.
        ActiveContentProcessor p = factory().getActiveContentProcessor("application/json");
        assertEquals("alert(1)", process(p, "JavaScript:alert(1)"));
        assertEquals("x y", process(p, "x <script src=z></script>y"));
        assertEquals("<img src=\"x\" onerror=\"\">", process(p, "<img src=x onerror=alert(1)>"));
        assertEquals("plain text", process(p, "plain text"));
        // Text with a non-ASCII letter passes unchanged.
        assertEquals("\u0130stanbul", process(p, "\u0130stanbul"));
        // validate still detects a script-URL prefix written with a numeric character entity.
        assertThrows(ActiveContentDetectedException.class,
            () -> p.validate(new StringReader("java&#115;cript:x"), new StringWriter(), "utf-8"));
    }
}
