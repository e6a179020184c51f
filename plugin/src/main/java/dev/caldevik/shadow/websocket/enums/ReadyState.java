/*
 * Connection lifecycle states, from not yet connected through open and closing to closed.
 */
package dev.caldevik.shadow.websocket.enums;

public enum ReadyState {
	// Being in this state is also referred to as "the CONNECTING state"
	NOT_YET_CONNECTED,
	OPEN,
	// Being in this state is also referred to as "the CLOSING state"
	CLOSING,
	// Connection couldn't be established or has been closed.
	CLOSED
}
