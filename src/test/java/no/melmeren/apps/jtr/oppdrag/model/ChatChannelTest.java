/*
 * Checks ChatChannel.mergeChatChannels and countUnreadMessages on channel maps parsed with the
 * app's own Gson. Incoming state is merged into the current map in place, and the return value
 * tells whether anything changed. The unread count is then taken over the result for one user.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;

@RunWith(RobolectricTestRunner.class)
public class ChatChannelTest {

    private static Map<String, ChatChannel> channels(String json) {
        return JtrApplication.createGson().fromJson(json, new TypeToken<Map<String, ChatChannel>>() {}.getType());
    }

    private static String message(String uuid, String text, String deletedAt) {
        // Every message is written by user 3 and is unread by user 4. deletedAt is spliced in raw,
        // so it is either "null" or a number.
        return "{\"uuid\":\"" + uuid + "\",\"text\":\"" + text + "\",\"author_user_id\":3,\"unread_by_user_ids\":[4],"
                + "\"created_at\":100,\"updated_at\":100,\"deleted_at\":" + deletedAt + "}";
    }

    private static List<String> texts(ChatChannel channel) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : channel.messages) {
            texts.add(message.uuid + ":" + message.text);
        }
        return texts;
    }

    @Test
    public void incomingChannelsAreMergedIntoTheCurrentOnes() {
        Map<String, ChatChannel> current = channels("{"
                + "\"c1\":{\"uuid\":\"c1\",\"name\":\"Drift\",\"user_participants\":[3,4],\"deleted_at\":null,\"messages\":["
                + message("m1", "Hei", "null") + "," + message("m2", "Kommer", "null") + "]},"
                + "\"c3\":{\"uuid\":\"c3\",\"name\":\"Gammel\",\"deleted_at\":null,\"messages\":[]}}");
        String incoming = "{"
                + "\"c1\":{\"uuid\":\"c1\",\"name\":\"Drift øst\",\"user_participants\":[3,4],\"deleted_at\":null,\"messages\":["
                + message("m1", "Hei", "200") + "," + message("m2", "Kommer kl 10", "null") + ","
                + message("m3", "Ok", "null") + "," + message("m4", "Angret", "300") + "]},"
                + "\"c2\":{\"uuid\":\"c2\",\"name\":\"Ny\",\"deleted_at\":null,\"messages\":[]},"
                + "\"c3\":{\"uuid\":\"c3\",\"deleted_at\":400},"
                + "\"c4\":{\"uuid\":\"c4\",\"deleted_at\":400}}";

        // Traced: c1 is renamed, m1 gets deleted, m2 is edited, m3 is new and m4 arrives already
        // deleted. c2 is new, c3 is deleted, and c4 arrives deleted without being known.
        assertTrue(ChatChannel.mergeChatChannels(current, channels(incoming)));
        // Deleted channels are removed and never added, so c3 and c4 are gone, and the existing c1
        // comes before the new c2.
        assertEquals(Arrays.asList("c1", "c2"), new ArrayList<>(current.keySet()));
        ChatChannel c1 = current.get("c1");
        assertEquals("Drift øst", c1.name);
        // Deleted messages are dropped, whether already known (m1) or new (m4).
        assertEquals(Arrays.asList("m2:Kommer kl 10", "m3:Ok"), texts(c1));
        // User 4 is still listed as unread on m2 and m3, which gives 2.
        assertEquals(2, ChatChannel.countUnreadMessages(current, 4));

        // the same state again changes nothing
        assertFalse(ChatChannel.mergeChatChannels(current, channels(incoming)));
        assertEquals(Arrays.asList("m2:Kommer kl 10", "m3:Ok"), texts(current.get("c1")));

        // a message read elsewhere is a change of the channel
        String read = "{\"c1\":{\"uuid\":\"c1\",\"name\":\"Drift øst\",\"user_participants\":[3,4],\"deleted_at\":null,\"messages\":["
                + message("m2", "Kommer kl 10", "null").replace("[4]", "[]") + "]}}";
        // The payload names only m2, now with no unread user. m3 is kept, so the count drops to 1
        // rather than 0.
        assertTrue(ChatChannel.mergeChatChannels(current, channels(read)));
        assertEquals(1, ChatChannel.countUnreadMessages(current, 4));
    }
}
