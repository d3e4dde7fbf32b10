/*
 * Tests of DefaultCrossSiteScriptingSanitizer: which values count as matches, how matching values
 * are escaped, how base64 "data:" URLs are decoded, checked and re-encoded, and how that base64
 * step is turned off by setter or system property. JUnit 4 makes a new instance per test, so
 * setter changes to the field never carry between tests.
 */
package com.ralnoro.framework.webapp.servlet.sanitizers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class DefaultCrossSiteScriptingSanitizerTest {

    /**
     * The last test sets this property to "FALSE" before building a new sanitizer, and clears it
     * in finally so later tests see no setting.
     */
    private static final String PROPERTY = "sas.security.xss.sanitization.stripBase64DataUrls";

    private final DefaultCrossSiteScriptingSanitizer sanitizer = new DefaultCrossSiteScriptingSanitizer();

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Base64 text has no angle brackets, so this URL can only match once its payload is decoded.
     */
    private static final String HTML_URL = "data:text/html;base64," + b64("<script>x</script>");

    @Test
    public void matchesFindsTagsOnOneLine() {
        assertTrue(sanitizer.matches("a<b>"));
        assertTrue(sanitizer.matches("%3Cscript%3E"));
        // An empty tag, or a tag broken across a newline, is expected not to match.
        assertFalse(sanitizer.matches("<>"));
        assertFalse(sanitizer.matches("<a\nb>"));
        assertFalse(sanitizer.matches("plain text"));
        assertFalse(sanitizer.matches(null));
    }

    @Test
    public void sanitizeEscapesMatchingValues() {
        assertEquals("&lt;script&gt;", sanitizer.sanitize("q", "<script>"));
        assertEquals("plain text", sanitizer.sanitize("q", "plain text"));
        assertNull(sanitizer.sanitize("q", null));
    }

    @Test
    public void sanitizeLeavesNonMatchingDataUrlUnchanged() {
        String png = "data:image/png;base64,iVBORw0KGgo=";
        assertEquals(png, sanitizer.sanitize("p", png));
        assertEquals("&lt;i&gt; data:image/jpeg;base64,/9j/4AAQ",
                sanitizer.sanitize("p", "<i> data:image/jpeg;base64,/9j/4AAQ"));
    }

    @Test
    public void setExpressionChangesWhatMatches() {
        sanitizer.setExpression("script");
        assertTrue(sanitizer.matches("javascript:1"));
        assertFalse(sanitizer.matches("<b>"));
    }

    @Test
    public void matchesLooksInsideBase64DataUrls() {
        assertTrue(sanitizer.matches(HTML_URL));
        // The decoded text is itself a base64 HTML URL, so a match here needs a second level of
        // decoding.
        assertTrue(sanitizer.matches("data:text/plain;base64," + b64(HTML_URL)));
        assertFalse(sanitizer.matches("data:text/plain;base64," + b64("hello")));
    }

    @Test
    public void sanitizeRewritesBase64Content() {
        assertEquals("data:text/html;base64," + b64("&lt;script&gt;x&lt;/script&gt;"),
                sanitizer.sanitize("q", HTML_URL));
        assertEquals("see data:text/html;base64," + b64("&lt;script&gt;x&lt;/script&gt;"),
                sanitizer.sanitize("q", "see " + HTML_URL));
        assertEquals("data:base64," + b64("&lt;b&gt;"), sanitizer.sanitize("q", "data:base64," + b64("<b>")));
        // "<b>" is not base64, so it is expected to be escaped in place rather than decoded and
        // re-encoded.
        assertEquals("data:text/html;base64,&lt;b&gt;", sanitizer.sanitize("q", "data:text/html;base64,<b>"));
    }

    @Test
    public void base64StepCanBeTurnedOff() {
        sanitizer.setCheckForBase64DataUrls(false);
        assertEquals(HTML_URL, sanitizer.sanitize("q", HTML_URL));
        System.setProperty(PROPERTY, "FALSE");
        try {
            assertEquals(HTML_URL, new DefaultCrossSiteScriptingSanitizer().sanitize("q", HTML_URL));
        } finally {
            System.clearProperty(PROPERTY);
        }
    }

}
