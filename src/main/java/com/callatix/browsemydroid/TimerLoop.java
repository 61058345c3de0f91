/*
 * Drives the service's idle shutdown: every second it posts a status update and a one-step
 * decrement to the UI handler, and once the count leaves the running range it stops the server,
 * releases the wake lock and stops the service.
 */
package com.callatix.browsemydroid;

import android.os.Handler;

final class TimerLoop implements Runnable {
	 	final Servis service;
		private final Handler uiHandler;

		TimerLoop (final Servis service, final Handler uiHandler) {
			this.service = service;
			this.uiHandler = uiHandler;
		}
		
		@Override
		public final void run() {
					while(Servis.timerSeconds>0 || Servis.timerSeconds==-14) 
					{	//stops when timer reaches zero, -14 means no timer is set
						try
						{	Thread.sleep(1000);
							uiHandler.post(new TimerUpdate(this));
						} catch(InterruptedException e){}
						uiHandler.post(new TimerTick(this));					
					}
					// Each shutdown step runs even if the one before throws. For example, if
					// start2 failed, serverPort is still "" and parseInt in stopServer throws.
					try {
						service.server.stopServer();
					}catch (Exception e) {}
					try {
						service.wakeLock.release();
					}catch (Exception e) {}
					service.stopSelf();
		
		}
	}
