/*
 * Builds the texts of one inbox-style notification from chat events. Each add method picks a
 * string resource based on which fields are present, formats it, and passes it to setLine, which
 * moves that chat's line to the front, so the list holds at most one line per chat, newest first.
 * The title is set separately, from the global unread count or an incoming-conversation text, and
 * getContextText reads the front line. Every public method is synchronized on the instance, so
 * lines and title change together, and getLines hands out a copy that callers can walk without the
 * lock.
 */
package com.talvator.common.pushconnection;

import com.talvator.common.AssertionHelper;
import com.talvator.common.ChatNotificationLine;
import com.talvator.common.LimitedArrayList;
import com.talvator.common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The state of the single inbox notification: one line per chat, newest first, the title and the
 * context text. All texts come from the string resources.
 */
public final class InboxNotificationModel {

    /**
     * The number of chat lines kept. When a new chat arrives at the limit, the oldest line goes.
     */
    private static final int MaximumLineCount = 5;

    private final IApplicationContextStringWrapper strings;

    /**
     * Index 0 is the newest line; getContextText and the order returned by getLines both rely on
     * that.
     */
    private final LimitedArrayList<ChatNotificationLine> lines = new LimitedArrayList<>(MaximumLineCount);

    /**
     * Null until one of the three title setters runs, and null again after reset; adding lines
     * never sets it.
     */
    private String title;

    /**
     * Initializes a new instance of the {@link InboxNotificationModel} class.
     *
     * @param strings The wrapper used to read the string resources.
     */
    public InboxNotificationModel(IApplicationContextStringWrapper strings) {
        AssertionHelper.notNull(strings, "strings");
        this.strings = strings;
    }

    /**
     * A null display name gives the generic text with nothing formatted in; a name with a null or
     * empty snippet gives the name-only text; otherwise both name and snippet appear.
     */
    public synchronized void addIncomingPrivateChatNotification(String chatId, String displayName, String snippet) {
        if (displayName == null) {
            this.setLine(chatId, this.strings.getString(R.string.mindlink_v175_conversationUpdateMessageNoInfo));
        } else if (isNullOrEmpty(snippet)) {
            this.setLine(chatId, this.format(R.string.mindlink_v175_conversationUpdateMessageNoSnippetMetadata, displayName));
        } else {
            this.setLine(chatId, this.format(R.string.mindlink_v175_conversationUpdateMessage, displayName, snippet));
        }
    }

    public synchronized void addIncomingMultipartyChatNotification(String chatId, String originatorName) {
        if (originatorName == null) {
            this.setLine(chatId, this.strings.getString(R.string.mindlink_v179_multipartyConversationUpdateNoInfo));
        } else {
            this.setLine(chatId, this.format(R.string.mindlink_v179_multipartyConversationUpdateWithSender, originatorName));
        }
    }

    /**
     * Only the snippet branch leaves out plural(count); for example count 1, name Gail and an
     * empty snippet take the middle branch, which the tests expect to read "1 unread message from
     * Gail".
     */
    public synchronized void addPrivateMessageNotification(String chatId, String displayName, int unreadCount, String snippet) {
        if (displayName == null) {
            this.setLine(chatId, this.format(R.string.mindlink_v175_unreadPrivateMessageCountUpdateNoInfo, unreadCount, this.plural(unreadCount)));
        } else if (isNullOrEmpty(snippet)) {
            this.setLine(chatId, this.format(R.string.mindlink_v175_unreadPrivateCountMessage, unreadCount, this.plural(unreadCount), displayName));
        } else {
            this.setLine(chatId, this.format(R.string.mindlink_v175_unreadPrivateCountMessageWithSnipper, displayName, unreadCount, snippet));
        }
    }

    public synchronized void addGroupMessageNotification(String chatId, String chatName, int unreadCount) {
        if (chatName == null) {
            this.setLine(chatId, this.format(R.string.mindlink_v175_unreadGroupUpdateMessageNoInfo, unreadCount, this.plural(unreadCount)));
        } else {
            this.setLine(chatId, this.format(R.string.mindlink_v175_unreadGroupCountMessage, unreadCount, this.plural(unreadCount), chatName));
        }
    }

    public synchronized void addMultipartyMessageNotification(String chatId, String chatName, String senderName, String snippet, int unreadCount) {
        // The sender-and-snippet text is used only when both are present; a null sender or an
        // empty snippet falls back to the unread-count text, and a null chat name selects the
        // default-chat-name resources in either case.
        final boolean hasMessage = senderName != null && !isNullOrEmpty(snippet);

        if (chatName == null) {
            this.setLine(chatId, hasMessage
                    ? this.format(R.string.mindlink_v182_unreadMultipartyMessageDefaultChatNameWithSnippetAndSender, senderName, snippet)
                    : this.format(R.string.mindlink_v182_unreadMultipartyMessageDefaultChatNameUnreadCount, unreadCount, this.plural(unreadCount)));
        } else {
            this.setLine(chatId, hasMessage
                    ? this.format(R.string.mindlink_v179_unreadMultipartyMessageWithSnippetAndSender, senderName, chatName, snippet)
                    : this.format(R.string.mindlink_v179_unreadMultipartyMessageUnreadCount, unreadCount, this.plural(unreadCount), chatName));
        }
    }

    public synchronized void setGlobalUnreadCount(int globalUnreadCount) {
        // Replaces any title left by the incoming-conversation setters; whichever title setter ran
        // last wins.
        this.title = this.format(R.string.mindlink_v175_globalUnreadCount, globalUnreadCount, this.plural(globalUnreadCount));
    }

    public synchronized void setIncomingPrivateConversationTitle() {
        this.title = this.strings.getString(R.string.mindlink_v175_conversationUpdateMessageNoInfo);
    }

    public synchronized void setIncomingMultipartyConversationTitle() {
        this.title = this.strings.getString(R.string.mindlink_v179_multipartyConversationUpdateNoInfo);
    }

    /**
     * @return A copy of the lines, newest first.
     */
    public synchronized List<ChatNotificationLine> getLines() {
        // Copying under the lock keeps a caller's iteration apart from later add or reset calls on
        // other threads.
        return new ArrayList<>(this.lines);
    }

    public synchronized String getTitle() {
        return this.title;
    }

    /**
     * @return The newest line's text, or null when there are no lines.
     */
    public synchronized String getContextText() {
        return this.lines.isEmpty() ? null : this.lines.get(0).getText();
    }

    /**
     * Clears the lines and the title.
     */
    public synchronized void reset() {
        this.lines.clear();
        this.title = null;
    }

    /**
     * Puts the chat's line first, replacing the line it had.
     */
    private void setLine(String chatId, String text) {
        // Objects.equals lets a null chat ID match an earlier null one; the loop stops at the
        // first match because this method never leaves two lines for one chat.
        for (int i = 0; i < this.lines.size(); i++) {
            if (Objects.equals(this.lines.get(i).getChatId(), chatId)) {
                this.lines.remove(i);
                break;
            }
        }

        // Removing before inserting means updating a chat that is already listed never pushes
        // another chat out of a full list; only a new chat added to five lines drops the last one.
        this.lines.add(0, new ChatNotificationLine(chatId, text));
    }

    private String format(int id, Object... arguments) {
        // The resource text is the format pattern; String.format throws an IllegalFormatException
        // when the resource's placeholders do not fit the arguments given.
        return String.format(this.strings.getString(id), arguments);
    }

    private String plural(int count) {
        // Count 1 gives an empty suffix; every other count, including 0 and negatives, gets the
        // plural resource.
        return count == 1 ? "" : this.strings.getString(R.string.mindlink_v175_plural);
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
