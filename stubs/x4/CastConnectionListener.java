// Stand-in for the Cast listener of Google Play services' Cast SDK: told when the connection is
// made or fails, is suspended or ends, with the status code.
package x4;

public interface CastConnectionListener {
    void onConnected();

    void onConnectionFailed(int statusCode);

    void onConnectionSuspended(int statusCode);

    void onDisconnected(int statusCode);
}
