/*
 * Plain holder that pairs a file path with a sha1 string.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

public class FileUpload {
    public FileUpload(String filePath, String sha1) {
        this.filePath = filePath;
        this.sha1 = sha1;
    }

    public String filePath;
    public String sha1;
}
