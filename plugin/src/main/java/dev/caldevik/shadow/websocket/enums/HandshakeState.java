/*
 * Two-valued result telling whether a handshake matched or did not.
 */
package dev.caldevik.shadow.websocket.enums;

public enum HandshakeState{ MATCHED, NOT_MATCHED }
