/*
 * Returns one page of history messages, or the error that stopped the query.
 */
package unnamed;

import java.util.List;

public interface QueryCallback {
    void onSuccess(List<ChatMessage> messages);

    void onError(ChatError error);
}
