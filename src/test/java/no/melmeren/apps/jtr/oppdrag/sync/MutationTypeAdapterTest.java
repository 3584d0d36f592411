/*
 * Round-trips the sync queue through the app's Gson: a list of the abstract Mutation type is
 * written with a type field and read back as the concrete classes. The first test builds one
 * mutation of each of six kinds and checks their classes and fields after the round trip. The
 * second shows how entries whose type the reader does not know, or that have no type, come back.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

@RunWith(RobolectricTestRunner.class)
public class MutationTypeAdapterTest {

    /**
     * The element type is Mutation, so on reading only the written type field can pick each
     * concrete class.
     */
    private static final Type QUEUE_TYPE = new TypeToken<List<Mutation>>() {}.getType();

    @Test
    public void aQueueOfMutationsIsReadBackAsTheSameClassesAndValues() {
        Gson gson = JtrApplication.createGson();
        LightweightAssignment created = new LightweightAssignment();
        created.uuid = "a1";
        created.type = LightweightAssignment.Type.pumping;
        List<Mutation> queue = Arrays.asList(
                new CreateAssignmentMutation(created),
                new UpdateAssignmentValuesMutation("a1", "email", "post@firma.no"),
                new DeleteObservationMutation("a1", "i1", "o1"),
                new AddChatMessageMutation("c1", "m1", 3, "Ola", "Hei", Arrays.asList(4, 5)),
                new UpdateDrivingListValuesMutation("d1", "note", "Tømt"),
                new ChangeUserStatusMutation(true, 1700000000000L));

        String json = gson.toJson(queue, QUEUE_TYPE);
        // UpdateAssignmentValuesMutation is written with the type updateAssignment.
        assertTrue(json.contains("\"type\":\"updateAssignment\""));
        List<Mutation> read = gson.fromJson(json, QUEUE_TYPE);

        assertEquals(queue.size(), read.size());
        for (int i = 0; i < queue.size(); i++) {
            // The order and the class of each entry survive the round trip.
            assertEquals(queue.get(i).getClass(), read.get(i).getClass());
        }
        CreateAssignmentMutation create = (CreateAssignmentMutation) read.get(0);
        assertEquals("a1", create.assignment.uuid);
        assertEquals(LightweightAssignment.Type.pumping, create.assignment.type);
        UpdateAssignmentValuesMutation update = (UpdateAssignmentValuesMutation) read.get(1);
        assertEquals("a1", update.getAssignmentUuid());
        assertEquals("post@firma.no", update.values.get("email"));
        DeleteObservationMutation delete = (DeleteObservationMutation) read.get(2);
        assertEquals("i1", delete.assignmentPartUuid);
        assertEquals("o1", delete.observationUuid);
        AddChatMessageMutation chat = (AddChatMessageMutation) read.get(3);
        assertEquals(Integer.valueOf(3), chat.author_user_id);
        assertEquals(Arrays.asList(4, 5), chat.unread_by_user_ids);
        // This was not passed to the constructor, yet it is true after reading back.
        assertTrue(chat.unread_by_admin);
        UpdateDrivingListValuesMutation drivingList = (UpdateDrivingListValuesMutation) read.get(4);
        assertEquals("d1", drivingList.getWorkLogUuid());
        assertEquals("Tømt", drivingList.values.get("note"));
        ChangeUserStatusMutation status = (ChangeUserStatusMutation) read.get(5);
        assertTrue(status.isOnline);
        // The 1700000000000 milliseconds given are kept as 1700000000, a thousandth of that, in
        // whole seconds.
        assertEquals(1700000000, status.time);
    }

    @Test
    public void anUnknownOrMissingTypeReadsAsNull() {
        Gson gson = JtrApplication.createGson();
        List<Mutation> read = gson.fromJson("[{\"type\":\"renameAssignment\",\"assignmentUuid\":\"a1\"},"
                + "{\"assignmentUuid\":\"a1\"},"
                + "{\"type\":\"deleteAssignment\",\"assignmentUuid\":\"a1\"}]", QUEUE_TYPE);
        // Unreadable entries keep their place as nulls, so the list length is unchanged and later
        // entries are still read.
        assertEquals(3, read.size());
        assertNull(read.get(0));
        assertNull(read.get(1));
        assertTrue(read.get(2) instanceof DeleteAssignmentMutation);
        assertEquals("a1", ((DeleteAssignmentMutation) read.get(2)).getAssignmentUuid());
    }
}
