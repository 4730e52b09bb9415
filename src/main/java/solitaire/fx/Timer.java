package solitaire.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;

import solitaire.util.Util;

/**
 * A timer which processes delayed tasks and Entries.<br>
 * <p>
 * A Timer's lifecycle is<br>
 * <li>{@link #handle} - on JavaFX pulse event
 * <li>{@link #stop()} - from handle or cancel.
 */
final class Timer extends AnimationTimer {

	/**
	 * A discrete timer task that is processed until finished or cancelled.<br>
	 */
	static interface Entry {
		/** Returns false while running.<br> */
		boolean process(final double interval);
		/** Called when the timer is cancelled; default empty. */
		default void cancel() {}
	}

	private static class Waiting {

		/** nanoTime */
		final long ignition;
		final Runnable task;

		Waiting(long ignition, Runnable task) {
			this.ignition = ignition;
			this.task = task;
		}

	}

	private static int counter=0;
	private int timerId=counter++;

	private final List<Waiting> waitings = new ArrayList<>();
	/** Entries receive the elapsed milliseconds since the previous frame */
	private final List<Entry> entries = new ArrayList<>();
	private final Runnable onException;

	/** nanoseconds */ private volatile long prevTime;
	private volatile boolean cancel;

	Timer(Runnable onException) {
		this.onException = onException;
	}

	/** Adds a task to launch after waiting {@code milliseconds} */
	void add(long milliseconds, Runnable task) {
		final long ignition = milliseconds * 1_000_000L;
		final long now = System.nanoTime();
		waitings.add(new Waiting(now + ignition, task));
		// The timer starts on demand when work is added.
		if (!isRunning()) startImpl(now);
	}

	/** Adds the given Entry unless it has already been added.<br> */
	void add(Entry entry) {
		if (!entries.contains(entry)) {
			entries.add(entry);
			if (!isRunning()) startImpl(System.nanoTime());
		}
	}

	/** Adds the given Entries unless it has already been added.<br> */
	void addAll(Entry...addeds) {
		for (final Entry entry : addeds) {
			if (!entries.contains(entry)) {
				entries.add(entry);
			}
		}
		if (!isRunning() && !entries.isEmpty()) startImpl(System.nanoTime());
	}

	private boolean isRunning() {
		// prevTime 0 means stopped; stop resets it.
		return prevTime > 0;
	}

	/** @return whether a cancel is pending for the next frame */
	boolean cancel() {
		// While running, cancel is deferred to the next frame, which runs all waiting tasks and
		// cancels entries. Otherwise stop clears everything at once and false is returned.
		if (isRunning()) cancel = true;
		else stop();
		return cancel;
	}

	/** 実行は{@link #startImpl(long)} */
	@Override
	public void start() {
		// Starting only through startImpl guarantees prevTime is set before the first frame.
		throw new UnsupportedOperationException();
	}

	private void startImpl(long now) {
		prevTime = now;
		super.start();
	}

	/**
	 * On JavaFX pulse event;
	 * First, runs the delayed tasks whose time has come; second, processes entries.<br>
	 * When cancelled, runs all waiting tasks, cancels entries and stops.
	 * On exception, stops and runs {@link #onException}.
	 */
	@Override
	public synchronized void handle(long now) {
		try {
			if (!cancel) {
				// Long division gives whole milliseconds with the fraction dropped, e.g.
				// 16,700,000 ns → 16.0.
				final double interval = (now - prevTime) / 1_000_000L;
				prevTime = now;
				//process waiting tasks; each is checked, as a later one may be due first
				for (int i=0, n=waitings.size(); i<n; ++i) { Waiting waiting = waitings.get(i);
					if (now >= waiting.ignition) {
						waiting.task.run();
						// Stepping i and n back keeps the loop on the element that slid into this
						// slot.
						waitings.remove(i--); --n;
					}
				}
				//process Entry
				for (int i=0, n=entries.size(); i<n; ++i) {
					Entry entry = entries.get(i);
					boolean entryComplete = entry.process(interval);
					if (entryComplete) {
						entries.remove(i--); --n;
					}
				}
				if (waitings.isEmpty() && entries.isEmpty()) stop();
			} else {
				for (var it:waitings) it.task.run();
				for (var it:entries ) it.cancel();
				stop();
			}
		} catch (Exception exception) {
			// Any exception clears all tasks and entries before onException runs.
			Util.ln(exception.toString(), toString());
			stop();
			onException.run();
		}
	}

	/** Clears this timer's state and stops the AnimationTimer. */
	@Override
	public void stop() {
		prevTime = 0;
		cancel = false;
		waitings.clear();
		entries.clear();
		super.stop();
	}

	@Override
	public String toString() {
		return String.format("Timer %d: waitings: %d, entries: %d",
				timerId, waitings.size(), entries.size());
	}
}
