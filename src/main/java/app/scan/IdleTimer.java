/*
 * Runs a callback once per schedule call after idleTimeoutMs with no activity. The check posted by
 * schedule posts itself again every 5 seconds until the timeout has passed.
 */
package app.scan;

import android.os.Handler;

public class IdleTimer {

	public Handler handler;
	public Runnable idleCheck = null;
	public Runnable onIdle = null;
	public long lastActivityTime = 0;
	public long idleTimeoutMs = 30 * 1000;	// 30s by default

	public IdleTimer() {
		handler = new Handler();
	}

	public void schedule(Runnable runIdle) {
		if (idleCheck != null) {
			handler.removeCallbacks(idleCheck);
		}
		onIdle = runIdle;
		lastActivityTime = System.currentTimeMillis();
		idleCheck = new Runnable() {
			@Override
			public void run() {
				final long now = System.currentTimeMillis();
				// With the 30 s default and lastActivityTime unchanged, the checks from 0 to 30 s
				// repost themselves, and the check at 35 s posts onIdle.
				if (now - lastActivityTime > idleTimeoutMs) {
					if (onIdle != null && handler != null) {
						handler.post(onIdle);
					}
				} else {
					handler.postDelayed(this, 5000);	// check every 5 sec
				}
			}
		};
		handler.post(idleCheck);
	}

	public void cancel() {
		handler.removeCallbacks(idleCheck);
		idleCheck = null;
		onIdle = null;
		lastActivityTime = 0;
	}
}
