/*
 * Data frame whose only addition is fixing the BINARY opcode.
 */
package dev.caldevik.shadow.websocket.framing;

import dev.caldevik.shadow.websocket.enums.Opcode;

public class BinaryFrame extends DataFrame {

	public BinaryFrame() {
		super( Opcode.BINARY );
	}
}
