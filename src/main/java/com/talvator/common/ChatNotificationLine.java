package com.talvator.common;

/**
 * One chat's line in the inbox notification.
 */
public final class ChatNotificationLine {

    private final String chatId;

    private final String text;

    /**
     * Initializes a new instance of the {@link ChatNotificationLine} class.
     *
     * @param chatId The ID of the chat the line belongs to.
     * @param text The text of the line.
     */
    public ChatNotificationLine(String chatId, String text) {
        this.chatId = chatId;
        this.text = text;
    }

    public String getChatId() {
        return this.chatId;
    }

    public String getText() {
        return this.text;
    }
}
