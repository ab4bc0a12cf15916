// Stand-in for the autobahn WebSocket client (de.tavendo.autobahn), which is not served in the form this app calls: thrown by connect() for a URI it cannot use.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
