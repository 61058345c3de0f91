package com.callatix.browsemydroid;

import android.os.Handler;

final class TimerLoop implements Runnable {
	 	final Servis service;
		private final Handler UITune;

		TimerLoop (final Servis service, final Handler UITune) {
			this.service = service;
			this.UITune = UITune;
		}
		
		@Override
		public final void run() {
					while(Servis.timerSeconds>0 || Servis.timerSeconds==-14) 
					{	//stops when timer reaches zero, -14 means no timer is set
						try
						{	Thread.sleep(1000);
							UITune.post(new TimerUpdate(this));
						} catch(InterruptedException e){}
						UITune.post(new TimerTick(this));					
					}
					try {
						service.server.stopServer();
					}catch (Exception e) {}
					try {
						service.wakeLock.release();
					}catch (Exception e) {}
					service.stopSelf();
		
		}
	}
