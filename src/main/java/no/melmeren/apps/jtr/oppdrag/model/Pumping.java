/*
 * Pumping assignment part: the constructor tags the type as pumping, volume_unit defaults to "m3",
 * and manhole_type stays null until set.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class Pumping extends WasteDisposalsContainingAssignmentPart {
	public String volume = "";
	public String volume_unit = "m3";
	public ManholeType manhole_type;
	public String gnr = "";
	public String bnr = "";
	public String SID = "";
	public boolean deviation = false;
	public String remark = "";

	public static enum ManholeType {
		fatSeparator,
		oilSeparator,
		sludgeSeparator,
		miniTreatmentFacility,
		other,
	}

	public Pumping() {
		type = Type.pumping;
	}
}
