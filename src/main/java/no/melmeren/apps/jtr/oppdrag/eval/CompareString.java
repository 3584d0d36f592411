/*
 * Compares a resolved variable to a fixed string by exact equality, optionally negated.
 */
package no.melmeren.apps.jtr.oppdrag.eval;

public class CompareString implements Expression<Boolean> {
    
    public String variable;
    public String string;
    public boolean testEquality;
    
    public CompareString(String variable, String string, boolean testEquality) {
        this.variable = variable;
        this.string = string;
        this.testEquality = testEquality;
    }
    
    @Override
    public Boolean evaluate(VariableResolver resolver) {
        Object obj = resolver.resolve(variable);
        // A null value counts as "", and only a String can equal string, so a resolved Integer 5
        // never equals "5".
        return (obj==null ? "" : obj).equals(this.string) ^ !testEquality;
    }
}
