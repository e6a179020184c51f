/*
 * Names the three close handshake kinds: none, one-way and two-way.
 */
package dev.caldevik.shadow.websocket.enums;

public enum CloseHandshakeType {
	NONE,
	ONEWAY,
	TWOWAY
}
