/*
 * Unchecked exception with no fields beyond a fixed serialVersionUID, so callers need not declare
 * it.
 */
package dev.caldevik.shadow.websocket.exceptions;

public class WebsocketNotConnectedException extends RuntimeException{

	private static final long serialVersionUID = -785314021592982715L;

}
