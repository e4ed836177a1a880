package com.daldara.interfaces;

/**
 * Receives the account server's reply body, or null when the request failed. It may be called
 * off the main thread.
 */
public interface DaldaRaWebResult {

	/**
	 * Always decode res as UTF-8, and check it for null before parsing.
	 */
	void result(String res);
}
