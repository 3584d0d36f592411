/*
 * Tests login against the server. A user with one tenant is logged in to it directly, and the
 * session survives a new start of the same named device. A user with two tenants starts with
 * tenant 0, sees both tenants and, after choosing one, gets that tenant's assignment list.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import no.melmeren.apps.jtr.oppdrag.comm.LoginState;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;

public class LoginTest extends BackendTest {

    @Test
    public void loginWithOneTenantIsKeptAcrossARestart() throws Exception {
        JtrApplication app = newDevice("phone");
        // The result is {succeeded, networkError}.
        assertArrayEquals(new boolean[]{true, false}, login(app, "ola@example.no", "ola123"));
        LoginState state = app.getLoginStateObservable().blockingFirst();
        assertTrue(state.loggedIn);
        assertEquals(1, state.tenantId);
        assertEquals(1, app.getJtrUserId());

        // The same device started again: the session is read back, and the backend accepts it
        JtrApplication restarted = newDevice("phone");
        assertEquals(1, restarted.getLoginStateObservable().blockingFirst().tenantId);
        AtomicReference<List<LightweightAssignment>> list = watch(restarted.getModelSyncManager().getAssignmentListObservable());
        // A non-empty list comes only if the server accepts the restored session.
        waitFor(() -> list.get() != null && !list.get().isEmpty());
    }

    @Test
    public void aUserOfTwoTenantsChoosesOne() throws Exception {
        JtrApplication app = loggedIn(app(), "kari@example.no", "kari123");
        // Tenant id 0 means no tenant has been chosen yet.
        assertEquals(0, app.getLoginStateObservable().blockingFirst().tenantId);
        AtomicReference<List<Tenant>> tenants = watch(app.getTenantsObservable());
        // Read immediately after subscribing, so the observable must emit its current list on
        // subscription.
        assertEquals(2, tenants.get().size());

        app.setTenantId(2);
        assertEquals(2, app.getLoginStateObservable().blockingFirst().tenantId);
        AtomicReference<List<LightweightAssignment>> list =
                watch(app.getModelSyncManager().getAssignmentListObservable());
        waitFor(() -> !list.get().isEmpty());
        // The first row must be the first assignment of tenant 2 on the server, not one from
        // tenant 1.
        assertEquals(backend.tenant(2).assignmentList().get(0).uuid, list.get().get(0).uuid);
    }
}
