/*
 * Describes one observation code: whether it is graded, uses clock or span, and how its secondary
 * and tertiary parts are chosen and labelled. Definitions are built by chaining setter-style
 * methods that mutate this object and return it. toString and the value getters then read an
 * Observation through this description to build its code text.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class ObservationType {
	public String code;
	public String label;
	public boolean graded;
	public boolean deprecated = false;
	public boolean clock = false;
	public boolean span = false;
	public boolean allowSecondaryEmpty = false;
	public boolean allowTertiaryEmpty = false;
	public SecondaryType secondaryType = null;
	public String secondaryLabel = null;
	public String[] secondaryValues = null;
	public String[] secondaryLabels = null;
	public String tertiaryLabel = null;
	public String[] tertiaryValues = null;
	public String[] tertiaryLabels = null;

	public ObservationType(String code, String label, boolean graded) {
		this.code = code;
		this.label = label;
		this.graded = graded;
	}

	public ObservationType(String code, String label) {
		this(code, label, false);
	}

	/**
	 * Code "AB", graded, grade values {"w","x","y","z"} and grade "2" give "AB2-x"; without
	 * tertiary values nothing more is appended.
	 */
	public String toString(Observation observation) {
		return code + (graded ? observation.grade : "") + (hasSecondary() ? "-" + getSecondaryValue(observation) : "") + (hasTertiary() ? "-" + getTertiaryValue (observation) : "");
	}

	public boolean hasSecondary() {
		// True exactly when secondaryType is set, since the first clause implies the second.
		return (graded && secondaryType == SecondaryType.GRADE_VALUE) || secondaryType != null;
	}

	public boolean hasSecondarySelector() {
		return secondaryType == SecondaryType.SELECT;
	}

	public boolean hasSecondaryDimension() {
		return secondaryType == SecondaryType.DIMENSION;
	}

	public boolean hasTertiary() {
		return tertiaryValues != null;
	}

	public boolean hasGradeLabels() {
		return secondaryType == SecondaryType.GRADE_VALUE;
	}

	public String getSecondaryValue(Observation observation) {
		// Grades 1 to 4 pick secondaryValues[grade - 1], so grade 4 needs four entries; other
		// integers fall back to the first value, an empty or null grade gives "", and a
		// non-integer makes parseInt throw. With graded false, a GRADE_VALUE type returns
		// observation.secondary instead.
		if (graded && secondaryType == SecondaryType.GRADE_VALUE) {
			if (observation.grade != null && observation.grade.length() > 0) {
				int g = Integer.parseInt(observation.grade);
				if (g > 0 && g <= 4) {
					return secondaryValues[g - 1];
				}
				return secondaryValues[0];
			}
		} else if (secondaryType != null) {
			return observation.secondary;
		}
		return "";
	}

	public String getTertiaryValue(Observation observation) {
		// Presence depends on tertiaryValues alone, so tertiary(...) with null values leaves
		// hasTertiary false.
		if (tertiaryValues != null) {
			return observation.tertiary;
		}
		return "";
	}

	public ObservationType deprecated() {
		this.deprecated = true;
		return this;
	}

	public ObservationType clock() {
		this.clock = true;
		return this;
	}

	public ObservationType span() {
		this.span = true;
		return this;
	}

	public ObservationType secondaryGradeValues(String[] labels, String[] values) {
		// Forcing graded true makes the grade-value branch of getSecondaryValue apply.
		this.graded = true;
		this.secondaryType = SecondaryType.GRADE_VALUE;
		this.secondaryLabels = labels;
		this.secondaryValues = values;
		return this;
	}

	public ObservationType secondarySelect(String label, String[] labels, String[] values, boolean allowEmpty) {
		// The flag is set before delegating; the three-argument form leaves allowSecondaryEmpty
		// unchanged.
		this.allowSecondaryEmpty = allowEmpty;
		return secondarySelect(label, labels, values);
	}

	public ObservationType secondarySelect(String label, String[] labels, String[] values) {
		this.secondaryType = SecondaryType.SELECT;
		this.secondaryLabel = label;
		this.secondaryLabels = labels;
		this.secondaryValues = values;
		return this;
	}

	public ObservationType secondaryDimension(String label) {
		// A dimension secondary never allows an empty value, whatever was set earlier.
		this.allowSecondaryEmpty = false;
		this.secondaryType = SecondaryType.DIMENSION;
		this.secondaryLabel = label;
		return this;
	}

	public ObservationType tertiary(String label, String[] labels, String[] values, boolean allowEmpty) {
		this.allowTertiaryEmpty = allowEmpty;
		return tertiary(label, labels, values);
	}

	public ObservationType tertiary(String label, String[] labels, String[] values) {
		this.tertiaryLabel = label;
		this.tertiaryLabels = labels;
		this.tertiaryValues = values;
		return this;
	}

	public String getSecondaryLabelFromValue(String secondaryValue) {
		if (secondaryLabels != null && secondaryValues != null) {
			// Scans only up to the shorter array and returns the label of the first equal value;
			// an unmatched value, null included, is returned unchanged.
			for (int i = 0; i < Math.min(secondaryValues.length, secondaryLabels.length); i++) {
				if (secondaryValues[i].equals(secondaryValue)) {
					return secondaryLabels[i];
				}
			}
		}
		return secondaryValue;
	}

	public String getTertiaryLabelFromValue(String tertiaryValue) {
		if (tertiaryLabels != null && tertiaryValues != null) {
			for (int i = 0; i < Math.min(tertiaryValues.length, tertiaryLabels.length); i++) {
				if (tertiaryValues[i].equals(tertiaryValue)) {
					return tertiaryLabels[i];
				}
			}
		}
		return tertiaryValue;
	}

	public static enum SecondaryType {
		GRADE_VALUE, SELECT, DIMENSION, ;
	}
}
