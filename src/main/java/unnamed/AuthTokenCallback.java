/*
 * Returns the outcome of AuthProvider.requestAuthToken to the engine.
 */
package unnamed;

public interface AuthTokenCallback {
    /** A null token means none could be had. */
    void onAuthToken(AuthToken authToken);
}
