/*
 * Carries the inputs for a guarantee certificate: assignment and assignment-part uuids, a
 * certificate id, and the gnr and bnr values; it implements none of the apply interfaces shown.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

public class GenerateGuaranteeCertificateMutation extends Mutation {
    public String assignmentUuid;
    public String assignmentPartUuid;
    /**
     * Boxed Integer, so the id may be null.
     */
    public Integer guaranteeCertificateId;
    public String gnr;
    public String bnr;

    public GenerateGuaranteeCertificateMutation(String assignmentUuid, String assignmentPartUuid, Integer guaranteeCertificateId, String gnr, String bnr) {
        this.assignmentUuid = assignmentUuid;
        this.assignmentPartUuid = assignmentPartUuid;
        this.guaranteeCertificateId = guaranteeCertificateId;
        this.gnr = gnr;
        this.bnr = bnr;
    }
}
