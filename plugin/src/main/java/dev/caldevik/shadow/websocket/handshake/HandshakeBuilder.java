package dev.caldevik.shadow.websocket.handshake;

/**
 * Used for server and client handshakes
 */
public interface HandshakeBuilder extends Handshakedata {

	/**
	 * Setter for the http content inside of the handshake body
	 *
	 * @param content the content inside of the handshake's body
	 */
	void setContent( byte[] content );

	/**
	 * Setter for the http fields of the handshake
	 *
	 * @param name  the field name
	 * @param value the field value
	 */
	void put( String name, String value );

}
