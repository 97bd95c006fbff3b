/*
 * Combines token supply with every engine callback in one interface, so the chat screen implements
 * all of them. requestAuthToken answers through its callback, which may be called before the
 * method returns, as ChatExample does.
 */
package unnamed;

/// Implemented by the chat screen: hands out tokens and hears every event of the engine
public interface AuthProvider {
    void requestAuthToken(String userId, AuthTokenCallback callback);

    void onAgentStateChanged(AgentChatBase.AgentState state, String requestId);

    void onEngineStateChanged(AgentChatBase.EngineState oldState, AgentChatBase.EngineState newState);

    void onError(ChatError error, String requestId);

    void onPlaybackStateChanged(ChatMessage message, AgentChatBase.PlaybackState state);

    void onCustomMessage(String message);

    void onMessageUpdated(ChatMessage message);

    void onMessageAdded(ChatMessage message);
}
