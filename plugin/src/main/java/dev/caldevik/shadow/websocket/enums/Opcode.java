/*
 * Frame opcodes as enum values: CONTINUOUS, text, binary, ping, pong and closing.
 */
package dev.caldevik.shadow.websocket.enums;

public enum Opcode {
	CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
}
