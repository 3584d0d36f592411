/*
 * Login reply holding the session token, user identity, the tenant list and a tenant_id, plus
 * every capability flag inherited from UserCapabilitiesResponse.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Tenant;

public class LoginResponse extends UserCapabilitiesResponse {
    public String token;
    public int user_id;
    public String user_initials;
    public String user_email;
    public String user_name;
    public List<Tenant> tenants;
    public int tenant_id;
}
