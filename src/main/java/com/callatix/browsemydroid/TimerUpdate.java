package com.callatix.browsemydroid;

final class TimerUpdate implements Runnable {
	final TimerLoop task;

		TimerUpdate (final TimerLoop task) {
			this.task = task;
		}	//	constructor
		
		@Override		
		public final void run() {
			Servis.broadcastStatus(task.service,"tajmer",Integer.toString(Servis.timerSeconds));
		}	//	run() - runnable to update the UI	
	}	//	class TimerUpdate
