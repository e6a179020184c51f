package dev.caldevik.shadow.websocket.handshake;

/**
 * Used for just the client handshakes but, no server handshakes
 */
public interface ClientHandshake extends Handshakedata {

	/**
	 * Getter for the resource descriptor the client intends to connect to.
	 */
	String getResourceDescriptor();

}
