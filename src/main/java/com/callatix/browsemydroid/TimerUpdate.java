package com.callatix.browsemydroid;

final class TimerUpdate implements Runnable {
	final TimerLoop task;

		TimerUpdate (final TimerLoop task) {
			this.task = task;
		}	//	constructor
		
		@Override		
		public final void run() {
			Integer iii = Servis.timerSeconds;
			Servis.broadcastStatus(task.service,"tajmer",iii.toString());
		}	//	run() - runnable to update the UI	
	}	//	class TimerUpdate
