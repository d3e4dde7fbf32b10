package com.ralnoro.framework.commons.util;

/**
 * Checks named String values for unsafe content and makes them safe.
 */
public interface Sanitizer {

    /**
     * Determines if the String value contains unsafe content.
     *
     * @param value the String value to check.
     * @return <code>true</code> if the value contains unsafe content,
     *         <code>false</code> if it does not.
     */
    boolean matches(String value);

    /**
     * Makes the named String value safe.
     *
     * @param name the id of the value, so that callers may treat some
     *        values by name.
     * @param value the String value to sanitize.
     * @return the sanitized value.
     */
    String sanitize(String name, String value);

}
