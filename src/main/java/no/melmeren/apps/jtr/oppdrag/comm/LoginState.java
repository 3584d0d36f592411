/*
 * Snapshot of the login status that the activities subscribe to. SplashActivity branches on
 * loggedIn, and TenantSelectActivity treats a tenantId above zero as a chosen tenant.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

public class LoginState {

    public boolean loggedIn;
    public boolean verified;
    public int tenantId;

    public LoginState(boolean loggedIn, boolean verified, int tenantId) {
        this.loggedIn = loggedIn;
        this.verified = verified;
        this.tenantId = tenantId;
    }
}
