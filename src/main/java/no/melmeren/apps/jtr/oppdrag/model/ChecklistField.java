/*
 * A checklist input definition whose visibility can depend on a condition expression. isVisible
 * compiles the condition once into the transient conditionEvaluator, then evaluates it against the
 * VariableResolver it is given.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import android.util.Log;

import no.melmeren.apps.jtr.oppdrag.eval.Expression;
import no.melmeren.apps.jtr.oppdrag.eval.VariableResolver;

public class ChecklistField {

    public int id = 0;
    public String type = "";
    public boolean required = false;
    public String key = "";
    public String group_label = "";
    public String label = "";
    public String description = "";
    public String[] values = new String[0];
    public String condition;
    public String default_value;
    public int order = 0;

    /**
     * Built lazily and not serialized. If condition changes after the first isVisible call, this
     * must be reset to null or the old expression keeps being used.
     */
    public transient Expression<Boolean> conditionEvaluator = null;

    public boolean isVisible(VariableResolver variableResolver) {
        if (conditionEvaluator == null) {
            // A null or empty condition means the field is always visible.
            if (condition == null || condition.length() == 0) {
                conditionEvaluator = vr -> true;
            } else {
                try {
                    conditionEvaluator = Expression.Builder.buildComparator(condition);
                } catch (Exception e) {
                    Log.e("ChecklistField", "Unable to build comparator for condition", e);
                    // An invalid condition leaves the field always visible
                    conditionEvaluator = vr -> true;
                }
            }
        }
        // The cached expression stays the same, but the result follows the resolver passed to each
        // call.
        return conditionEvaluator.evaluate(variableResolver);
    }

}
