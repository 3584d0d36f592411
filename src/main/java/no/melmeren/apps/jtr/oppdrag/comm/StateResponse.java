/*
 * Reply of the state sync call. Most data sets come paired with a revision number, and the same
 * names appear in StateUpdate for the client to send back. Chat channels use a time value instead
 * of a revision. Assignments and work logs also come as string-keyed maps with a matching map of
 * revisions per key. The reply also carries the latest app version, the user's capabilities and a
 * list of reverse mutations.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentDocument;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentRecipient;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.Customer;
import no.melmeren.apps.jtr.oppdrag.model.Department;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.Product;
import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;
import no.melmeren.apps.jtr.oppdrag.sync.Mutation;

public class StateResponse {
    /**
     * Newest app version code, with the URL to download it from.
     */
    public int latest_app_version_code;
    public String app_download_url;

    public UserCapabilitiesResponse user_capabilities;

    public Map<String, List<String>> autocomplete_values_map;
    public int autocomplete_values_map_rev;

    public List<String> unit_list;
    public int unit_list_rev;

    /**
     * Groups disposal locations and waste types so they share the single waste_disposal_lists_rev.
     */
    public static class WasteDisposalLists {
        public List<DisposalLocation> disposal_locations;
        public List<WasteType> waste_types;
    }
    public WasteDisposalLists waste_disposal_lists;
    public int waste_disposal_lists_rev;

    public List<Customer> customer_list;
    public int customer_list_rev;

    public List<TankAgreement> tank_agreement_list;
    public int tank_agreement_list_rev;

    public List<Checklist> checklist_list;
    public int checklist_list_rev;

    public List<GuaranteeCertificate> guarantee_certificate_list;
    public int guarantee_certificate_list_rev;

    public List<LightweightWorkLog> work_log_list;
    public int work_log_list_rev;

    /**
     * A work log and its revision share the same key in work_logs and work_log_revs.
     */
    public Map<String, WorkLog> work_logs;
    public Map<String, Integer> work_log_revs;

    public List<Product> product_list;
    public int product_list_rev;

    public Map<String, ChatChannel> chat_channel_map;
    /**
     * Chat channels are tracked by this time value rather than by a revision. StateUpdate sends it
     * back under the same name.
     */
    public int chat_channel_map_time;

    /**
     * Paired by key with assignment_revs, in the same way as work_logs and work_log_revs.
     */
    public Map<String, Assignment> assignments;
    public Map<String, Integer> assignment_revs;

    public Map<String, List<AssignmentDocument>> assignment_documents_map;
    public int assignment_documents_map_rev;

    public List<LightweightAssignment> assignment_list;
    public int assignment_list_rev;

    public List<AssignmentRecipient> assignment_recipient_list;
    public int assignment_recipient_list_rev;

    public List<Department> department_list;
    public int department_list_rev;

    /**
     * Mutations the server sends back to the client, using the same Mutation type the client sends
     * in StateUpdate.
     */
    public List<Mutation> reverse_mutations;
}
