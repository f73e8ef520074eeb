/*
 * Holds a process id and a private long ms field.
 */
package com.TorveZo.Inteks.org;

class ProcessInfo {
	int PID;
	private long ms;
}
