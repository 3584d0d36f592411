/*
 * Body of logUncaughtException, holding the thread name, the throwable and optional extra data.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

public class ErrorReport {
    public String thread_name;
    public Throwable throwable;
    public Object custom_data;
}
