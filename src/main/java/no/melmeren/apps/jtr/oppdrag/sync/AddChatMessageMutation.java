/*
 * Builds a chat message from the fields given at construction and appends it to the matching
 * channel in a map of channels keyed by channel uuid. The apply method returns false and leaves
 * the map untouched when the channel is absent or mapped to null. Otherwise it appends the message
 * and returns true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;

public class AddChatMessageMutation extends Mutation implements Mutation.ChatChannelMapApplicable {
    public String chat_channel_uuid;
    public String chat_message_uuid;
    public Integer author_user_id;
    public String author_name;
    public String text;
    public List<Integer> unread_by_user_ids;
    public boolean unread_by_admin;

    public AddChatMessageMutation(String chat_channel_uuid, String chat_message_uuid,
                                  Integer author_user_id, String author_name, String text,
                                  List<Integer> unread_by_user_ids) {
        this.chat_channel_uuid = chat_channel_uuid;
        this.chat_message_uuid = chat_message_uuid;
        this.author_user_id = author_user_id;
        this.author_name = author_name;
        this.text = text;
        this.unread_by_user_ids = unread_by_user_ids;
        // Every instance starts with unread_by_admin set to true, since no constructor argument
        // sets it.
        this.unread_by_admin = true;
    }

    @Override
    public boolean applyToChatChannelMap(Map<String, ChatChannel> chatChannelMap) {
        // Both this containsKey test and the null check below are needed, because the map can hold
        // a key whose value is null; either case yields false.
        if (!chatChannelMap.containsKey(chat_channel_uuid))
            return false;
        ChatChannel chatChannel = chatChannelMap.get(chat_channel_uuid);
        if (chatChannel == null)
            return false;

        ChatMessage message = new ChatMessage();
        message.uuid = chat_message_uuid;
        message.author_user_id = author_user_id;
        message.author_name = author_name;
        message.text = text;
        message.unread_by_user_ids = unread_by_user_ids;
        // The roles that have still to read the message come from the channel's role participants
        // at apply time, and the message shares that same list object.
        message.unread_by_roles = chatChannel.role_participants;
        // Timestamps are whole seconds since the epoch, the milliseconds divided by 1000 (e.g.
        // 1,234,567 ms becomes 1,234 s). The two separate calls can land one second apart at a
        // boundary.
        message.created_at = System.currentTimeMillis() / 1000;
        message.updated_at = System.currentTimeMillis() / 1000;
        message.deleted_at = null;
        chatChannel.messages.add(message);
        return true;
    }
}
