/*
 * Product record whose price, tax rate and remote fields are boxed types, so each can be null when
 * absent.
 */
package no.melmeren.apps.jtr.oppdrag.model;

@SuppressWarnings("unused")
public class Product {
    public int id;
    public String name;
    public String integration_id;
    public String no;
    public String product_code;
    public String unit;
    public Float price;
    public Float tax_rate;
    public Integer remote_category_id;
    public Integer remote_status_id;
    public Integer remote_updated_at;
    public Integer remote_id;
}
