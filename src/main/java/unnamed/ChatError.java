/*
 * Pairs a numeric error code with a readable message for every failure callback.
 */
package unnamed;

public class ChatError {
    public int code;
    public String message;

    public ChatError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
