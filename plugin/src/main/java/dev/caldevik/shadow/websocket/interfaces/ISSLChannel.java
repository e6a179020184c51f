/*
 * Exposes the SSLEngine behind a channel so callers can reach its TLS state.
 */
package dev.caldevik.shadow.websocket.interfaces;

import javax.net.ssl.SSLEngine;

public interface ISSLChannel {

	SSLEngine getSSLEngine();

}
