/*
 * Preview-check reply listing the sha1s of images the server does not have.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;

public class VerifyAssignmentResponse {
    public List<String> missingImageSha1s;
}
