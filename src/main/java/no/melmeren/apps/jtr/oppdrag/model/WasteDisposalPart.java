/*
 * Concrete assignment part whose constructor tags it as waste_disposal; subclasses such as
 * TankReportPart overwrite that tag afterwards.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class WasteDisposalPart extends WasteDisposalsContainingAssignmentPart {
    public WasteDisposalPart() {
        type = Type.waste_disposal;
    }
}
