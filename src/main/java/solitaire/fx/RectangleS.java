/*
 * A rectangle sized to hold a row of cards plus insets on each side. Its corner plus the left and
 * top insets gives the origin that a Locater uses. setXY moves it, moves the optional place-id
 * label and notifies the single registered observer.
 */
package solitaire.fx;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.shape.Rectangle;

import solitaire.util.Util;

final class RectangleS extends Rectangle {

	/** 格納場所ID(カード置場ID) */
	final int placeId;
	/** areaの各辺に対する余白 */
	private Insets insets;
	private Consumer<RectangleS> xyObserver;
	private Label label;

	/**
	 * インスタンスを生成する。<br>
	 *
	 * @param placeId カード置場ID
	 * @param insets areaの各辺に対する余白
	 * @param cardArea カードが占める枚数分の間隔、正は横方向、負は縦方向
	 */
	RectangleS(int placeId, Insets insets, int cardArea) {
		// Zero is rejected because the sign of cardArea chooses the orientation.
		if (cardArea == 0) throw Util.iae(cardArea);
		this.placeId = placeId;
		this.insets = insets;

		final double wh = cardArea>0 ? CardNode.W : CardNode.H;
		// Each extra card adds twice the floored half card along the row, plus one whole card:
		// with a size of 71 and cardArea 3, this gives 35 * 2 * 2 + 71 = 211.
		final double cardAreaW = Math.floor(wh / 2) * 2 * (Math.abs(cardArea)-1) + wh;
		final double areaW = insets.getRight() + insets.getLeft();
		final double areaH = insets.getTop() + insets.getBottom();

		if (cardArea > 0) {
			setWidth(areaW + cardAreaW);
			setHeight(areaH + CardNode.H);
		} else {
			setWidth(areaW + CardNode.W);
			setHeight(areaH + cardAreaW);
		}
	}

	Insets getInsets() {
		return insets;
	}

	/** 座標を設定し、ラベル位置の更新とxyObserverによる設定連動を行う */
	void setXY(double x, double y) {
		// Only this method updates the label and notifies the observer; calling setX or setY
		// directly skips both.
		super.setX(x);
		super.setY(y);
		updateLabelPos();
		if (xyObserver != null) xyObserver.accept(this);
	}

	/** 整列基点のX座標 (Locaterと引き継ぎ) */
	double originX() {
		return getX() + insets.getLeft();
	}
	/** 整列基点のY座標 (Locaterと引き継ぎ) */
	double originY() {
		return getY() + insets.getTop();
	}
	/** リンクさせているLocaterの位置も連動させる場合に使用する */
	void setXyObserver(Consumer<RectangleS> xyObserver) {
		// There is a single observer, so a new one replaces the old, and it runs immediately with
		// the current position.
		this.xyObserver = xyObserver;
		xyObserver.accept(this);
	}

	/** ラベルノードを遅延初期化して返す */
	Label label() {
		if (label == null) {
			label = new Label(String.valueOf(placeId));
			label.getStyleClass().add("place-label");
			label.setPrefWidth(Math.floor(CardNode.W/3.0*2.0));
			label.setMouseTransparent(true);
			updateLabelPos();
		}
		return label;
	}

	/** (レイアウトの)X座標とY座標を更新する */
	private void updateLabelPos() {
		if (label == null) return;
		// The label sits at the top-right corner, with its right edge aligned to the rectangle's
		// right edge.
		label.setLayoutX(getX() + getWidth() - label.getPrefWidth());
		label.setLayoutY(getY());
	}

}
