/*
 * Capability flags and tenant settings for the current user. They can come straight from a server
 * reply or be copied from a Tenant.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.Tenant;

public class UserCapabilitiesResponse {
    public boolean user_can_flushing;
    public boolean user_can_inspection;
    public boolean user_can_post_renewal;
    public boolean user_can_pumping;
    public boolean user_can_tank_report;
    public boolean user_admin;
    public boolean subscription_is_trial;
    public boolean user_is_online;
    public String[] tenant_modules;
    public Map<String, String> tenant_configuration;

    /**
     * Leaves every flag false and every reference null until fields are filled in.
     */
    public UserCapabilitiesResponse() {
    }

    /**
     * Copies the flags, modules and configuration from the tenant. The array and map references
     * are shared, not copied, and subscription_is_trial stays false.
     */
    public UserCapabilitiesResponse(Tenant tenant) {
        this.user_admin = tenant.user_admin;
        this.user_can_inspection = tenant.user_can_inspection;
        this.user_can_post_renewal = tenant.user_can_post_renewal;
        this.user_can_flushing = tenant.user_can_flushing;
        this.user_can_pumping = tenant.user_can_pumping;
        this.user_can_tank_report = tenant.user_can_tank_report;
        this.user_is_online = tenant.user_is_online;
        this.tenant_modules = tenant.modules;
        this.tenant_configuration = tenant.configuration;
    }
}
