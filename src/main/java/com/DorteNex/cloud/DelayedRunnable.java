/*
 * Runs a firmware upload for the session and frame stored in its task.
 */
package com.DorteNex.cloud;

class DelayedRunnable implements Runnable {
	final DelayedTask task;
	DelayedRunnable(DelayedTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		task.session.uploadFirmware(task.frame);
	}
}
