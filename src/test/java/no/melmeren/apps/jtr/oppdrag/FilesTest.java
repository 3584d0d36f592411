/*
 * Tests file synchronisation between the app, the server and other devices. An image added to an
 * observation, with its original, annotated and thumbnail files, reaches the server and a second
 * device. A chunked video upload continues after a first chunk that was already sent. Deleting an
 * attachment removes it on the server. Deleting unneeded videos spares one that was never
 * uploaded. Each test logs in a new "phone" device and polls the server's tenant-1 model and its
 * stored files, which are keyed by SHA-1 digest and extension.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.schedulers.Schedulers;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.sync.FileUpload;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FilesTest extends BackendTest {
    /**
     * Identifiers of an assignment, one of its parts and one observation in that part; they must
     * exist in tenant 1 of the seed data.
     */
    private static final String ASSIGNMENT = "00000000-0000-4000-8000-0000000000c9";
    private static final String PART = "00000000-0000-4000-8000-0000000000d3";
    private static final String OBSERVATION = "00000000-0000-4000-8000-0000000000d4";

    /**
     * Waits for the first emission; the returned reference keeps following later changes to the
     * assignment.
     */
    private static AtomicReference<Assignment> open(JtrApplication app) throws InterruptedException {
        AtomicReference<Assignment> assignment = watch(app.getModelSyncManager().getAssignmentObservable(ASSIGNMENT));
        waitFor(() -> assignment.get() != null);
        return assignment;
    }

    /**
     * Returns the SHA-1 of what was written, the same key the server uses in storedFile.
     */
    private static String write(File file, byte[] content) throws IOException {
        Files.write(file.toPath(), content);
        return FileUtil.getFileSha1Digest(file);
    }

    /**
     * Read without the tenant lock here, only inside waitFor conditions that are polled again and
     * again.
     */
    private Assignment onBackend() {
        return backend.tenant(1).assignments.get(ASSIGNMENT);
    }

    @Test
    public void anImageAddedToAnObservationReachesTheBackendAndAnotherDevice() throws Exception {
        JtrApplication phone = loggedIn(newDevice("phone"), "ola@example.no", "ola123");
        AtomicReference<Assignment> assignment = open(phone);

        // As the camera result is stored: the three files beside each other, named relative to the root
        File root = phone.getFileLocationForImages();
        ImageAnnotated image = new ImageAnnotated();
        image.uuid = "bilde-1";
        File original = new File(phone.getFileLocationForImages(ASSIGNMENT, PART, OBSERVATION), "bilde-1.jpg");
        // The original lives under assignment, part and observation folders, and its name is
        // stored relative to the images root.
        image.imageOriginalFilename = FileUtil.getRelativePath(original.getPath(), root.getPath());
        image.imageOriginalFileSha1 = write(original, "original".getBytes(StandardCharsets.UTF_8));
        image.imageAnnotatedFileSha1 = write(image.getImageAnnotatedFile(root), "annotert".getBytes(StandardCharsets.UTF_8));
        image.imageAnnotatedThumbnailFileSha1 = write(image.getImageAnnotatedThumbnailFile(root), "miniatyr".getBytes(StandardCharsets.UTF_8));
        image.imageAnnotations = new ImageAnnotated.ImageAnnotation[0];
        // The local model changes at once: the assertion below checks it before any waiting.
        phone.getModelSyncManager().applyAssignmentImageUploadFromImageAnnotated(image, true);

        assertTrue(((Inspection) assignment.get().parts.get(PART)).observations.get(OBSERVATION).images.containsKey("bilde-1"));
        // Done only when the image is in the server's model and all three files are stored under
        // their digests with extension "jpg".
        waitFor(() -> ((Inspection) onBackend().parts.get(PART)).observations.get(OBSERVATION).images.containsKey("bilde-1")
                && backend.storedFile(image.imageOriginalFileSha1, "jpg").exists()
                && backend.storedFile(image.imageAnnotatedFileSha1, "jpg").exists()
                && backend.storedFile(image.imageAnnotatedThumbnailFileSha1, "jpg").exists());

        // A second user on a second device picks tenant 1 explicitly before opening the
        // assignment.
        JtrApplication tablet = loggedIn(newDevice("tablet"), "kari@example.no", "kari123");
        tablet.setTenantId(1);
        open(tablet);
        // The downloaded file is found by its SHA-1 under the tablet's own images root, so the
        // content is compared byte by byte.
        File thumbnail = image.getImageAnnotatedThumbnailFileWithSha1(tablet.getFileLocationForImages());
        waitFor(thumbnail::exists);
        assertArrayEquals("miniatyr".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(thumbnail.toPath()));
        assertTrue(image.getImageOriginalFileWithSha1(tablet.getFileLocationForImages()).exists());
    }

    @Test
    public void anInterruptedChunkedUploadResumesWhereItStopped() throws Exception {
        JtrApplication phone = loggedIn(newDevice("phone"), "ola@example.no", "ola123");
        File video = new File(phone.getFileLocationForVideos(), "video-1.mp4");
        // Two and a half chunks: two full chunks and a half-size third one.
        byte[] content = new byte[(int) (2.5 * ModelSyncManager.FILE_CHUNK_SIZE)];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(content);
        String sha1 = write(video, content);
        String size = String.valueOf(content.length);

        // An earlier run got the first chunk across before it stopped
        MediaType text = MediaType.parse("text/plain");
        // Sends only the first chunk directly through the API, with the fields type "video",
        // extension "mp4", digest, total size and "0", as the first upload attempt would.
        phone.getApi().uploadFileChunk(RequestBody.create(text, "video"), RequestBody.create(text, "mp4"),
                RequestBody.create(text, sha1), RequestBody.create(text, size), RequestBody.create(text, "0"),
                MultipartBody.Part.createFormData("file", video.getName(), FileUtil.getChunkRequestBody(
                        MediaType.parse("application/octet-stream"), video, 0, ModelSyncManager.FILE_CHUNK_SIZE)))
                .subscribeOn(Schedulers.io()).blockingFirst();
        // Sending the first chunk again would now spoil the assembled file
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // Zeroes the first 16 bytes locally: the file's digest no longer matches sha1, so the
            // stored file can match it only if the app sends just the remaining chunks.
            file.write(new byte[16]);
        }

        phone.getModelSyncManager().applyVideoUpload(new FileUpload(video.getName(), sha1));
        waitFor(() -> backend.storedFile(sha1, "mp4").exists());
        // The stored file's digest must equal the digest of the original, unchanged content.
        assertEquals(sha1, FileUtil.getFileSha1Digest(backend.storedFile(sha1, "mp4")));
    }

    @Test
    public void deletingAnAttachmentRemovesItOnTheBackend() throws Exception {
        JtrApplication phone = loggedIn(newDevice("phone"), "ola@example.no", "ola123");
        AtomicReference<Assignment> assignment = open(phone);
        File file = new File(phone.getFileLocationForAttachments(ASSIGNMENT, PART), "vedlegg-1.txt");
        Attachment attachment = new Attachment();
        attachment.uuid = "vedlegg-1";
        attachment.name = "Måleskjema.txt";
        // The stored name is relative to the attachments root, not to the part's folder.
        attachment.attachmentOriginalFilename = FileUtil.getRelativePath(file.getPath(), phone.getFileLocationForAttachments().getPath());
        attachment.attachmentOriginalFileSha1 = write(file, "målinger".getBytes(StandardCharsets.UTF_8));
        phone.getModelSyncManager().applyAttachmentUploadFromAttachment(attachment);
        // The stored file takes the extension of the local file name ("txt"), not the display
        // name.
        waitFor(() -> onBackend().parts.get(PART).attachments.containsKey("vedlegg-1")
                && backend.storedFile(attachment.attachmentOriginalFileSha1, "txt").exists());

        phone.getModelSyncManager().applyAttachmentDeleteFromAttachmentBrowser(attachment);
        // The local removal happens at once, before the server learns of it.
        assertFalse(assignment.get().parts.get(PART).attachments.containsKey("vedlegg-1"));
        waitFor(() -> !onBackend().parts.get(PART).attachments.containsKey("vedlegg-1"));
    }

    @Test
    public void deletingUnneededVideosFreesRoomOnlyWithUploadedOnes() throws Exception {
        JtrApplication phone = loggedIn(newDevice("phone"), "ola@example.no", "ola123");
        // This local variable hides the TemporaryFolder field of the base class.
        File folder = phone.getFileLocationForVideos();
        String[] names = {"sendt.mp4", "usendt.mp4"};
        String[] sha1s = new String[2];
        for (int i = 0; i < 2; i++) {
            sha1s[i] = write(new File(folder, names[i]), names[i].getBytes(StandardCharsets.UTF_8));
            // Each video gets two companion files, "_added" and "_assignment_" plus the assignment
            // id, so the folder holds six files in all.
            new File(folder, names[i] + "_added").createNewFile();
            new File(folder, names[i] + "_assignment_" + ASSIGNMENT).createNewFile();
        }
        phone.getModelSyncManager().applyVideoUpload(new FileUpload(names[0], sha1s[0]));
        // Also waits until no sync is running, so the first upload has finished before the server
        // goes down.
        waitFor(() -> backend.storedFile(sha1s[0], "mp4").exists()
                && !phone.getModelSyncManager().getCurrentlySynchronizingSubject().getValue().currentlySynchronizing);
        // With the server stopped, the second video stays unuploaded.
        backend.stop();
        phone.getModelSyncManager().applyVideoUpload(new FileUpload(names[1], sha1s[1]));

        // With 0L no file is removed: all six remain.
        phone.getModelSyncManager().deleteUnneededVideoFiles(0L);
        assertEquals(6, folder.list().length);
        // With Long.MAX_VALUE the uploaded video and its two companions go, and the three files of
        // the unsent video stay; the TreeSet sorts the names because File.list gives no fixed
        // order.
        phone.getModelSyncManager().deleteUnneededVideoFiles(Long.MAX_VALUE);
        assertArrayEquals(new String[]{"usendt.mp4", "usendt.mp4_added", "usendt.mp4_assignment_" + ASSIGNMENT},
                new java.util.TreeSet<>(java.util.Arrays.asList(folder.list())).toArray());
        // Starts the server again before stopBackend runs.
        backend.start();
    }
}
