/*
 * A full assignment record that adds customer and contact details, timestamps and child
 * collections to LightweightAssignment. Parts, images, attachments and waste disposals are keyed
 * maps that keep insertion order. The transient counters are skipped by serialization and start at
 * 1 on every new instance.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Assignment extends LightweightAssignment {

    public String customer = "";
    public String contact = "";
    public String email = "";
    public String phone = "";
    public String extra_recipients = "";
    public String po_number = "";
    public String handbook = "";
    public String updated_by = "";
    public String description = "";
    public String personnel = "";
    public String reference = "";

    public String internal_note = "";

    public long updated_at = 0;
    public long deleted_at = 0;

    /**
     * LinkedHashMap keeps parts in the order they were added or deserialized, so lists built from
     * it come out in that order.
     */
    public Map<String, AssignmentPart> parts = new LinkedHashMap<>();
    public Map<String, ImageAnnotated> images = new LinkedHashMap<>();
    public Map<String, Attachment> attachments = new LinkedHashMap<>();
    public List<Recipient> recipients = new ArrayList<>();
    public Map<String, WasteDisposal> waste_disposals = new LinkedHashMap<>();

    // Local revision counters, not serialized
    public transient int revision = 1;
    /**
     * There is one counter for each collection, next to the counter for the whole object in
     * revision.
     */
    public transient int partsRevision = 1;
    public transient int imagesRevision = 1;
    public transient int attachmentsRevision = 1;
    public transient int recipientsRevision = 1;
    public transient int wasteDisposalsRevision = 1;

}
