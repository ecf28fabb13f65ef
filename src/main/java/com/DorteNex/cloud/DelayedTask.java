/*
 * Dialog callback that keeps a session and a frame; choosing the alternate action posts a
 * DelayedRunnable to the session connection's handler with a delay of 100, so the upload of that
 * frame runs later on that handler rather than inside the callback.
 */
package com.DorteNex.cloud;

import com.DorteNex.cloud.DeviceConnection.Session;
import com.DorteNex.cloud.MessageDialog.DialogCallback;

class DelayedTask extends DialogCallback {
	final Session session;
	final byte[] frame;
	DelayedTask(Session session, byte[] frame) {
		this.session = session;
		this.frame = frame;
	}
	@Override
	void onAlternate() {
		session.connection.handler.postDelayed(
				new DelayedRunnable(this),
				100
				);
	}
}
