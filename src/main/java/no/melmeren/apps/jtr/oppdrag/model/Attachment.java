/*
 * Metadata for a file attached to an assignment or one of its parts. fromObject builds an instance
 * from an existing Attachment or from a loosely typed map, such as a Gson tree. The file helpers
 * resolve the original file, or a variant named with its SHA-1 suffix, inside a directory the
 * caller passes in. updateFileSha1FromDisk recomputes the stored sum from that file.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

public class Attachment {

    public String uuid;
    public String name;
    public String document_uuid = null;
    public String guarantee_certificate_id = null;

    /** The name of the original file, without path information. **/
    public String attachmentOriginalFilename;

    /** SHA-1 sum of the original file **/
    public String attachmentOriginalFileSha1;

    /**
     * An Attachment is returned as the same instance. For a Map, a missing or null key becomes "",
     * except guarantee_certificate_id, which stays null. Any other input, null included, throws
     * InvalidParameterException.
     */
    public static Attachment fromObject(Object object) {
        if (object instanceof Attachment) {
            return (Attachment) object;
        } else if (object instanceof Map<?,?>) {
            Attachment attachment = new Attachment();
            // Values are turned into text with toString, so a number that Gson parsed as a Double,
            // such as 5, comes out as "5.0".
            Map<String, Object> attachmentObject = (Map<String, Object>) object;
            attachment.uuid = attachmentObject.containsKey("uuid") && attachmentObject.get("uuid") != null ? attachmentObject.get("uuid").toString() : "";
            attachment.name = attachmentObject.containsKey("name") && attachmentObject.get("name") != null ? attachmentObject.get("name").toString() : "";
            // Through this path a missing document_uuid becomes "", although the field initializer
            // gives null.
            attachment.document_uuid = attachmentObject.containsKey("document_uuid") && attachmentObject.get("document_uuid") != null ? attachmentObject.get("document_uuid").toString() : "";
            attachment.guarantee_certificate_id = attachmentObject.containsKey("guarantee_certificate_id") && attachmentObject.get("guarantee_certificate_id") != null ? attachmentObject.get("guarantee_certificate_id").toString() : null;

            attachment.attachmentOriginalFilename = attachmentObject.containsKey("attachmentOriginalFilename") && attachmentObject.get("attachmentOriginalFilename") != null ? attachmentObject.get("attachmentOriginalFilename").toString() : "";
            attachment.attachmentOriginalFileSha1 = attachmentObject.containsKey("attachmentOriginalFileSha1") && attachmentObject.get("attachmentOriginalFileSha1") != null ? attachmentObject.get("attachmentOriginalFileSha1").toString() : "";
            return attachment;
        } else {
            throw new InvalidParameterException("Unable to create attachment from " + object);
        }
    }

    public File getAttachmentOriginalFile(File dir) {
        return new File(dir, attachmentOriginalFilename);
    }

    public File getAttachmentOriginalFileWithSha1(File dir) {
        // With attachmentOriginalFilename "report.pdf" and sum "ab12", this resolves to
        // dir/report.pdf#ab12.
        return new File(dir, attachmentOriginalFilename + "#" + attachmentOriginalFileSha1);
    }

    public void updateFileSha1FromDisk(File dir) throws IOException {
        // Replaces the stored sum with the digest of the file's current content, so later calls to
        // getAttachmentOriginalFileWithSha1 name the new content. IOException from reading the
        // file propagates.
        attachmentOriginalFileSha1 = FileUtil.getFileSha1Digest(new File(dir, attachmentOriginalFilename));
    }

}
