/*
 * Contract for a frame extension. Negotiation checks a peer's offered header string through the
 * accept methods and advertises this extension's own string through the getProvided methods. Every
 * frame passes through decodeFrame, encodeFrame and isFrameValid. copyInstance and reset let a
 * configured instance be duplicated or returned to its starting state.
 */
package dev.caldevik.shadow.websocket.extensions;

import dev.caldevik.shadow.websocket.exceptions.InvalidDataException;
import dev.caldevik.shadow.websocket.framing.Framedata;

public interface IExtension {

	/**
	 * @param inputFrame contains the incoming websocket frame
	 * @throws InvalidDataException describes the reason why the frame is corrupted
	 */
	void decodeFrame( Framedata inputFrame ) throws InvalidDataException;

	/**
	 * This method encodes a transmitting frame
	 *
	 * @param inputFrame Frame that will be send
	 */
	void encodeFrame( Framedata inputFrame );

	/**
	 * This method is used to negotiate the extensions.
	 *
	 * @param inputExtension the extension that has been send by the client
	 * @return true if this extension can be "agreed upon"
	 */
	boolean acceptProvidedExtensionAsServer( String inputExtension );

	/**
	 * This method is used to negotiate the extensions.
	 *
	 * @param inputExtension the extension that has been send by the server
	 * @return true if this extension can be "agreed upon"
	 */
	boolean acceptProvidedExtensionAsClient( String inputExtension );

	/**
	 * Checks if the frame is valid.
	 * @param inputFrame a frame which encoded value gets checked for validation
	 * @throws InvalidDataException Occurs a parsed value is not valid
	 */
	void isFrameValid( Framedata inputFrame ) throws InvalidDataException;

	/**
	 * @return the extension's name as client
	 */
	String getProvidedExtensionAsClient();

	/**
	 * @return the extension's name as server
	 */
	String getProvidedExtensionAsServer();

	/**
	 * A copy of this instance will be returned
	 */
	IExtension copyInstance();

	/**
	 * Returns the extension to its starting state; each implementation decides what that state
	 * holds.
	 */
	void reset();

	/**
	 * Object already supplies toString, so redeclaring it here does not force implementing classes
	 * to override it.
	 */
	@Override
	String toString();


}
