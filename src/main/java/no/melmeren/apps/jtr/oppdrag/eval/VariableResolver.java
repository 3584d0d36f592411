/*
 * Supplies the named values that expressions test.
 */
package no.melmeren.apps.jtr.oppdrag.eval;

public interface VariableResolver {
    
    Object resolve(String variable);
    
}
