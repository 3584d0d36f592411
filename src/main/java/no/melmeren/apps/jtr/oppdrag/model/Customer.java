/*
 * Customer record with its contacts and the name and email of the default contact.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.List;

public class Customer {

    public int id;
    public String name;
    public List<Contact> contacts;
    public String default_contact_name;
    public String default_contact_email;

}
