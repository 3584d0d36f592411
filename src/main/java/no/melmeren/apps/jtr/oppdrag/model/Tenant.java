/*
 * Holds a tenant's id, name, module names, per-user permission flags and a string configuration
 * map; with no initializers, the flags start false and the references start null.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.Map;

public class Tenant {
    public int id;
    public String name;
    public String description;
    public String[] modules;
    public boolean user_admin;
    public boolean user_can_tank_report;
    public boolean user_can_pumping;
    public boolean user_can_flushing;
    public boolean user_can_inspection;
    public boolean user_can_post_renewal;
    public boolean user_can_waste_disposal;
    public boolean user_is_online;
    public Map<String, String> configuration;
}
