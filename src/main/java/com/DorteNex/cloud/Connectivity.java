package com.DorteNex.cloud;

/**
 * Network state as last reported by the connectivity broadcast that Application's receiver gets.
 */
final class Connectivity {
	static volatile boolean online = false;
}
