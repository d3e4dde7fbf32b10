package com.ralnoro.framework.webapp.servlet.sanitizers;

import com.ralnoro.framework.commons.util.Sanitizer;
import com.ralnoro.util.BASE64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class DefaultCrossSiteScriptingSanitizer implements Sanitizer {

    private final static Logger LOGGER = Logger.getLogger(DefaultCrossSiteScriptingSanitizer.class);

    private final static String BASE64_DATA_PARAM_REGEX = "data:(.+;)?base64,";

    private final static Pattern BASE64_DATA_PARAM_PATTERN = Pattern.compile(BASE64_DATA_PARAM_REGEX);
    /**
     * Matches '<' or "%3C" followed by at least one character and then '>' or "%3E" on one line.
     * "a<b>" matches, but "<>" and "<\n>" do not.
     */
    private String expression = "((%3C)|<)[^\n]+((%3E)|>)";
    private Pattern expressionPattern = Pattern.compile(expression);

    private boolean checkForBase64DataUrls = true;

    public DefaultCrossSiteScriptingSanitizer() {
        // The property is read once per instance. Only "false", in any case, disables the base64
        // step.
        if ("false".equalsIgnoreCase(System.getProperty("sas.security.xss.sanitization.stripBase64DataUrls"))) {
            this.checkForBase64DataUrls = false;
        }
    }

    public void setCheckForBase64DataUrls(boolean checkForBase64DataUrls) {
        this.checkForBase64DataUrls = checkForBase64DataUrls;
    }

    /**
     * Set the expression that will be used to check a String for possible
     * Cross-Site Scripting attacks. The default value is:
     *
     * ((%3C)|<)[^\n]+((%3E)|>)
     *
     * @param expression the expression that will be used to evaluate the String
     *        value.
     */
    public void setExpression(String expression) {
        this.expression = expression;
        // matches uses this compiled pattern, not the string field.
        this.expressionPattern = Pattern.compile(expression);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Using expression '" + expression + "' to validate strings.");
        }
    }

    private static final class Base64Data {
        int start;
        String mediaType;
        String decodedValue;
    }

    /**
     * Finds the first "data:[type;]base64," marker anywhere in the value, not only at the start,
     * and decodes everything after it. start is where the marker begins. mediaType is null when
     * no type is given. decodedValue stays null when nothing follows the comma or decoding returns
     * null. Bytes are read with the platform default charset.
     */
    private Base64Data getBase64DecodedParam(final String value) {
        Base64Data base64data = new Base64Data();
        final Matcher base64Matcher = BASE64_DATA_PARAM_PATTERN.matcher(value);
        if (base64Matcher.find()) {
            final int beginBase64Loc = base64Matcher.end();
            base64data.start = base64Matcher.start();
            base64data.mediaType = base64Matcher.group(1);
            if (beginBase64Loc < value.length()) {
                String base64content = value.substring(beginBase64Loc);
                byte[] decodedBytes = BASE64.decode(base64content);
                if (null != decodedBytes) {
                    base64data.decodedValue = new String(decodedBytes);
                }
            }
        }
        return base64data;
    }

    private boolean paramIsBase64AndRequiresSanitization(final String value) {
        Base64Data base64Data = getBase64DecodedParam(value);
        // Runs matches on the decoded text, so a data URL nested inside decoded content is checked
        // too. A null decodedValue gives false.
        return matches(base64Data.decodedValue);
    }

    private String sanitizeBase64Param(final String value) {
        String retval = value;
        Base64Data base64Data = getBase64DecodedParam(value);
        // Unless the decoded content matches, the value is returned unchanged, binary data included.
        if (matches(base64Data.decodedValue)) {
            // Recursive: nested data URLs are sanitized at each level.
            String sanitizedValue = sanitizeValue(base64Data.decodedValue);
            String sanitizedContentAsBase64 = BASE64.encode(sanitizedValue.getBytes());
            // Keeps the text before the marker and rebuilds the URL from the captured group, which
            // keeps its trailing ';'. For example, "data:text/html;base64,..." yields "text/html;"
            // followed by "base64,".
            StringBuilder sb = new StringBuilder(value.substring(0, base64Data.start) + "data:");
            if( null != base64Data.mediaType ) {
                sb.append(base64Data.mediaType);
            }
            sb.append("base64,");
            sb.append(sanitizedContentAsBase64);
            retval = sb.toString();
        }
        return retval;
    }

    /**
     * Uses the expression set in {@link #setExpression(String)} to determine if
     * the String value contains potential Cross-Site Scripting attacks.
     *
     * @param value the String value to check for attacks.
     * @return <code>true</code> if the String matches the expression,
     *         <code>false</code> if it does not match the expression.
     */
    @Override
    public boolean matches(String value) {
        if (null == value) {
            return false;
        }
        // Base64 content is always decoded and checked here, even when checkForBase64DataUrls is
        // false.
        return expressionPattern.matcher(value).find() || paramIsBase64AndRequiresSanitization(value);
    }

    /**
     * Checks the value to see if it matches the expression defined by
     * {@link #setExpression(String)}. If the value matches, the value
     * will be taken through StringEscapeUtils.escapeHTML( String value ) in
     * order to convert the HTML characters to their respective entities.
     *
     * @param value the String value to sanitize.
     * @return the value which has gone through StringEscapeUtils.escapeHTML in
     *         order to convert the HTML characters to their respective
     *         entities.
     */
    private String sanitizeValue(String value) {
        String retval = value;

        if (matches(value)) {
            retval = StringEscapeUtils.escapeHtml(value);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Sanitized value is now '" + retval + "'.");
            }
            // Runs after HTML escaping, only for a matching value. It works on the escaped text.
            if (this.checkForBase64DataUrls) {
                retval = sanitizeBase64Param(retval);
            }
        }
        return retval;
    }

    /**
     * Checks to see if the value matches the expression defined by
     * {@link #setExpression(String)}. If the value matches, the value
     * will be taken through StringEscapeUtils.escapeHTML( String value ) in
     * order to convert the HTML characters to their respective entities.
     *
     * @param name the id of the value. This is an input to the method only so
     *        that an object calling the sanitize(String,String) has the chance
     *        to exclude certain values from checks by the name of the value.
     * @param value the String value to sanitize.
     * @return <code>null</code> if the value is <code>null</code>, the value
     *         which has gone through StringEscapeUtils.escapeHTML in order to
     *         convert the HTML characters to their respective entities, or the
     *         original value, if the original value did not match the
     *         expression.
     */
    @Override
    public String sanitize(String name, String value) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Processing name, '" + name + "', and value '" + value + "'.");
        }
        // A null value is passed through as null.
        if (null == value) {
            return null;
        } else {
            return sanitizeValue(value);
        }
    }

}
