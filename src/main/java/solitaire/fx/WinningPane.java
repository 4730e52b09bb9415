/*
 * Plays the end-of-game animation over the final card layout and stores its settings. The
 * constructor reads colors, two texts, their fonts, a text-choice mode and a hide flag from a
 * string map, and collect writes them back in the same form. init takes the card nodes from the
 * background, stacks the layers and installs mouse handlers; run must come next and schedules on
 * the timer a spiral of cards into the centre, a scatter of cards and stars under an expanding
 * circle, and the text reveal. Once the text is shown, pressing pulls everything toward the
 * pointer and releasing scatters it again.
 */
package solitaire.fx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.transform.Rotate;

import solitaire.util.Collectable;
import solitaire.util.Util;

final class WinningPane extends Pane implements Collectable {

	/**
	 * Half a card's size: the pivot for card rotation and the offset that makes a scatter or
	 * gather target land on the card's centre instead of its corner.
	 */
	private static final double OX	= CardNode.W / 2.0;
	private static final double OY	= CardNode.H / 2.0;

	private static final String KY_SATURATION	= "winsaturation";
	private static final String KY_BRIGHTNESS	= "winbrightness";
	private static final String KY_TEXT_0		= "wintext0";
	private static final String KY_TEXT_1		= "wintext1";
	private static final String KY_TEXT_SELECTION = "wintextSelection";
	private static final String KY_FONT_0		= "winfont0";
	private static final String KY_FONT_1		= "winfont1";
	private static final String KY_HIDETEXTPANE	= "winhidetextpane";

	private static final double SATURATION = 0.6;
	private static final double BRIGHTNESS = 1.0;

	/**
	 * The backslash-L pair is the part separator that chooseText splits on, so this default holds
	 * two alternative headlines.
	 */
	private static final String TEXT_0 = "Congrats!" + '\\' + 'L' + "You Win!";
	private static final String TEXT_1 = "Press the Enter key to start a new game.";

	/**
	 * Index 0 is the large headline and index 1 the smaller line below it; fonts uses the same
	 * indexes.
	 */
	private String[] texts = new String[] { TEXT_0, TEXT_1 };

	//See also the description of createTextPane
	private int textSelection;

	/**
	 * Defaults are used when the map gives no font, or one that setFont cannot parse.
	 */
	private Font[] fonts = new Font[] {
		new Font(80.0), new Font(18.0)
	};

	private double saturation, brightness;
	private boolean hideTextPane;

	/**
	 * Shared by every animation entry below; dispose cancels it.
	 */
	private final Timer timer = new Timer(this::dispose);
	private double gameWidth, gameHeight;
	/**
	 * cx, cy are the pane's centre; cxCn, cyCn are the layout position that puts a card's centre
	 * there, both floored to whole pixels.
	 */
	private double cx, cy, cxCn, cyCn;
	/**
	 * Child index of the last card, used to raise a spiralling card above the other cards while
	 * keeping it under the stars and the text pane.
	 */
	private int lastCardPos;
	private boolean textIsShown;

	private Canvas	canvas;
	private Circle	largeCircle;
	private Shape[]	stars;
	private CardNode[] cards;
	private Pane textPane;

	/**
	 * Built 50 ms after run starts and fired later, so the layout values they read are taken at
	 * build time.
	 */
	private Runnable[] spirals, scatters;
	private Runnable showText;
	private double dstX, dstY;
	/**
	 * Scatter entries keep moving only while this is true; gather clears it so they end at their
	 * next call.
	 */
	private boolean scattering;
	/**
	 * The circle currently growing, so a new ExpandCircle can cancel it.
	 */
	private ExpandCircle	expandCircle;
	private boolean gathering;

	/*************************************************************************
	 * Constructor.
	 ************************************************************************/
	WinningPane(Map<String, String> map)
	{
		// The map must not be null; the second argument of each parse call is the default.
		saturation	= Util.parseDouble(map.get(KY_SATURATION ), SATURATION);
		brightness	= Util.parseDouble(map.get(KY_BRIGHTNESS ), BRIGHTNESS);
		textSelection	= Util.parseInt(map.get(KY_TEXT_SELECTION), 0);
		// A missing key gives false, since Boolean.parseBoolean returns false for null.
		hideTextPane	= Boolean.parseBoolean(map.get(KY_HIDETEXTPANE));

		setText(0, map.get(KY_TEXT_0));
		setText(1, map.get(KY_TEXT_1));
		setFont(0, map.get(KY_FONT_0));
		setFont(1, map.get(KY_FONT_1));
	}

	/*************************************************************************
	 * Constructor (copy).
	 ************************************************************************/
	WinningPane(WinningPane pane)
		{ copy(pane); }

	/*************************************************************************
	 * Copies the properties of the specified pane into self.
	 ************************************************************************/
	void copy(WinningPane pane)
	{
		saturation	= pane.saturation;
		brightness	= pane.brightness;
		texts[0]	= pane.texts[0];
		texts[1]	= pane.texts[1];
		// Negative selections (first part or random) are copied; any in-order counter restarts at
		// 0 in the copy.
		textSelection	= pane.textSelection < 0 ? pane.textSelection : 0;
		fonts[0]	= pane.fonts[0];
		fonts[1]	= pane.fonts[1];
		hideTextPane	= pane.hideTextPane;
	}

	private void setText(int ii, String text)
	{
		if (Util.isEmpty(text))
			return;
		// Stored text marks line breaks as a literal backslash-n pair; they become real newlines
		// here and collect turns them back.
		texts[ii] = text.replaceAll("\\\\n", "\n");
	}

	private void setFont(int ii, String font)
	{
		try {
			// Expects "name, size", for example "Serif, 24" giving a 24-point Serif font; null, a
			// missing comma or a non-numeric size throws, and the current font stays.
			String[] vs = font.trim().split("\\s*,\\s*", 2);
			double size = Double.parseDouble(vs[1]);
			fonts[ii] = new Font(vs[0], size);
		} catch (Exception ex) {
			//Do Nothing.
		}
	}

	@Override
	public void collect(Collector collector)
	{
		collector.add(KY_SATURATION, String.format("%.2f", saturation));
		collector.add(KY_BRIGHTNESS, String.format("%.2f", brightness));
		collector.add(KY_TEXT_0, texts[0].replace("\n", "\\n"));
		collector.add(KY_TEXT_1, texts[1].replace("\n", "\\n"));
		// In-order progress is not saved: a non-negative counter is written as 0.
		collector.add(KY_TEXT_SELECTION, textSelection < 0 ? textSelection : 0);
		collector.add(KY_FONT_0, fontString(0));
		collector.add(KY_FONT_1, fontString(1));
		collector.add(KY_HIDETEXTPANE, String.valueOf(hideTextPane));
	}

	private String fontString(int ii)
	{
		// Writes the same "name,size" form that setFont reads, with the size rounded to a whole
		// number.
		return String.format("%s,%.0f", fonts[ii].getName(), fonts[ii].getSize());
	}

	void init(double gameWidth, double gameHeight,
		List<Node> backGround, String addendumText)
	{
		this.gameWidth	= gameWidth;
		setPrefWidth(gameWidth);
		this.gameHeight	= gameHeight;
		setPrefHeight(gameHeight);
		cx		= Math.floor(gameWidth  / 2.0);
		cy		= Math.floor(gameHeight / 2.0);
		// Floored so the spiral's end point is on a whole pixel; for example a 1000-wide pane and
		// a 100-wide card gives cxCn 450.
		cxCn		= Math.floor((gameWidth -CardNode.W)/2.0);
		cyCn		= Math.floor((gameHeight-CardNode.H)/2.0);

		canvas		= new Canvas(gameWidth, gameHeight);

		largeCircle	= new Circle();
		largeCircle.setVisible(false);

		stars	= new Shape[36];
		// Each star gets a random hue but the shared saturation and brightness and 0.8 opacity,
		// which ChangeColors later reads back from the first star.
		for (int ii = stars.length; ii --> 0; ) {
			stars[ii] = star();
			stars[ii].setFill(Color.hsb(
				Math.random() * 360.0, saturation, brightness, 0.8));
		}

		//Create a card array after getting the card positions from backGround.
		int numCard = 0;
		// Sized for the whole background list and trimmed below to the CardNode count, since the
		// list can hold other nodes; a null list gives no cards.
		CardNode[] clone = new CardNode[backGround != null ? backGround.size() : 0];
		for (Node nd : backGround != null ? backGround : Collections.<Node>emptyList()) {
			if (!(nd instanceof CardNode))
				continue;
			// Folds any translation into the layout position and clears it, because every
			// animation here moves nodes by layout alone.
			nd.setLayoutX(nd.getLayoutX() + nd.getTranslateX());
			nd.setLayoutY(nd.getLayoutY() + nd.getTranslateY());
			nd.setTranslateX(0.0);
			nd.setTranslateY(0.0);
			clone[numCard ++] = (CardNode)nd;
		}
		if (numCard < clone.length)
			clone = Arrays.copyOf(clone, numCard);
		cards = clone;

		textPane = createTextPane(addendumText, getPrefWidth());
		textPane.setVisible(false);
		ObservableList<Node> nodeList = getChildren();
		// Stacking order, bottom to top: canvas with painted circles, the growing circle, cards,
		// stars, text pane.
		nodeList.clear();
		nodeList.add(canvas);
		nodeList.add(largeCircle);
		nodeList.addAll(cards);
		this.lastCardPos = nodeList.size() - 1;
		nodeList.addAll(stars);
		nodeList.add(textPane);

		textIsShown = false;

		// These handlers only act once the text is fully shown; see mousePressed.
		setOnMousePressed(ev -> this.mousePressed(ev));
		setOnMouseDragged(ev -> this.mouseDragged(ev));
		setOnMouseReleased(ev -> this.mouseReleased(ev));
	}


	/*************************************************************************
	 * Releases all resources.
	 ************************************************************************/
	public void dispose()
	{
		timer.cancel();

		// Removing the children and clearing each card's transforms and paint leaves the card
		// nodes without the Spin rotations and colors added here.
		getChildren().clear();
		if (cards != null) {
			for (CardNode cn : cards) {
				cn.getTransforms().clear();
				cn.setPaint(null);
			}
		}
		canvas = null;
		largeCircle = null;
		stars = null;
		// A null cards array is what isRunning reports as stopped.
		cards = null;
		textPane = null;

		setOnMousePressed(null);
		setOnMouseDragged(null);
		setOnMouseReleased(null);
	}

	void run()
	{
		// Building the runnables after 50 ms lets showText read the text pane's laid-out height;
		// the spiral starts at 500 ms, after that build.
		timer.add(50L, () -> {
			spirals	= spirals();
			scatters= scatters();
			showText= showText();
		});
		timer.add(500L, () -> run(spirals));
	}

	private void run(Runnable[] methods)
	{
		for (Runnable method : methods)
			method.run();
	}

	boolean isRunning()
		{ return cards != null; }

	private Runnable[] spirals()
	{
		// Card i starts after 50 ms times (n minus i), so the last card starts first and card 0
		// last; card 0 alone carries lastMethod, which starts the scatter 1100 ms and the text
		// 1600 ms after it reaches the centre.
		Runnable[]	methods = new Runnable[cards.length];
		Runnable	lastMethod = () -> {
			timer.add(1100L, () -> this.run(scatters ));
			timer.add(1600L, showText);
		};

		int changeCount = 100;
		// Spread over 100 steps, cards reach half the configured saturation; with 0.6 each step
		// adds 0.003, ending at 0.3.
		double saturationRate = 0.5 * saturation / changeCount;

		for (int ix = cards.length, ms = 0; --ix >= 0; ) {
			final CardNode cn = cards[ix];
			long delay = ms += 50;	//Milli
			Spiral spiral = new Spiral(cn, (ix == 0 ? lastMethod : null));
			// Neighbouring cards spin in opposite directions.
			Spin spin = new Spin(cn, OX, OY, ((ix % 2 == 0) ? -0.1 : 0.1));
			ChangeCardNodeColor changeColor = new ChangeCardNodeColor(cn, saturationRate, changeCount);

			// Stored in reverse so methods[0] holds the card with the shortest delay; run starts
			// them all at once and the delays stagger them.
			methods[methods.length - ix - 1] = () -> timer.add(delay, () ->
				timer.addAll(spiral, spin, changeColor));
		}

		return methods;
	}

	private Runnable[] scatters()
	{
		// One slot each for the scattering flag, the circle, every card, every star, and the final
		// color cycle.
		Runnable[] methods = new Runnable[1 + 1 + cards.length + stars.length + 1];
		int ix = 0;

		methods[ix ++] = () -> scattering = true;//To avoid impacts of the mouse dragging in the spiraling stage
		// Centring the circle and stars happens now, when the runnables are built; the stars stay
		// hidden until their runnable runs.
		largeCircle.setCenterX(cx);
		largeCircle.setCenterY(cy);
		methods[ix ++] = () -> timer.add(new ExpandCircle(largeCircle, gameWidth));

		// Shuffled so the scatter cell a card gets, chosen by its list index, has no tie to its
		// place in the deck.
		List<Node> list = shuffledList(cards);
		for (int ix2 = list.size(); --ix2 >= 0; ) {
			Scatter scatter = new Scatter(list.get(ix2), 0.003, ix2, 7, OX, OY);
			methods[ix ++] = () -> timer.add(scatter);
		}

		// sign alternates so neighbouring stars spin in opposite directions at a random speed.
		for (int ix2 = 0, sign = 1; ix2 < stars.length; ix2 ++, sign *= -1) {
			final Shape star = stars[ix2];
			star.setLayoutX(cx);
			star.setLayoutY(cy);
			Scatter scatter = new Scatter(star, 0.006, ix2, 6, 0.0, 0.0);
			Spin spin = new Spin(star, 0.0, 0.0, sign * (0.05 + Math.random() * 0.1));
			methods[ix ++] = () -> {
				star.setVisible(true);
				timer.addAll(scatter, spin);
			};
		}

		methods[ix ++] = () -> timer.add(new ChangeColors(stars));

		return methods;
	}

	/*************************************************************************
	 * Makes the text pane appear.
	 ************************************************************************/
	private Runnable showText()
	{
		// Centres the pane vertically using the height it had when this method ran, 50 ms after
		// run.
		textPane.setLayoutY((getHeight() - textPane.getHeight()) / 2.0);
		ShowText showText = new ShowText();

		return () -> {
			textPane.setVisible(true);
			timer.add(showText);
		};
	}


	/*************************************************************************
	 * Mouse Event Handlers
	 ************************************************************************/
	private void mousePressed(MouseEvent ev)
	{
		// Presses are ignored until ShowText finishes and while a gather is already running.
		if (!textIsShown || gathering)
			return;

		mouseCommon(ev);
		gather();
	}

	private void mouseDragged(MouseEvent ev)
	{
		if (!gathering)
			return;
		mouseCommon(ev);
	}

	private void mouseReleased(MouseEvent ev)
	{
		if (!gathering)
			return;
		mouseCommon(ev);
		scatterAfterGathering();
	}

	private void mouseCommon(MouseEvent ev)
	{
		// Consumed so the press, drag or release does not also reach the game underneath.
		ev.consume();
		dstX = ev.getX();
		dstY = ev.getY();
	}


	/*************************************************************************
	 * Sub methods for the mouse event handlers.
	 ************************************************************************/
	private void gather()
	{
		gathering = true;
		scattering = false;
		// Both Gather entries read dstX and dstY on every call, so dragging moves their target
		// live; they end on release when gathering turns false.
		timer.add(new Gather(cards, OX, OY));
		timer.add(new Gather(stars, 0.0, 0.0));

		if (hideTextPane)
			timer.add(new HideText());
	}

	/*************************************************************************
	 * This is as similar as scatters(), but the canvas does not need to be cleared.
	 ************************************************************************/
	private void scatterAfterGathering()
	{
		gathering = false;
		scattering = true;

		List<Node> list;

		// Each scatter restarts from wherever gathering left the nodes, with fresh random cells.
		list = shuffledList(cards);
		for (int ix = list.size(); --ix >= 0; )
			timer.add(new Scatter(list.get(ix), 0.003, ix, 7, OX, OY));

		list = shuffledList(stars);
		for (int ix = list.size(); --ix >= 0; )
			timer.add(new Scatter(list.get(ix), 0.006, ix, 6, 0.0, 0.0));

		largeCircle.setCenterX(dstX);
		largeCircle.setCenterY(dstY);
		// Twice the width, centred on the release point, so the circle covers the pane from any
		// point before it is painted onto the canvas.
		timer.add(new ExpandCircle(largeCircle, gameWidth * 2.0));
	}


	/*************************************************************************
	 * Spiraling
	 ************************************************************************/
	private class Spiral implements Timer.Entry {

		private static final double INC_THETA =
			0.0040840704496667305;	//Rad
		private static final double INC_RATE =
			-0.0004;

		private final Node node;
		private final Runnable   onFinished;

		private final double radius;
		private double theta, radiusRate = 1.0;

		Spiral(Node node, Runnable onFinished)
		{
			this.node = node;
			this.onFinished = onFinished;

			// Turns the card's offset from the end point into polar form; for example an offset of
			// (-10, 0) gives radius 10 and theta PI after the correction below.
			double xx = node.getLayoutX() - cxCn;
			double yy = node.getLayoutY() - cyCn;
			// Avoids 0/0 in the atan call for a card already on the centre line.
			if (xx == 0.0)
				xx = 0.01;
			radius = Math.sqrt(xx * xx + yy * yy);
			theta = Math.atan(yy / xx) + (xx < 0 ? Math.PI : 0.0);
		}

		@Override
		public boolean process(double deltaMilli)
		{
			// radiusRate is still 1.0 only before the first step, so the card is moved in the
			// child list once, just above the other cards.
			if (radiusRate == 1.0) {
				//The first call
				List<Node> list = getChildren();
				list.remove(node);
				list.add(lastCardPos, node);
			}
			theta += INC_THETA * deltaMilli;
			// The radius shrinks by 0.0004 of its start value per millisecond, so every card takes
			// about 2500 ms to reach the centre whatever its distance.
			radiusRate += INC_RATE * deltaMilli;

			double rr = radius * radiusRate;
			// Snaps to the centre once under a pixel, which ends the spiral and fires onFinished.
			if (rr < 1.0)
				rr = 0.0;
			double xx = cxCn + rr * Math.cos(theta);
			double yy = cyCn + rr * Math.sin(theta);
			node.setLayoutX(xx);
			node.setLayoutY(yy);
			if (rr == 0.0 && onFinished != null)
					onFinished.run();
			return rr == 0.0;
		}
	}

	/*************************************************************************
	 * Spinning
	 ************************************************************************/
	private class Spin implements Timer.Entry {
		private final Rotate	rotate;
		private final double	speed;

		Spin(Node node, double ox, double oy, double speed)
		{
			// The pivot is given in the node's own coordinates: the card centre for cards, the
			// origin for stars drawn around it.
			rotate		= new Rotate(0.0, ox, oy);
			this.speed	= speed;
			node.getTransforms().add(rotate);
		}

		@Override
		public boolean process(double deltaMilli)
		{
			double angle = rotate.getAngle();
			angle = (angle + speed * deltaMilli) % 360.0;
			rotate.setAngle(angle);
			// Never ends by itself; it runs until the timer is cancelled.
			return false;
		}
	}

	/*************************************************************************
	 * Scattering
	 * @see	gameWidth, gameHeight
	 ************************************************************************/
	private class Scatter implements Timer.Entry {
		private final Node node;
		private final double speed;
		private double dstX, dstY;

		Scatter(Node node, double speed,
			int seq, int resolution, double ox, double oy)
		{
			this.node	= node;
			this.speed	= speed;

			// Splits the pane into a resolution by resolution grid and picks cell seq; sequences
			// past the last cell get a random cell. With resolution 7, seq 10 gives column 3, row
			// 1.
			final int resolution2 = resolution * resolution;
			if (seq >= resolution2)
				seq = (int)(Math.random() * resolution2);
			final int col = seq % resolution;
			final int row = seq % resolution2 / resolution;

			// A random spot in the cell, shifted by the node's origin offset so its centre lands
			// there.
			dstX = Math.floor((col + Math.random()) * (gameWidth / resolution) - ox);
			dstY = Math.floor((row + Math.random()) * (gameHeight / resolution) - oy);
		}

		@Override
		public boolean process(double deltaMilli)
		{
			// Moves a fixed fraction of the remaining distance each call, easing out: at 0.003 and
			// 16 ms a step covers 4.8 percent of it.
			double x1 = speed * deltaMilli;
			double xx = node.getLayoutX();
			double yy = node.getLayoutY();
			xx += x1 * (dstX - xx);
			yy += x1 * (dstY - yy);
			if (Math.abs(xx - dstX) < 1.0)
				xx = dstX;
			if (Math.abs(yy - dstY) < 1.0)
				yy = dstY;

			node.setLayoutX(xx);
			node.setLayoutY(yy);
			// Ends when the node reaches its target, or early when a gather has cleared
			// scattering.
			return !scattering || xx == dstX && yy == dstY;
		}
	}

	/*************************************************************************
	 * Color Change, Sub of spirals()
	 ************************************************************************/
	private class ChangeCardNodeColor implements Timer.Entry {
		private final CardNode cardNode;
		private double hue = 0.0, saturation = 0.0;
		private double step;
		private int counter;

		ChangeCardNodeColor(CardNode cardNode, double saturationRate, int changeCount)
		{
			this.cardNode = cardNode;
			step = saturationRate;
			counter = changeCount;
			cardNode.setPaint(Color.hsb(hue, saturation, 1.0));
		}

		@Override
		public boolean process(double deltaMilli)
		{
			// Saturation rises only for the first changeCount calls, counted in calls rather than
			// time; hue keeps turning at 0.1 degree per millisecond.
			if (counter -- > 0)
				saturation = Math.min(1.0, saturation + step);
			hue = (hue + 0.1 * deltaMilli) % 360.0;
			cardNode.setPaint(Color.hsb(hue, saturation, 1.0));
			return false;
		}
	}

	/*************************************************************************
	 * Color Change, Sub of scatters()
	 ************************************************************************/
	private class ChangeColors implements Timer.Entry {

		private final Shape[]	shape;
		private final double	saturation, opacity;

		/**
		 * Brightness swings between 0.8 and 1.0 around base.
		 */
		private final double range = 0.1;
		private final double base  = 1.0 - range;
		private final double speed = 0.00942477796076938;//Rad/Milli
		private final double[]	offset;

		private double tx;

		ChangeColors(Shape[] shape)
		{
			this.shape = shape;
			// Saturation and opacity come from the first star; all stars were created with the
			// same values, and the array must not be empty.
			Color c = (Color)shape[0].getFill();
			this.saturation	= c.getSaturation();
			this.opacity	= c.getOpacity();

			offset = new double[shape.length];
			for (int ix = 0; ix < shape.length; ix ++)
				offset[ix] = Math.random() * Math.PI * 2.0;
		}

		@Override
		public boolean process(double deltaMilli)
		{
			// One shared phase, with a random offset per star so they do not pulse together.
			tx = (tx + speed * deltaMilli) % (Math.PI * 2.0);
			for (int ix = 0; ix < shape.length; ix ++) {
				final Shape sp = shape[ix];

				Color c = (Color)sp.getFill();

				final double hue = (c.getHue() + 0.02 * deltaMilli) % 360.0;
				final double brightness = base + range * Math.sin(tx + offset[ix]);
				sp.setFill(Color.hsb(hue, saturation, brightness, opacity));
			}
			return false;
		}
	}

	/*************************************************************************
	 * Expanding Circle
	 ************************************************************************/
	private class ExpandCircle implements Timer.Entry {
		private static final double INC_RATE = 0.003;
		private final Circle	circle;
		private final double	dstRadius;
		private double	rate;
		private boolean	cancel;

		ExpandCircle(Circle circle, double dstRadius)
		{
			// Only the newest circle grows; the previous one ends at its next call without being
			// painted.
			if (expandCircle != null)
				expandCircle.cancel = true;
			this.circle		= circle;
			this.dstRadius	= dstRadius;
			circle.setFill(new RadialGradient(
				0.0, 0.0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
					FxUtil.randSawStops(4 + (int)(Math.random() * 5.0),
					saturation, brightness, 0.4, 0.8)) );
			expandCircle	= this;
		}

		@Override
		public boolean process(double deltaMilli)
		{
			if (cancel)
				return true;

			if (rate == 0.0)
				circle.setVisible(true);
			// Reaches full size in about 333 ms.
			rate += INC_RATE * deltaMilli;
			if (rate > 1.0)
				rate = 1.0;
			circle.setRadius(dstRadius * rate);

			// At full size the circle is painted onto the canvas and the node hidden, so each
			// circle stays as a layer under the next one.
			if (rate == 1.0) {
				GraphicsContext gc = canvas.getGraphicsContext2D();
				gc.setFill(circle.getFill());
				double radius = circle.getRadius();
				double dia = radius * 2.0;
				gc.fillOval(
					circle.getCenterX() - radius,
					circle.getCenterY() - radius, dia, dia);
				circle.setVisible(false);
			}
			return rate == 1.0;
		}
	}


	/*************************************************************************
	 * Text Pane
	 * Each text is separated by "\L" (a backslash followed by an "L"),
	 * and one of the parts is chosen according to textSelection.
	 *
	 * 1. textSelection is less than 0.
	 *    -1 (random): An index is determined randomly.
	 *    -2 or less: The first one is chosen.
	 * 2. textSelection is greater than or equal to 0.
	 *    The index falls in the range 0 -- count-1 cyclically,
	 *    and textSelection is incremented on each call.
	 *
	 * @return	the text pane
	 ************************************************************************/
	Pane createTextPane(String addendum, double prefWidth)
	{
		// A non-empty addendum goes on its own line above the second text.
		if (addendum == null)
			addendum = "";
		else if (!addendum.isEmpty())
			addendum = addendum.concat("\n");

		String text0 = chooseText(texts[0], textSelection);
		String text1 = addendum.concat(chooseText(texts[1], textSelection));
		// The in-order counter advances once per pane; masking with Integer.MAX_VALUE keeps it
		// non-negative after overflow. With three parts, counter 2 picks part 2 and the next pane
		// picks part 0.
		if (textSelection >= 0)
			textSelection = (textSelection + 1) & Integer.MAX_VALUE;

		VBox	pane = new VBox(textLabel(0, text0), textLabel(1, text1));
		pane.getStyleClass().add("win-pane");
		pane.setPrefWidth(prefWidth);
		pane.setMinWidth (prefWidth);
		return pane;
	}

	private Label textLabel(int ii, String text)
	{
		Label label = new Label(text);
		label.setWrapText(true);
		label.setFont(fonts[ii]);
		label.getStyleClass().add(ii == 0 ? "win-label-prm" : "win-label-sub");
		return label;
	}

	private static String chooseText(String texts, int selector)
	{
		if (Util.isEmpty(texts))
			return "";
		// Splits on a backslash-L pair not preceded by another backslash, so a doubled backslash
		// keeps the pair as literal text.
		String[]	mes = texts.split("(?<!\\\\)\\\\L");	//A backslash before \L escapes it => not split.
		String		retVal;
		if (selector >= 0)
			retVal = mes[selector % mes.length];
		else
		if (selector == -1)
			retVal = mes[(int)(Math.random() * mes.length)];
		else
			retVal = mes[0];
		return retVal.replaceAll("\\\\\\\\L", "\\\\L");			//Unescapes the escaped \L; see the above split.
	}

	/*************************************************************************
	 * Makes the text pane transparent or not.
	 ************************************************************************/
	void eraseTextPane(boolean erase)
	{
		if (textPane != null)
			textPane.setOpacity(erase ? 0.0 : 1.0);
	}

	String[] getTextPaneText(int ii)
		{ return texts[ii].split("\\\\L"); }

	void setTextPaneText(int ii, String[] text)
	{
		// Empty entries are dropped; if all are empty the text becomes an empty string.
		String val = "";
		// Parts are joined with the backslash-L separator that chooseText splits on.
		for (String ele : text) {
			if (!Util.isEmpty(ele))
				val = val.isEmpty() ? ele : val.concat("\\L").concat(ele);
		}
		texts[ii] = val;
	}

	static String[] getTextSelectionOptions()
		{ return new String[] { "First One", "At Random", "In Order" }; }

	int getTextSelection()
		{ return textSelection < 0 ? textSelection + 2 : 2; }

	void setTextSelection(int selection)
		{ textSelection = selection - 2; }

	Font getTextPaneFont(int ii)
		{ return fonts[ii]; }

	void setTextPaneFont(int ii, Font font)
		{ fonts[ii] = font; }

	/*************************************************************************
	 * Show Text
	 ************************************************************************/
	private class ShowText implements Timer.Entry {
		private       double py;
		private final double speed = 0.005;

		ShowText()
			{ textPane.setScaleY(0.0); }

		@Override
		public boolean process(double deltaMilli)
		{
			// Grows over 200 ms; squaring the scale makes the reveal start slowly and speed up.
			if ((py += speed * deltaMilli) > 1.0)
				py = 1.0;
			textPane.setScaleY(py * py);
			// Setting textIsShown on completion is what lets mouse presses start a gather.
			return py == 1.0 ? (textIsShown = true) : false;
		}
	}

	boolean textIsShown()
		{ return textIsShown; }


	/*************************************************************************
	 * Hide Text
	 ************************************************************************/
	private class HideText implements Timer.Entry {

		private       double op;
		private final double speed = 0.003;

		/**
		 * Fades from the current opacity, so a pane already erased stays at 0; from 1 it takes
		 * about 333 ms.
		 */
		HideText()
			{ op = textPane.getOpacity(); }

		@Override
		public boolean process(double deltaMilli)
		{
			if ((op -= speed * deltaMilli) < 0.0)
				op = 0.0;
			textPane.setOpacity(op);
			return op == 0.0;
		}
	}

	/*************************************************************************
	 * Gathering
	 * @see	dstX, dstY
	 ************************************************************************/
	private class Gather implements Timer.Entry {
		private static final double SPEED = 0.003;
		private final Node[]		nodes;
		private final double		ox, oy;

		Gather(Node[] nodes, double ox, double oy)
		{
			this.nodes	= nodes;
			this.ox		= ox;
			this.oy		= oy;
		}

		@Override
		public boolean process(double deltaMilli)
		{
			double x1 = SPEED * deltaMilli;
			for (Node node : nodes) {
				double xx = node.getLayoutX();
				double yy = node.getLayoutY();
				// Each call covers a fraction of the remaining distance to the pointer, offset so
				// node centres meet there; nodes never snap and keep closing in until release.
				xx += x1 * (dstX-ox - xx);
				yy += x1 * (dstY-oy - yy);

				node.setLayoutX(xx);
				node.setLayoutY(yy);
			}
			return !gathering;
		}
	}


	/*************************************************************************
	 * Star
	 ************************************************************************/
	private static Polygon star()
	{
		// Points are built around the origin, first at 12 o'clock, which is why stars use a zero
		// pivot and offset.
		int numVertex = 3 + (int)(Math.random() * 5.0);		// 3 - 7
		int numPt = Math.random() < 0.5 ? numVertex << 1 : numVertex;	// 50% no concave
		double r1 = 20.0 + Math.floor(Math.random() * 20.0);	// 20 - 39
		// When the point count is doubled, even points use the outer radius and odd points half of
		// it, giving a star; otherwise all points share one radius, giving a regular polygon. For
		// example 5 vertices doubled gives 10 points 36 degrees apart.
		double r2 = numPt != numVertex ? r1 / 2.0 : r1;

		Double[] point = new Double[numPt << 1];
		double   zenith = -Math.PI / 2.0;				// 12 o'clock
		double   incrAngle = Math.PI * 2.0 / numPt;
		double   angle = zenith;
		for (int ix = 0; ix < numPt; ix ++) {
			double rr = ((ix & 1) == 0) ? r1 : r2;
			point[ix << 1]     = rr * Math.cos(angle);
			point[ix << 1 | 1] = rr * Math.sin(angle);
			angle += incrAngle;
		}
		Polygon star = new Polygon();
		star.getPoints().addAll(point);
		star.setVisible(false);
		return star;
	}

	private static List<Node> shuffledList(Node[] array)
	{
		// Shuffles a copy, so the caller's array keeps its order.
		List<Node> list = new ArrayList<>(Arrays.asList(array));
		Collections.shuffle(list);
		return list;
	}

}
