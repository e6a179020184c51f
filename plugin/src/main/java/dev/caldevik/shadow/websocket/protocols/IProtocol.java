/*
 * Contract for a subprotocol: accept an offered header value, advertise its own value, and copy
 * itself.
 */
package dev.caldevik.shadow.websocket.protocols;

public interface IProtocol {

	boolean acceptProvidedProtocol( String inputProtocolHeader );

	String getProvidedProtocol();

	IProtocol copyInstance();

	@Override
	String toString();

}
