package dev.caldevik.shadow.websocket.handshake;

/**
 * Only used for just the server handshakes but, no client handshakes
 */
public interface ServerHandshake extends Handshakedata {

	/**
	 * Getter for the servers http status code which will come back to the client
	 * @return the servers http status code
	 */
	short getHttpStatus();

	/**
	 * Getter for the corresponding servers http status code
	 * @return the http status message
	 */
	String getHttpStatusMessage();

}
