/*
 * Clears one user's unread mark on chosen messages within one channel of a uuid-keyed channel map.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;

public class MarkChatMessagesReadMutation extends Mutation implements Mutation.ChatChannelMapApplicable {
    @Override
    public boolean applyToChatChannelMap(Map<String, ChatChannel> chatChannels) {
        // A missing key and a key mapped to null both return false before any message is touched.
        if (!chatChannels.containsKey(chat_channel_uuid)) return false;
        ChatChannel channel = chatChannels.get(chat_channel_uuid);
        if (channel == null) return false;
        boolean success = false;
        for(ChatMessage m : channel.messages) {
            // Every message in the channel is checked against the uuid list with a linear
            // List.contains, so duplicate uuids in the list make no difference.
            if (chat_message_uuids.contains(m.uuid) && m.unread_by_user_ids.contains(reading_user_id)) {
                m.unread_by_user_ids.remove(reading_user_id);
                success = true;
            }
        }
        // True if at least one message lost the user's unread mark; if every listed message was
        // already read or none are present, the result is false.
        return success;
    }
    public String chat_channel_uuid;
    public List<String> chat_message_uuids;
    public Integer reading_user_id;

    public MarkChatMessagesReadMutation(String chat_channel_uuid, List<String> chat_message_uuids, Integer reading_user_id) {
        this.chat_channel_uuid = chat_channel_uuid;
        this.chat_message_uuids = chat_message_uuids;
        this.reading_user_id = reading_user_id;
    }
}
