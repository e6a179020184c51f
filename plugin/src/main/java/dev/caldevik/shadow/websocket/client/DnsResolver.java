/*
 * Pluggable hook that maps a connection URI to the address to connect to, failing with
 * UnknownHostException.
 */
package dev.caldevik.shadow.websocket.client;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * If automatic dns is not enough, an implementation can be considered to resolve the ip
 */
public interface DnsResolver {

	InetAddress resolve( URI uri ) throws UnknownHostException;

}
