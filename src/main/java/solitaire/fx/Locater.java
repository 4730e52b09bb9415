/*
 * Lays out CardNodes in one row inside a RectangleS. Every card shares the area's origin and gets
 * an offset along the longer free axis. The constructor picks the spacing from cardArea: a fixed
 * step over cardArea slots when it is above 1, a step that shrinks with the card count when it is
 * 0, and zero offsets otherwise. Adding a card first detaches it from its previous Locater. The
 * Simply variants use setOrigin and setOffset, while add uses updateOrigin and setOffsetDst.
 */
package solitaire.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;

import solitaire.util.Util;

/**
 * CardNodeを整列させる。<br>
 * <p>基点座標は変更時に引き継がれ、オフセット座標は変更時に再計算される流れ。</p>
 */
final class Locater {

	@FunctionalInterface
	private static interface DoubleFunctionI { double run(int index); }

	/** カード置場ID */
	final int id;
	private final List<CardNode> cards = new ArrayList<>();
	private final Runnable intervaler;
	private final DoubleFunctionI offseterX;
	private final DoubleFunctionI offseterY;
	/** カードが配置されるエリアの原点座標(左上) */
	private double originX, originY;
	private double interval;

	/**
	 * カードの整列を実行するLocaterを生成する。<br>
	 * <p>カードの列が指定エリアより大きい場合は、カード間隔が密になる方向に圧縮する。</p>
	 *
	 * @param id カード置場ID
	 * @param area カードを配置するエリア
	 * @param cardArea 配置されたカードが何枚分の間隔を占めるか、
	 *  0はカード枚数に応じて間隔を変えるモード
	 * @param observe areaとの連動設定
	 */
	Locater(int id, RectangleS area, int cardArea, boolean observe) {
		this.id = id;
		Insets insets = area.getInsets();
		// This is the free span left once one card is placed, running from the first card's corner
		// to the last card's corner.
		final double w = area.getWidth()-(insets.getLeft() + insets.getRight()) - CardNode.W;
		final double h = area.getHeight()-(insets.getTop() + insets.getBottom()) - CardNode.H;
		assert w >= 0 && h >= 0;
		// The row runs along the longer free dimension, and a tie makes it vertical.
		final boolean isX = w > h;
		final double wh = Math.max(w, h);

		Runnable onInterval = Locater::doNothing;
		DoubleFunctionI onOffset = Locater::zero;

		if (cardArea > 1) {
			// With a span of 300 and cardArea 4, the step is 100 and the slots fall at 0, 100, 200
			// and 300.
			interval = Math.floor(wh / (cardArea-1));

			onOffset = i -> {
				int cardSize = cards.size();
				// When there are more cards than slots, the last cardArea cards fill the slots and
				// the earlier ones stack at 0: with 6 cards and cardArea 4, indices 0 to 5 map to
				// slots 0, 0, 0, 1, 2, 3.
				int index = cardSize <= cardArea ? i : Math.max(i+cardArea-cardSize, 0);
				return interval*index;
			};

		} else if (cardArea == 0) {

			//枚数がエリアに収まらない場合は間隔を詰める
			final double base = Math.floor((isX ? CardNode.W : CardNode.H) / 2.0);

			onInterval = () -> {
				int n = cards.size()-1;
				// The step is half a card unless that overruns the span: with a span of 300 and a
				// base of 50, 5 cards keep 50, but 9 cards (n = 8) get 300 / 8 = 37.5. One card or
				// none keeps the base, so no division by zero happens.
				interval = (base*n <= wh) ? base : wh/n;
			};

			onOffset = i -> interval*i;
		}

		intervaler = onInterval;
		offseterX = isX ? onOffset : Locater::zero;
		offseterY = isX ? Locater::zero : onOffset;

		//基点座標をエリアから引き継ぐ
		originX = area.originX();
		originY = area.originY();
		//areaとの連動設定
		if (observe) {
			// setXyObserver calls the observer at once, so later moves of the area re-origin every
			// card held here.
			area.setXyObserver(ra -> {
				originX = ra.originX();
				originY = ra.originY();
				for (CardNode card : cards) card.setOrigin(originX, originY);
			});
		}
	}
	/** 常に0を返すオフセット関数 */
	private static double zero(int index) { return 0; }

	private static void doNothing() {}

	// ## modify <synchronized> ##

	/** 【侍従】すべてのカードノードを取り外す */
	synchronized void clear() {
		cards.clear();
	}

	/** 【侍従】座標のみ変更してカードを末尾に追加する */
	synchronized void addSimply(CardNode card) {
		addSimply(cards.size(), card);
	}
	/** 【侍従】座標のみ変更してカードを追加する */
	synchronized void addSimply(int index, CardNode card) {
		checkAdd(index, card);
		// The card leaves its old Locater through the Simply path so that Locater renumbers and
		// respaces its remaining cards.
		if (card.getLocater() != null) card.getLocater().removeSimply(card);

		cards.add(index, card);
		card.setLocater(this);

		card.setOrigin(originX, originY);
		updateOffsetsSimply();
	}
	/** 自Locaterから1枚だけ取り除く */
	private void removeSimply(CardNode card) {
		if (!cards.remove(card)) throw Util.ise(card);
		updateOffsetsSimply();
	}
	/**
	 * オフセット座標の更新をする。<br>
	 * indexの再設定、間隔調節、座標の再計算を行う。
	 */
	private void updateOffsetsSimply() {
		int n = cards.size();
		for (int i=0; i<n; ++i) cards.get(i).setIndex(i);
		intervaler.run();
		n = cards.size();
		for (int i=0; i<n; ++i) {
			CardNode card = cards.get(i);
			card.updateChildren();
			card.setOffset(offseterX.run(i), offseterY.run(i));
		}
	}

	private void checkAdd(int index, CardNode added) {
		// A card already held here is rejected, so it cannot be reinserted or reordered through
		// add.
		if (index > cards.size() || cards.contains(added) || added.getLocater()==this) {
			throw Util.ise(id, index, added);
		}
	}

	/** 指定されたインデックス位置にカードを入れる */
	synchronized void add(int index, CardNode card) {
		checkAdd(index, card);
		// The non-Simply remove is used here so the old Locater updates its cards the same way
		// this add does.
		if (card.getLocater() != null) card.getLocater().remove(card);

		cards.add(index, card);
		card.setLocater(this);

		card.updateOrigin(originX, originY);
		updateOffsets();
	}
	/** 自Locaterから1枚だけ取り除く */
	private void remove(CardNode card) {
		if (!cards.remove(card)) throw Util.ise(card);
		updateOffsets();
	}

	private void updateOffsets() {
		int n = cards.size();
		for (int i=0; i<n; ++i) cards.get(i).setIndex(i);
		intervaler.run();
		n = cards.size();
		for (int i=0; i<n; ++i) {
			CardNode card = cards.get(i);
			card.updateChildren();
			card.setOffsetDst(offseterX.run(i), offseterY.run(i));
		}
	}

	@Override
	public String toString() {
		return String.format("%02d: %s", id, cards.toString());
	}
}
