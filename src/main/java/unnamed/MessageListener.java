/*
 * Reports the outcome of one message operation, giving the message with either result.
 */
package unnamed;

public interface MessageListener {
    void onSuccess(ChatMessage message);

    void onError(ChatMessage message, ChatError error);
}
