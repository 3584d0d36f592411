/*
 * Shows a list of chat messages in a RecyclerView, picking one of two row layouts for each message
 * based on who wrote it. updateChatMessages swaps in a new list and asks for a full redraw.
 * getItemViewType then returns type 0 for the user's own messages and type 1 for others and
 * backoffice. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in the
 * text and a formatted timestamp. The date formatter is created lazily the first time a row is
 * created, so binding depends on a holder having been created through onCreateViewHolder first.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder> {
    /**
     * updateChatMessages replaces this list without copying it. getItemCount and both position
     * lookups read from it.
     */
    List<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Id of the signed-in user. It is compared with each message's author_user_id to choose the
     * layout and to decide whether the author's name is shown.
     */
    private final int userId;
    private SimpleDateFormat fieldDateFormat;

    public ChatMessagesAdapter(int userId) {
        this.userId = userId;
    }

    public void updateChatMessages(final List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        final ChatMessage chatMessage = chatMessages.get(position);
        // A backoffice message always counts as someone else's, even when its author id equals
        // userId. For example, role "backoffice" with author id 5 and userId 5 gives type 1.
        if ("backoffice".equals(chatMessage.author_role) || chatMessage.author_user_id != userId) {
            return 1;
        } else {
            return 0;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Built once, on the first inflation, using the application's locale. onBindViewHolder
        // reuses it and would fail if it were still null.
        if (fieldDateFormat == null) {
            final JtrApplication application = (JtrApplication) parent.getContext().getApplicationContext();
            fieldDateFormat = new SimpleDateFormat("EEE dd. MMM H:mm", application.getLocale());
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType == 0 ? R.layout.listitem_chat_message_author : R.layout.listitem_chat_message_other, parent, false);

        // isAuthor is true exactly when the own-message layout (type 0) was inflated.
        return new ViewHolder(itemView, viewType == 0);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ChatMessage chatMessage = chatMessages.get(position);
        // created_at is in seconds. Multiplying by 1000L in long arithmetic turns it into the
        // milliseconds Date expects, so 1700000000 becomes 1700000000000.
        final String date = fieldDateFormat.format(new Date(chatMessage.created_at * 1000L));

        // This checks only the id, not the role. A backoffice message written by this user
        // therefore shows just the date, but in the other-author layout.
        if (chatMessage.author_user_id == userId) {
            holder.messageDetails.setText(date);
        } else {
            holder.messageDetails.setText(chatMessage.author_name + " - " + date);
        }

        holder.messageText.setText(chatMessage.text);
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public boolean isAuthor;
        public TextView messageDetails;
        public TextView messageText;

        public ViewHolder(View v, boolean isAuthor) {
            super(v);
            this.isAuthor = isAuthor;
            this.messageDetails = v.findViewById(R.id.message_details);
            this.messageText = v.findViewById(R.id.message_text);
        }
    }
}
