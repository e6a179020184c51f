/*
 * Mutable server handshake that adds setters for the status code and status message.
 */
package dev.caldevik.shadow.websocket.handshake;

public interface ServerHandshakeBuilder extends HandshakeBuilder, ServerHandshake {

	void setHttpStatus( short status );

	void setHttpStatusMessage( String message );

}
