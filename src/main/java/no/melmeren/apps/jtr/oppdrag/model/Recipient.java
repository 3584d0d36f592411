/*
 * Recipient with an email, name and two flags, compared by value on all four fields.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class Recipient {
	public String email;
	public String name;
	public boolean mandatory;

	public boolean internal_recipient;

	public Recipient(String email, String name, boolean mandatory, boolean internal_recipient) {
		this.email = email;
		this.name = name;
		this.mandatory = mandatory;
		this.internal_recipient = internal_recipient;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Recipient) {
			Recipient other = (Recipient) o;
			return other.mandatory == this.mandatory
					&& other.internal_recipient == this.internal_recipient
					&& (other.email == null ? this.email == null : other.email.equals(this.email))
					&& (other.name == null ? this.name == null : other.name.equals(this.name));
		}
		return false;
	}
}
