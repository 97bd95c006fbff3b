/*
 * Identifies the chatting user and their device for startChat.
 */
package unnamed;

public class UserInfo {
    public String userId;
    public String deviceId;

    public UserInfo(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
