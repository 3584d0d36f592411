/*
 * Server reply that carries only an ok flag, returned by updatePushToken and uploadFile.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

public class BasicResponse {
    @SuppressWarnings("WeakerAccess")
    public boolean ok;
}
