/*
 * Mutable client handshake that adds a resource descriptor setter to the shared field and content
 * setters.
 */
package dev.caldevik.shadow.websocket.handshake;

public interface ClientHandshakeBuilder extends HandshakeBuilder, ClientHandshake {

	/**
	 * Setter for the resource descriptor this Handshake is about.
	 *
	 * @param resourceDescriptor the resource decriptor to be set
	 */
	void setResourceDescriptor( String resourceDescriptor );

}
