/*
 * One chat message. updateChatMessage copies each differing field from a newer copy and returns
 * true if any field differed; ChatChannel.mergeChatChannels uses that result to decide whether a
 * channel changed. The uuid, author_role, deleted_at and channels are never copied, so they keep
 * their stored values.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChatMessage {

    public String uuid;
    public String text;
    public int author_user_id;
    public String author_name;
    public String author_role;
    public List<Integer> unread_by_user_ids = new ArrayList<>();
    public List<String> unread_by_roles = new ArrayList<>();
    public long created_at = 0;
    public long updated_at = 0;
    /**
     * Null means the message is not deleted; the merge handles deletion separately from
     * updateChatMessage.
     */
    public Long deleted_at = null;
    public List<String> channels;

    /**
     * Each field is compared and copied on its own, so one call can change several fields and
     * still return a single true.
     */
    public boolean updateChatMessage(ChatMessage newChannelMessage) {
        boolean messageChanged = false;
        if (author_user_id != newChannelMessage.author_user_id) {
            author_user_id = newChannelMessage.author_user_id;
            messageChanged = true;
        }
        if (!Objects.equals(author_name, newChannelMessage.author_name)) {
            author_name = newChannelMessage.author_name;
            messageChanged = true;
        }
        if (!Objects.equals(text, newChannelMessage.text)) {
            text = newChannelMessage.text;
            messageChanged = true;
        }
        // The incoming list is taken by reference. Equality is element by element in order, so a
        // reordered list counts as a change.
        if (!Objects.equals(unread_by_user_ids, newChannelMessage.unread_by_user_ids)) {
            unread_by_user_ids = newChannelMessage.unread_by_user_ids;
            messageChanged = true;
        }
        if (!Objects.equals(unread_by_roles, newChannelMessage.unread_by_roles)) {
            unread_by_roles = newChannelMessage.unread_by_roles;
            messageChanged = true;
        }
        if (created_at != newChannelMessage.created_at) {
            created_at = newChannelMessage.created_at;
            messageChanged = true;
        }
        if (updated_at != newChannelMessage.updated_at) {
            updated_at = newChannelMessage.updated_at;
            messageChanged = true;
        }

        return messageChanged;
    }

}
