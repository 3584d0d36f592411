/*
 * Checks whether a regular expression occurs in a resolved variable's text, or the opposite when
 * testEquality is false.
 */
package no.melmeren.apps.jtr.oppdrag.eval;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompareRegex implements Expression<Boolean> {
    
    public String variable;
    public Pattern pattern;
    public boolean testEquality;
    
    public CompareRegex(String variable, String pattern, boolean testEquality) {
        this.variable = variable;
        // The pattern is compiled once here, so bad syntax throws PatternSyntaxException at
        // construction rather than at evaluation.
        this.pattern = Pattern.compile(pattern);
        this.testEquality = testEquality;
    }
    
    @Override
    public Boolean evaluate(VariableResolver resolver) {
        Object obj = resolver.resolve(variable);
        Matcher matcher = pattern.matcher(obj != null ? obj.toString() : "");
        // A null value is matched as "", and find accepts a match anywhere, so /ab/ is true for
        // "cab"; XOR with !testEquality inverts only when testEquality is false.
        return matcher.find() ^ !testEquality;
    }
}
