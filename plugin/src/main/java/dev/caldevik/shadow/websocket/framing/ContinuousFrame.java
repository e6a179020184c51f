/*
 * Data frame whose constructor only fixes the CONTINUOUS opcode.
 */
package dev.caldevik.shadow.websocket.framing;

import dev.caldevik.shadow.websocket.enums.Opcode;

public class ContinuousFrame extends DataFrame{

	public ContinuousFrame() {
		super(Opcode.CONTINUOUS);
	}
}
