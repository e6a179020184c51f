package dev.caldevik.shadow.websocket.handshake;

import java.util.Iterator;

/**
 * Handshake information: http fields and body content
 */
public interface Handshakedata {

	/**
	 * Getter for an iteration of the http fields inside the handshake.
	 */
	Iterator<String> iterateHttpFields();

	/**
	 * Getter to return a certain key's value
	 *
	 * @param name the required field name
	 * @return the value of the given field name
	 */
	String getFieldValue( String name );

	/**
	 * Test for a certain field being part of the handshake data
	 *
	 * @param name the required field name
	 * @return if the field details exists
	 */
	boolean hasFieldValue( String name );

	/**
	 * Getter for the bodies content
	 *
	 * @return the content as byte array
	 */
	byte[] getContent();

}
