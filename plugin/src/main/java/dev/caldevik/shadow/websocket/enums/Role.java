/*
 * Tells whether this endpoint acts as the client or the server side.
 */
package dev.caldevik.shadow.websocket.enums;

public enum Role {
	CLIENT, SERVER
}
