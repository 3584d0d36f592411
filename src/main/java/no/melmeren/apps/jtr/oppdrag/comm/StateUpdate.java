/*
 * Request body for Api.updateState. It carries the revision the client holds for each data set and
 * the chat channel time. It also holds per-key revision maps for assignments and work logs, and
 * the mutations to send. Field names match the revision fields of StateResponse.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.sync.Mutation;

public class StateUpdate {
    public int autocomplete_values_map_rev;
    public int assignment_list_rev;
    public int assignment_recipient_list_rev;
    public int assignment_documents_map_rev;
    public int customer_list_rev;
    public int tank_agreement_list_rev;
    public int checklist_list_rev;
    public int guarantee_certificate_list_rev;
    public int product_list_rev;
    /**
     * The client's mutations to send in this sync, next to the server's reverse_mutations in
     * StateResponse.
     */
    public List<Mutation> mutations;
    public Map<String, Integer> assignment_revs;
    public int work_log_list_rev;
    public Map<String, Integer> work_log_revs;
    public int chat_channel_map_time;
    public int department_list_rev;
    public int waste_disposal_lists_rev;
    public int unit_list_rev;


    /**
     * All seventeen fields are set here, but the parameter order differs from the field order: the
     * second argument is customer_list_rev, and autocomplete comes fifth. Fourteen int parameters
     * sit in a row, so two swapped arguments still compile and send wrong revisions.
     */
    public StateUpdate(
            int assignment_list_rev,
            int customer_list_rev,
            int assignment_recipient_list_rev,
            int assignment_documents_map_rev,
            int autocomplete_values_map_rev,
            int waste_disposal_lists_rev,
            int tank_agreement_list_rev,
            int checklist_list_rev,
            int guarantee_certificate_list_rev,
            int work_log_list_rev,
            int chat_channel_map_time,
            int department_list_rev,
            int product_list_rev,
            int unit_list_rev,
            Map<String, Integer> assignment_revs,
            Map<String, Integer> work_log_revs,
            List<Mutation> mutations
    ) {
        this.assignment_list_rev = assignment_list_rev;
        this.customer_list_rev = customer_list_rev;
        this.assignment_recipient_list_rev = assignment_recipient_list_rev;
        this.assignment_documents_map_rev = assignment_documents_map_rev;
        this.autocomplete_values_map_rev = autocomplete_values_map_rev;
        this.waste_disposal_lists_rev = waste_disposal_lists_rev;
        this.tank_agreement_list_rev = tank_agreement_list_rev;
        this.checklist_list_rev = checklist_list_rev;
        this.guarantee_certificate_list_rev = guarantee_certificate_list_rev;
        this.work_log_list_rev = work_log_list_rev;
        this.chat_channel_map_time = chat_channel_map_time;
        this.assignment_revs = assignment_revs;
        this.work_log_revs = work_log_revs;
        this.department_list_rev = department_list_rev;
        this.product_list_rev = product_list_rev;
        this.unit_list_rev = unit_list_rev;
        this.mutations = mutations;
    }
}
