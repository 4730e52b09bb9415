/*
 * A pulse timer that runs its task once, after a delay measured from the first pulse, and then
 * stops itself.
 */
package solitaire.fx;

import javafx.animation.AnimationTimer;

/**
 * 指定時間経過後にタスクを1回実行して停止するタイマー。<br>
 */
final class TimerEasy extends AnimationTimer {

	private static long STD_IGNITION = 100_000_000L;

	private final long ignition;
	private final Runnable task;
	private long startTime;

	/**
	 * インスタンスを生成する。<br>
	 * 待ち時間は{@link #STD_IGNITION} = 100,000,000ns(= 100ms)。
	 */
	TimerEasy(Runnable task) {
		this.ignition = STD_IGNITION;
		this.task = task;
	}

	TimerEasy(long milliseconds, Runnable task) {
		// Milliseconds are converted to nanoseconds, so 250 becomes 250,000,000.
		ignition = milliseconds * 1000000;
		this.task = task;
	}

	@Override
	public void handle(long now) {
		// The first pulse only records its time and never runs the task.
		if (startTime == 0) startTime = now;
		else if (now - startTime >= ignition) {
			task.run(); stop();
		}
	}

}
