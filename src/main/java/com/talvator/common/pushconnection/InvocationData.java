package com.talvator.common.pushconnection;

/**
 * The chat that a remote invocation opens.
 */
public final class InvocationData {

    private final String chatId;

    private final int chatType;

    /**
     * Initializes a new instance of the {@link InvocationData} class.
     *
     * @param chatId The chat ID.
     * @param chatType The chat type.
     */
    public InvocationData(String chatId, int chatType) {
        this.chatId = chatId;
        this.chatType = chatType;
    }

    public String getChatId() {
        return this.chatId;
    }

    public int getChatType() {
        return this.chatType;
    }
}
