package com.callatix.browsemydroid;

final class TimerTick implements Runnable {
	final TimerLoop task;

	TimerTick (final TimerLoop task) {
		this.task = task;
	}	//	constructor

	@Override
	public final void run() {
		if (Servis.timerSeconds!=-14) {
			Servis.timerSeconds--;
		}
	}	//	run() - counts the timer down by one second
}	//	subclass TimerTick
