/*
 * Splits each command-line argument at its first equals sign. It prints whether the sanitizer
 * matches the value, and what it returns for that name and value.
 */
import com.ralnoro.framework.webapp.servlet.sanitizers.DefaultCrossSiteScriptingSanitizer;

/**
 * Prints, for each name=value argument, whether the value matches and what sanitize returns.
 */
public class Example {

    public static void main(String[] args) {
        DefaultCrossSiteScriptingSanitizer sanitizer = new DefaultCrossSiteScriptingSanitizer();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            // With no '=', the whole argument is the name and the value is empty; "a=b=c" gives
            // name "a" and value "b=c".
            String name = equals < 0 ? arg : arg.substring(0, equals);
            String value = equals < 0 ? "" : arg.substring(equals + 1);
            System.out.println(name + ": matches=" + sanitizer.matches(value)
                    + " sanitized=" + sanitizer.sanitize(name, value));
        }
    }

}
