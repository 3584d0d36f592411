/*
 * Expressions are evaluated against a VariableResolver that supplies variable values by name.
 * Builder turns condition text into a boolean expression: true or false, a regex test name =~ /re/
 * or its negation with !~, or a string test name == "s" or its negation with !=. It tries each
 * form in turn and throws on anything else.
 */
package no.melmeren.apps.jtr.oppdrag.eval;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface Expression<T> {
    
    T evaluate(VariableResolver resolver);
    
    class Builder {
    
        /**
         * Names may hold word characters and dots, and whitespace around the parts is ignored; the
         * greedy (.*) runs to the last / or quote, so inner slashes and quotes stay in the
         * captured text.
         */
        private static final Pattern REGEX_COMPARE_PATTERN = Pattern.compile("^\\s*([\\w\\.]+)\\s*=~\\s*/(.*)/\\s*$");
        private static final Pattern REGEX_NEGATED_COMPARE_PATTERN = Pattern.compile("^\\s*([\\w\\.]+)\\s*!~\\s*/(.*)/\\s*$");
        private static final Pattern STRING_COMPARE_PATTERN = Pattern.compile("^\\s*([\\w\\.]+)\\s*==\\s*\"(.*)\"\\s*$");
        private static final Pattern STRING_NEGATED_COMPARE_PATTERN = Pattern.compile("^\\s*([\\w\\.]+)\\s*!=\\s*\"(.*)\"\\s*$");
        
        public static Expression<Boolean> buildComparator(String s) {
            // The match ignores case, so "TRUE" gives a constant that never consults the resolver.
            if("true".equalsIgnoreCase(s)) {
                return resolver -> true;
            } else if("false".equalsIgnoreCase(s)) {
                return resolver -> false;
            }
            // For example, status =~ /^ok$/ gives var "status" and pattern "^ok$".
            Matcher m = REGEX_COMPARE_PATTERN.matcher(s);
            if(m.find()) {
                String var = m.group(1);
                String pattern = m.group(2);
                
                return new CompareRegex(var, pattern, true);
            }
            m = REGEX_NEGATED_COMPARE_PATTERN.matcher(s);
            if(m.find()) {
                String var = m.group(1);
                String pattern = m.group(2);
                
                return new CompareRegex(var, pattern, false);
            }
    
            m = STRING_COMPARE_PATTERN.matcher(s);
            if(m.find()) {
                String var = m.group(1);
                String string = m.group(2);
        
                return new CompareString(var, string, true);
            }
            m = STRING_NEGATED_COMPARE_PATTERN.matcher(s);
            if(m.find()) {
                String var = m.group(1);
                String string = m.group(2);
        
                return new CompareString(var, string, false);
            }
            // Text such as a = b fits no form and ends here.
            throw new RuntimeException("Invalid comparator expression: " + s);
        }
    }
}
