/*
 * Runs two app instances as separate devices against one backend, each logged in as a different
 * user and both reading tenant 1, to check how ModelSyncManager carries an assignment change from
 * one device through the backend to the other. The open helper subscribes through watch and waits
 * until the reference has a value. The second test times a server answer against a local change,
 * so the local change has to survive the server copy being applied.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

public class SyncTest extends BackendTest {
    /**
     * The one assignment both devices open, looked up in tenant 1 on the backend.
     */
    private static final String ASSIGNMENT = "00000000-0000-4000-8000-0000000000c9";

    private static AtomicReference<Assignment> open(JtrApplication app) throws InterruptedException {
        AtomicReference<Assignment> assignment = watch(app.getModelSyncManager().getAssignmentObservable(ASSIGNMENT));
        waitFor(() -> assignment.get() != null);
        return assignment;
    }

    @Test
    public void aChangeReachesTheBackendAndAnotherDevice() throws Exception {
        JtrApplication phone = loggedIn(newDevice("phone"), "ola@example.no", "ola123");
        JtrApplication tablet = loggedIn(newDevice("tablet"), "kari@example.no", "kari123");
        // The tablet's user is moved to tenant 1 so that both devices read the same assignment.
        tablet.setTenantId(1);
        AtomicReference<Assignment> onPhone = open(phone);
        AtomicReference<Assignment> onTablet = open(tablet);
        // Kept to show that the copy the tablet gets later has a newer revision.
        int revision = onTablet.get().revision;

        phone.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(ASSIGNMENT, "description", "Ny beskrivelse"));
        // The local copy changes at once, before anything reaches the backend.
        assertEquals("Ny beskrivelse", onPhone.get().description);
        waitFor(() -> "Ny beskrivelse".equals(backend.tenant(1).assignments.get(ASSIGNMENT).description));

        // The tablet does not see the change until it is told to sync.
        tablet.getModelSyncManager().requestSync();
        waitFor(() -> "Ny beskrivelse".equals(onTablet.get().description));
        assertTrue(onTablet.get().revision > revision);
    }

    @Test
    public void aServerCopyDoesNotDropAQueuedLocalChange() throws Exception {
        JtrApplication phone = loggedIn(newDevice("phone"), "ola@example.no", "ola123");
        JtrApplication tablet = loggedIn(newDevice("tablet"), "kari@example.no", "kari123");
        tablet.setTenantId(1);
        open(tablet);
        AtomicReference<Assignment> onPhone = open(phone);
        AtomicReference<ModelSyncManager.SyncStatus> status = watch(phone.getModelSyncManager().getCurrentlySynchronizingSubject());
        // Waiting for the first sync to end makes the sync started below the one whose answer is
        // tested.
        waitFor(() -> !status.get().currentlySynchronizing);

        tablet.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(ASSIGNMENT, "phone", "400 00 009"));
        waitFor(() -> "400 00 009".equals(backend.tenant(1).assignments.get(ASSIGNMENT).phone));

        // The phone's request goes out; its answer (the tablet's copy) is applied on the main
        // thread only after a change made meanwhile
        String personnel = onPhone.get().personnel;
        List<String> seen = new ArrayList<>();
        phone.getModelSyncManager().getAssignmentObservable(ASSIGNMENT).subscribe(a -> seen.add(a.phone + "|" + a.personnel));
        phone.getModelSyncManager().requestSync();
        // The local change is made while that sync is under way, so the sync's answer lands after
        // it.
        waitFor(() -> status.get().currentlySynchronizing);
        phone.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(ASSIGNMENT, "personnel", "Ola og Per"));
        waitFor(() -> "400 00 009".equals(onPhone.get().phone));

        // The last state holds both the server's phone number and the local personnel change. No
        // state ever showed the server copy with the old personnel, so the queued change is laid
        // over the server copy.
        assertEquals("400 00 009|Ola og Per", seen.get(seen.size() - 1));
        assertFalse(seen.contains("400 00 009|" + personnel));
        // The local change still goes on to the backend afterwards.
        waitFor(() -> "Ola og Per".equals(backend.tenant(1).assignments.get(ASSIGNMENT).personnel));
    }
}
