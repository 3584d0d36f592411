/*
 * Reply to the chunk calls: whether the whole file has arrived, and which chunk indices are still
 * missing.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;

public class FileChunkStatusResponse {
    public boolean complete;
    public List<Integer> missingChunks;
}
