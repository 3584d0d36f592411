/*
 * Shows one chat channel, the first key in the channel map, with the current user's messages
 * marked as read each time the map emits. New messages are sent as mutations through the model
 * sync manager. onCreate builds the views and an adapter keyed by the current user id. onResume
 * subscribes to the channel map and to the send button, and the map data is sorted newest first
 * before it reaches the adapter. A sent message lists every other participant as having not read
 * it yet.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;
import no.melmeren.apps.jtr.oppdrag.sync.AddChatMessageMutation;
import no.melmeren.apps.jtr.oppdrag.sync.MarkChatMessagesReadMutation;
import no.melmeren.apps.jtr.oppdrag.util.ChatMessagesAdapter;

public class ChatMessagesActivity extends BaseActivity {
    private JtrApplication application = null;

    /**
     * The channel on screen, or null when the map is empty; the send handler refuses to send while
     * it is null.
     */
    private ChatChannel selectedChatChannel = null;
    private String selectedChannelUuid = null;

    private RecyclerView chatChannelsView = null;
    private ChatMessagesAdapter chatMessagesAdapter = null;
    private RecyclerView chatMessagesView = null;

    private TextView chatChannelName = null;
    private View messageEditorContainer = null;
    private EditText messageEditText = null;

    private View actionBar = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (JtrApplication) getApplication();
        setContentView(getLayoutInflater().inflate(R.layout.activity_messages, null));

        actionBar = showCustomActionBar(R.layout.actionbar_messages, true);

        setupModelSyncIndicators(actionBar.findViewById(R.id.last_sync_error_icon), actionBar.findViewById(R.id.last_sync_error_backend_icon), actionBar.findViewById(R.id.synchronizing_indicator));

        chatChannelName = findViewById(R.id.chat_channel_name);

        messageEditorContainer = findViewById(R.id.message_editor_container);
        messageEditText = findViewById(R.id.message_edittext);

        chatMessagesAdapter = new ChatMessagesAdapter(application.getJtrUserId());
        chatMessagesView = findViewById(R.id.chat_messages);
        chatMessagesView.setAdapter(chatMessagesAdapter);
        chatMessagesView.setHasFixedSize(true);
        // reverseLayout is true, so with the list sorted newest first, position 0 (the newest
        // message) is drawn at the bottom.
        chatMessagesView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, true));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both subscriptions are made in onResume, and bindToLifecycle ends them at onPause, so
        // each resume subscribes anew without stacking duplicates.
        application.getModelSyncManager().getChatChannelMapSubject()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatChannelMap -> {

                    // Only one channel is ever shown: the first key in the map's iteration order.
                    selectedChatChannel = chatChannelMap.size() > 0 ? chatChannelMap.get(chatChannelMap.keySet().toArray(new String[0])[0]) : null;

                    List<ChatMessage> chatMessages;

                    if (selectedChatChannel != null) {

                        chatChannelName.setText(selectedChatChannel.name );

                        selectedChannelUuid = selectedChatChannel.uuid;
                        // Copied so the sort below does not reorder the channel's own message
                        // list.
                        chatMessages = new ArrayList<>(selectedChatChannel.messages);

                        List<String> unreadMessages = new ArrayList<>();

                        for(ChatMessage chatMessage : chatMessages) {
                            // A message is unread for this user when their id appears in its
                            // unread_by_user_ids.
                            if (chatMessage.unread_by_user_ids.contains(application.getJtrUserId())) {
                                unreadMessages.add(chatMessage.uuid);
                            }
                        }

                        // Skips applying an empty mutation when nothing is unread.
                        if (unreadMessages.size() > 0) {
                            application.getModelSyncManager().applyMutation(
                                    new MarkChatMessagesReadMutation(selectedChannelUuid, unreadMessages, application.getJtrUserId())
                            );
                        }
                    } else {
                        selectedChannelUuid = null;
                        chatMessages = new ArrayList<>();
                        chatChannelName.setText("-");
                    }

                    // Sorts by created_at in descending order, so 300, 100, 200 become 300, 200,
                    // 100.
                    Collections.sort(chatMessages, (a, b) -> Long.compare(b.created_at, a.created_at));
                    chatMessagesAdapter.updateChatMessages(chatMessages);
                });

        View sendButton = findViewById(R.id.message_send_button);
        RxView.clicks(sendButton).compose(bindToLifecycle()).subscribe(o -> {
            String message = messageEditText.getText().toString();

            // Empty text, or no selected channel, is ignored; whitespace-only text is still sent.
            if (message.length() > 0 && selectedChatChannel != null) {
                // The message id is generated on the client as a random UUID.
                String messageUuid = UUID.randomUUID().toString();
                application.getModelSyncManager().applyMutation(
                        new AddChatMessageMutation(selectedChatChannel.uuid, messageUuid, application.getJtrUserId(), application.getUserName(), message, getUnreadBy(selectedChatChannel))
                );

                messageEditText.setText("");
            }
        });
    }

    /**
     * Returns every participant except the current user, in the channel's order; for example,
     * participants [4, 7, 9] with user 7 give [4, 9].
     */
    private List<Integer> getUnreadBy(ChatChannel selectedChatChannel) {
        List<Integer> unreadBy = new ArrayList<>();
        for(Integer participant : selectedChatChannel.user_participants) {
            if (participant != application.getJtrUserId()) {
                unreadBy.add(participant);
            }
        }

        return unreadBy;
    }

}
