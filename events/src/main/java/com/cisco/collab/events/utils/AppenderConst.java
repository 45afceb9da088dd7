/*
 * Shared millisecond timeouts and a buffer size for the event appenders.
 */
package com.cisco.collab.events.utils;

public class AppenderConst {

	public static final int ASYNC_RING_BUFFER_SIZE = 512;
	public static final int CONNECT_TIMEOUT_MS = 1000;
	public static final int RECONNECTION_DELAY_MS = 500;

}
