/*
 * Declares what a chat engine offers to a screen, along with the enums for engine, agent, message
 * and playback states and for error codes. The example uses it in this order: setAuthProvider,
 * startChat, waiting for Connected, sendMessage and queryMessageList, then disconnect. Messages,
 * voice playback, attachments, templates and sharing all work through the AuthProvider and the
 * listener types declared beside it.
 */
package unnamed;

import java.util.List;

/// The chat engine's surface as the chat screen uses it, with the states and codes it reports
public abstract class AgentChatBase {
    public enum EngineState { Init, Connecting, Connected, ConnectFailed, Disconnected }

    public enum AgentState { Listening, Thinking, Replaying }

    public enum MessageState { Init, Transfering, Printing, Finished, Failed, Interrupted }

    public enum MessageType { Text, Voice }

    public enum PlaybackState { Init, Playing, Stopped, Failed }

    /** The ordinal of each constant is the error code reported to the caller. */
    public enum ErrorCode {
        /**
         * Ordinals run from 0 here to 17 for KickedByUserReplace, so InvalidAuthInfo reports 4 and
         * AgentNotFound reports 8; inserting or reordering constants changes every later code that
         * callers see.
         */
        UnknownError,
        InvalidParam,
        InvalidEngineState,
        InvalidUserInfo,
        InvalidAuthInfo,
        SendMessageFailed,
        ChatInternalError,
        AgentError,
        AgentNotFound,
        DeleteMessageFailed,
        InterruptAgentFailed,
        StartPlayMessageFailed,
        StopPlayMessageFailed,
        VoiceMessageRecordFailed,
        VoiceMessageSendFailed,
        AttachmentNotAllUploadSuccess,
        KickedOutBySystem,
        KickedByUserReplace
    }

    public abstract void setAuthProvider(AuthProvider listener);

    public abstract void startChat(UserInfo userInfo, AgentInfo agentInfo, String sessionId);

    public abstract void disconnect(boolean logout);

    public abstract void unInitSdk();

    /**
     * The example polls this after startChat, waiting for Connected, and after disconnect, waiting
     * for Init, instead of assuming either state when the call returns.
     */
    public abstract EngineState currentEngineState();

    public abstract AgentState getAgentState();

    public abstract AgentInfo getCurrentAgentInfo();

    public abstract String getRoundType();

    public abstract void sendMessage(SendRequest request, MessageListener messageListener);

    public abstract void interruptResponse();

    public abstract void queryMessageList(QueryParams params, QueryCallback messageListener);

    public abstract void deleteMessage(ChatMessage message, MessageListener messageListener);

    public abstract AttachmentUploader createAttachmentUploader();

    public abstract boolean startPushVoice(SendRequest request);

    public abstract void finishPushVoice(MessageListener messageListener);

    public abstract void cancelPushVoiceMessage();

    public abstract void startPlayMessage(ChatMessage messageChat, String voiceId, MessageListener messageListener);

    public abstract void stopPlayMessage();

    public abstract boolean isPlaying(String messageId);

    public abstract String getVoiceId();

    public abstract List<String> getVoiceIds();

    public abstract void setUserData(String userData);

    public abstract void setTemplateConfig(TemplateConfig config);

    public abstract ShareConfig parseShareConfig(String uri);

    public abstract void generateShareChat(ShareConfig config, String userId, ShareCallback listener);
}
