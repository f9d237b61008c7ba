package com.talvator.common;

/**
 * The resources class.
 */
public final class R {

    public static final class string {

        public static final int mindlink_v175_conversationUpdateMessage = 2131296305;

        public static final int mindlink_v175_conversationUpdateMessageNoInfo = 2131296306;

        public static final int mindlink_v175_conversationUpdateMessageNoSnippetMetadata = 2131296307;

        public static final int mindlink_v175_globalUnreadCount = 2131296308;

        public static final int mindlink_v175_plural = 2131296309;

        public static final int mindlink_v175_unreadGroupCountMessage = 2131296310;

        public static final int mindlink_v175_unreadGroupUpdateMessageNoInfo = 2131296311;

        public static final int mindlink_v175_unreadPrivateCountMessage = 2131296312;

        public static final int mindlink_v175_unreadPrivateCountMessageWithSnipper = 2131296313;

        public static final int mindlink_v175_unreadPrivateMessageCountUpdateNoInfo = 2131296314;

        public static final int mindlink_v179_multipartyConversationUpdateNoInfo = 2131296315;

        public static final int mindlink_v179_multipartyConversationUpdateWithSender = 2131296316;

        public static final int mindlink_v179_unreadMultipartyMessageUnreadCount = 2131296317;

        public static final int mindlink_v179_unreadMultipartyMessageWithSnippetAndSender = 2131296318;

        public static final int mindlink_v182_unreadMultipartyMessageDefaultChatNameUnreadCount = 2131296319;

        public static final int mindlink_v182_unreadMultipartyMessageDefaultChatNameWithSnippetAndSender = 2131296320;

        public static final int app_name = 2131296256;
    }

    public static final class style {

        public static final int AppBaseTheme = 2131361792;

        public static final int AppTheme = 2131361793;
    }

    public static final class drawable {

        public static final int ic_launcher = 2131034136;
    }

    /**
     * Initializes a new instance of the {@link R} class.
     */
    public R() {
    }
}
