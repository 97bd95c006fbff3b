/*
 * Returns an agent and a token from generateShareChat, or an error.
 */
package unnamed;

public interface ShareCallback {
    void onSuccess(AgentInfo agentInfo, AuthToken authToken);

    void onError(ChatError error);
}
