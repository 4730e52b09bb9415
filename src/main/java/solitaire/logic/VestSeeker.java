/*
 * Chooses the next move for a card game by searching moves a fixed number of plies deep
 * (`game.seekDepth`) and keeping the line of play with the highest accumulated score. `run` either
 * picks the single best-scored move at depth 1 or hands each first move to its own worker thread.
 * Each worker takes a private copy of the tablet and recursively applies moves, scores them and
 * restores the board from per-level snapshot stacks. Whole lines of play are then ranked by summed
 * score, with ties broken by the scores of the individual moves, level by level.
 */
package solitaire.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.DoubleConsumer;

import solitaire.util.Util;

final class VestSeeker {
	/**
	 * Returned when no move scores above zero.
	 */
	private static final int[] INVALID_PLAYABLE = { -1, -1, -1, 0, -1, -1, 0, 0, 0 };
	private static final boolean DEBUG = false;

	private final Game game;
	private final Tablet tablet;
	private final DoubleConsumer observer;
	private final Picker picker;
	private final Putter putter;
	// 状態スタック
	private final int[][][] state;
	private final int[][] heads;
	private final int[][] tails;
	/**
	 * Worker thread count; a negative value passed in means one thread per available processor.
	 */
	private final int core;

	VestSeeker(final Game game, final Tablet tablet, final DoubleConsumer observer) {
		this(game, tablet, observer, -1);
	}

	/**
	 * Gives each worker its own tablet copy and its own snapshot stacks, so parallel searches
	 * never touch the same board.
	 */
	private VestSeeker(final VestSeeker seeker) {
		this(seeker.game, seeker.tablet.copyTablet(), seeker.observer, seeker.core);
	}

	private VestSeeker(Game game, Tablet tablet, DoubleConsumer observer, int core) {
		this.game = game;
		this.tablet = tablet;
		this.observer = observer;
		this.picker = game.pickerV();
		this.putter = game.putterV();

		state = new int[game.seekDepth][tablet.deckLength()][Tablet.STATE_LENGTH];
		heads = new int[game.seekDepth][tablet.allPlacesLength()];
		tails = new int[game.seekDepth][tablet.allPlacesLength()];
		this.core = (core < 0) ? Runtime.getRuntime().availableProcessors() : core;
	}

	private static List<Integer> times = new ArrayList<>();
	private volatile double numOfSons;
	private volatile double counter;

	/**
	 * Any exception, including interruption of the workers, is printed and turned into a null
	 * result.
	 */
	public int[] run() {
		try {
			return (game.seekDepth == 1) ? runShallow() : runDeep();
		} catch (Exception e) {
			Util.displn(e.toString());
			return null;
		}
	}

	/**
	 * With depth 1 there is nothing to look ahead at, so the move with the highest immediate score
	 * wins and no table score is added.
	 */
	private int[] runShallow() {
		final List<int[]> PLAYABLES = playables(0);
		return PLAYABLES.isEmpty() ? INVALID_PLAYABLE : vest(PLAYABLES);
	}

	/**
	 * A single candidate is returned without searching, since the ranking could not change it.
	 */
	private int[] runDeep() throws InterruptedException, ExecutionException {
		final List<int[]> PLAYABLES = playables(0);
		final int PLAYABLES_LEN = PLAYABLES.size();
		if (PLAYABLES_LEN == 0) {
			return INVALID_PLAYABLE;
		} else if (PLAYABLES_LEN == 1) {
			return PLAYABLES.get(0);
		}
		final int[][][] PLAYABLES_LINEAGES = new int[PLAYABLES_LEN][][];

		ExecutorService es = null;
		try {
			// Progress is counter/numOfSons, seeded at one extra step. For 3 moves it reports 0.25
			// now, then 0.5, 0.75 and 1.0 as each worker ends.
			numOfSons = PLAYABLES_LEN + 1.0;
			counter = 1.0;
			observer.accept(counter / numOfSons);
			final List<Callable<int[][]>> tasks = new ArrayList<>(PLAYABLES_LEN);
			for (int[] PLAYABLE : PLAYABLES) {
				tasks.add(new LineageOfSon(PLAYABLE));
			}
			es = Executors.newFixedThreadPool(core);
			final List<Future<int[][]>> futures = es.invokeAll(tasks);
			final int size = futures.size();
			for (int i = 0; i < size; i++) {
				// `invokeAll` returns futures in task order, so slot i holds the line of play that
				// begins with move i.
				PLAYABLES_LINEAGES[i] = futures.get(i).get();
			}
		} finally {
			es.shutdownNow();
		}
		Arrays.sort(PLAYABLES_LINEAGES, (lineage1, lineage2) -> compareLineages(lineage1, lineage2, 0));
		if (DEBUG) {
			dispLineages(tablet, PLAYABLES_LINEAGES);
		}
		// After the descending sort, element 0 is the best line of play, and its element 0 is the
		// first move to make.
		return PLAYABLES_LINEAGES[0][0];
	}

	private class LineageOfSon implements Callable<int[][]> {
		private final int[] playable;

		LineageOfSon(int[] playable) {
			this.playable = playable;
		}

		@Override
		public int[][] call() throws InterruptedException {
			final int[][] ret = new VestSeeker(VestSeeker.this).moveAndDigLineage(playable, 0);
			// Workers finish at the same time, so the count is stepped under a lock.
			synchronized (VestSeeker.this) {
				observer.accept((++counter) / numOfSons);
			}
			return ret;
		}
	}

	/**
	 * Scores every legal move at LEVEL. Moves scoring zero or less are dropped, and each kept
	 * move's SUM is reset to its own score before any deeper score is added.
	 */
	private List<int[]> playables(final int LEVEL) {
		final List<int[]> playables = new ArrayList<>();
		game.findPlayables(tablet, picker, putter, playables);
		final Object PRE = game.preScore(tablet, LEVEL);
		final List<int[]> playablesCore = new ArrayList<>();
		for (final int[] playable : playables) {
			playable[Game.SC] = game.score(tablet, playable[Game.CX], playable[Game.SL], playable[Game.SD], playable[Game.LN], playable[Game.DL], playable[Game.DD], PRE, LEVEL);
			if (playable[Game.SC] <= 0) {
				continue;
			}
			playable[Game.SUM] = playable[Game.SC];
			if (playable[Game.SC] >= game.limitScore) {
				// スコア条件を満たす場合は明らかに最善のため、それ以外は全て捨てる。
				playablesCore.clear();
				playablesCore.add(playable);
				break;
			}
			playablesCore.add(playable);
		}
		game.cutOff(tablet, playablesCore, LEVEL);
		return playablesCore;
	}

	private int[][] lineage(final int LEVEL) throws InterruptedException {
		// `interrupted()` also clears the flag; throwing here lets `shutdownNow` stop workers
		// between plies.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		final List<int[]> PLAYABLES = playables(LEVEL);
		if (PLAYABLES.isEmpty()) {
			// A null result tells the caller that the position has no further moves, so the line
			// ends at the caller's move.
			return null;
		} else if (LEVEL == game.seekDepth - 1) {
			// 最深部では掘り下げずに最善手で打ち切る。
			return terminateLineage(vest(PLAYABLES), LEVEL);
		} else {
			return digLineages(PLAYABLES, LEVEL);
		}
	}

	/**
	 * Every candidate is played on the same tablet, so the saved kernel must be restored after
	 * each one before the next is tried.
	 */
	private int[][] digLineages(final List<int[]> PLAYABLES, final int LEVEL) throws InterruptedException {
		final List<int[][]> lineages = new ArrayList<>(PLAYABLES.size());
		tablet.exportKernel(state[LEVEL], heads[LEVEL], tails[LEVEL]);
		for (int[] playable : PLAYABLES) {
			lineages.add(moveAndDigLineage(playable, LEVEL));
			tablet.importKernel(state[LEVEL], heads[LEVEL], tails[LEVEL]);
			game.postUnMove(tablet);
		}
		lineages.sort((lineage1, lineage2) -> compareLineages(lineage1, lineage2, LEVEL));
		return lineages.get(0);
	}

	/**
	 * Mutates the tablet and leaves it moved; the caller must restore it. A worker does not need
	 * to, because it owns a fresh copy.
	 */
	private int[][] moveAndDigLineage(int[] playable, final int LEVEL) throws InterruptedException {
		tablet.moveSimple(playable[Game.CX], playable[Game.SL], playable[Game.SD], playable[Game.LN], playable[Game.DL], playable[Game.DD], playable[Game.DR], true);
		game.postMove(tablet, playable);
		int[][] result = lineage(LEVEL + 1);
		if (result != null) {
			// The move's SUM becomes its own score plus the child's running total, e.g. SC 5 plus
			// child SUM 7 gives 12.
			playable[Game.SUM] += result[LEVEL + 1][Game.SUM];
			result[LEVEL] = playable;
		} else {
			result = terminateLineage(playable, LEVEL);
		}
		return result;
	}

	/**
	 * The array has length LEVEL+1 and only slot LEVEL is set; shallower slots are filled as the
	 * recursion unwinds through `moveAndDigLineage`.
	 */
	private int[][] terminateLineage(int[] playable, final int LEVEL) {
		playable[Game.SUM] += game.tableScore(tablet, LEVEL);
		final int[][] lineage = new int[LEVEL + 1][];
		lineage[LEVEL] = playable;
		return lineage;
	}

	/**
	 * Highest immediate score wins, and on a tie the earlier move is kept; an empty list gives
	 * null.
	 */
	private static int[] vest(List<int[]> playables) {
		int[] vest = null;
		for (int[] playable : playables) {
			if (vest == null || playable[Game.SC] > vest[Game.SC]) {
				vest = playable;
			}
		}
		return vest;
	}

	/**
	 * Orders lines of play best first. SUM totals 12 and 9 give 9-12=-3, so the line worth 12
	 * sorts first. When totals are equal, scores of single moves are compared from LEVEL down the
	 * shorter line, and the result is 0 if they all match.
	 */
	private static int compareLineages(int[][] lineage1, int[][] lineage2, final int LEVEL) {
		int result;
		final int SCORE1 = lineage1[LEVEL][Game.SUM];
		final int SCORE2 = lineage2[LEVEL][Game.SUM];
		if ((result = SCORE2 - SCORE1) != 0) {
			return result;
		}
		final int MIN = Math.min(lineage1.length, lineage2.length);
		for (int i = LEVEL; i < MIN; i++) {
			if ((result = lineage2[i][Game.SC] - lineage1[i][Game.SC]) != 0) {
				return result;
			}
		}
		return result;
	}

	private static void dispLineages(final Tablet tablet, final int[][][] LINEAGES) {
		for (final int[][] lineage : LINEAGES) {
			// Only called on lines of play that start at level 0, so slot 0 is always filled.
			Util.dispf("%03d: ", lineage[0][Game.SUM]);
			for (int[] playable : lineage) {
				Util.dispf("%s(%2d,%2d->%2d,%2d):%d ", tablet.suitRank(playable[Game.CX]), playable[Game.SL], playable[Game.SD], playable[Game.DL], playable[Game.DD], playable[Game.SC]);
			}
			Util.displn();
		}
	}
}
