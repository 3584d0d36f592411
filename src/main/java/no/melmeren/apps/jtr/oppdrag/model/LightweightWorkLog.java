/*
 * Summary of a work log with its planning data; the plannable's operator list yields a
 * per-operator execution order.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class LightweightWorkLog {
	public String uuid;
	public int tenant_id;
	public String sub_order_uuid;
	public int revision;
	public long created_at;
	public long updated_at;
	public int created_by_user_id;
	public int updated_by_user_id;
	public String date;
	public String address1;
	public String address2;
	public String customer;
	public String assignment_type;
	public Plannable plannable;
	public Status status;
	public Integer execution_order;
	public boolean has_seen_info = false;

	public static enum Status {
		available,
		in_progress,
		completed,
		approved;

		/**
		 * Unlike the assignment status, only in_progress is editable here.
		 */
		public boolean editable() {
			return this == in_progress;
		}
	}

	public static class Plannable {
		public int id;
		public int revision;
		public String date;
		public String status;
		public String sub_order_uuid;
		public Integer tank_id;
		public int batch_no;
		public Operator[] operators;

		/**
		 * Uses the first operator with a matching id; if it has no execution order, none matches,
		 * or operators is null, orElse is returned.
		 */
		public Integer getExecutionOrderForOperator(int operatorId, Integer orElse) {
			if (this.operators != null) {
				for (Operator o : this.operators) {
					if (o.id == operatorId) {
						return o.execution_order != null ? o.execution_order : orElse;
					}
				}
			}
			return orElse;
		}
	}

	public static class Operator {
		public int id;
		public String name;
		public String initials;
		public Integer execution_order;
	}
}
