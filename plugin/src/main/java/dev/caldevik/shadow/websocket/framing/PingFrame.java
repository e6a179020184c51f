/*
 * Control frame whose constructor only fixes the PING opcode.
 */
package dev.caldevik.shadow.websocket.framing;

import dev.caldevik.shadow.websocket.enums.Opcode;

public class PingFrame extends ControlFrame{
	public PingFrame() {
		super(Opcode.PING);
	}
}
