/*
 * Chat channel model with two static helpers over maps keyed by channel uuid. mergeChatChannels
 * folds a batch of incoming channels into the current map in place and reports whether anything
 * changed. A channel with deleted_at set is removed. An unknown channel is inserted as is. A known
 * channel is updated field by field: incoming deletions are removed from its messages, matching
 * messages are refreshed through ChatMessage.updateChatMessage, and new messages that are not
 * deleted are appended. countUnreadMessages totals the messages that list a given user as unread.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ChatChannel {

    public String uuid;
    public String name;
    public List<String> role_participants = new ArrayList<>();
    public List<Integer> user_participants = new ArrayList<>();
    public List<ChatMessage> messages = new ArrayList<>();
    public long created_at = 0;
    public long updated_at = 0;
    /**
     * Boxed so that null means not deleted; the merge treats any non-null value as a deletion.
     */
    public Long deleted_at = null;

    /**
     * Channels are looked up by their uuid field, not by the incoming map key. Incoming lists and
     * channel objects are stored by reference, not copied. Returns true if at least one channel
     * was inserted, removed or changed.
     */
    public static boolean mergeChatChannels(Map<String, ChatChannel> current, Map<String, ChatChannel> chatChannelsMap) {
        boolean changed = false;
        for (Map.Entry<String, ChatChannel> entry : chatChannelsMap.entrySet()) {
            ChatChannel chatChannel = entry.getValue();
            String uuid = chatChannel.uuid;

            // New channel or updated channel, or deletion
            if (chatChannel.deleted_at != null) {
                // Delete
                ChatChannel oldChatChannel = current.remove(uuid);
                // Removing a channel that was not present does not count as a change.
                if (oldChatChannel == null) {
                    // Did not exist, no changes
                    continue;
                }

            } else if (current.containsKey(uuid)) {
                // Update of existing channel? Find attributes that have changed
                ChatChannel oldChatChannel = current.get(uuid);
                boolean channelChanged = false;
                if (oldChatChannel.created_at != chatChannel.created_at) {
                    oldChatChannel.created_at = chatChannel.created_at;
                    channelChanged = true;
                }
                if (oldChatChannel.updated_at != chatChannel.updated_at) {
                    oldChatChannel.updated_at = chatChannel.updated_at;
                    channelChanged = true;
                }
                // Objects.equals compares lists element by element in order, so the same
                // participants in a different order count as a change.
                if (!Objects.equals(oldChatChannel.name, chatChannel.name)) {
                    oldChatChannel.name = chatChannel.name;
                    channelChanged = true;
                }
                if (!Objects.equals(oldChatChannel.role_participants, chatChannel.role_participants)) {
                    oldChatChannel.role_participants = chatChannel.role_participants;
                    channelChanged = true;
                }
                if (!Objects.equals(oldChatChannel.user_participants, chatChannel.user_participants)) {
                    oldChatChannel.user_participants = chatChannel.user_participants;
                    channelChanged = true;
                }
                // These null guards keep the loops below from throwing; the second one also puts
                // an empty list on the incoming object.
                if (oldChatChannel.messages == null) {
                    oldChatChannel.messages = new ArrayList<>();
                }
                if (chatChannel.messages == null) {
                    chatChannel.messages = new ArrayList<>();
                }
                // Collects the uuids of incoming messages that carry a deletion mark, so they can
                // be dropped from the stored list.
                Set<String> deleteMessages = new HashSet<>();
                for (ChatMessage chatMessage : chatChannel.messages) {
                    if (chatMessage.deleted_at != null) {
                        deleteMessages.add(chatMessage.uuid);
                    }
                }
                Map<String, ChatMessage> currentMessagesMap = new HashMap<>();
                // Removing through the iterator avoids ConcurrentModificationException. The
                // surviving messages are indexed by uuid for the matching step.
                for (Iterator<ChatMessage> iter = oldChatChannel.messages.iterator(); iter.hasNext();) {
                    ChatMessage currentMessage = iter.next();
                    if (deleteMessages.contains(currentMessage.uuid)) {
                        iter.remove();
                        channelChanged = true;
                    } else {
                        currentMessagesMap.put(currentMessage.uuid, currentMessage);
                    }
                }
                // A message removed above is no longer in currentMessagesMap, so it reaches the
                // else branch, where its deleted_at keeps it from being added back. Stored
                // messages missing from the incoming list are kept.
                for (ChatMessage newChannelMessage : chatChannel.messages) {

                    if (currentMessagesMap.containsKey(newChannelMessage.uuid)) {
                        // |= runs the update every time and keeps any earlier true.
                        channelChanged |= currentMessagesMap.get(newChannelMessage.uuid).updateChatMessage(newChannelMessage);

                    } else {
                        // New message
                        if (newChannelMessage.deleted_at == null) {
                            oldChatChannel.messages.add(newChannelMessage);
                            channelChanged = true;
                        }
                    }

                }
                // An update with no differences skips the changed flag below.
                if (!channelChanged) {
                    continue;
                }

            } else {
                // Inserted
                current.put(uuid, chatChannel);
            }

            // Reached after a removal, an insertion or an update with differences.
            changed = true;

        }
        return changed;
    }

    /**
     * Deleted channels are not skipped. For example, channels holding 3 and 1 messages whose
     * unread_by_user_ids contain userId give 4. userId is boxed to Integer for contains.
     */
    public static int countUnreadMessages(Map<String, ChatChannel> chatChannelsMap, int userId) {
        int unreadChatMessages = 0;
        for (Map.Entry<String, ChatChannel> entry : chatChannelsMap.entrySet()) {
            ChatChannel channel = entry.getValue();
            for (ChatMessage message : channel.messages) {
                if (message.unread_by_user_ids.contains(userId)) {
                    unreadChatMessages++;
                }
            }
        }
        return unreadChatMessages;
    }

}
