/*
 * Describes a video by uuid, name, extension and SHA-1; only name has a default, "".
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class Video {
    public String uuid;
    public String name = "";
    public String extension;
    public String sha1;
}
