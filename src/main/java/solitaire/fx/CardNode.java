package solitaire.fx;

import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import solitaire.logic.Game;

/**
 * Card node represents a playing card.
 */
public final class CardNode extends Canvas {

    /**
     * The sheet is a grid of 13 columns by 5 rows; row 4 holds the back and the paper template.
     */
    private static final Image CARDS = new Image(CardNode.class.getResourceAsStream("cards"));

    public static final double W = CARDS.getWidth() / 13.0;
    public static final double H = CARDS.getHeight() / 5.0;

    private static final double BX = 1 * W;
    private static final double BY = 4 * H;

    /**
     * The index into this array is a mark value, so marks used for drawing must be 0 to 5; index 0
     * is plain white.
     */
    private static Image[] BGS = new Image[] {
        paintedPaper(Color.hsb(0, 0.0, 1.0)),
        paintedPaper(Color.hsb(50, 0.3, 1.0)),
        paintedPaper(Color.hsb(120, 0.3, 1.0)),
        paintedPaper(Color.hsb(180, 0.3, 1.0)),
        paintedPaper(Color.hsb(300, 0.3, 1.0)),
        paintedPaper(Color.hsb(240, 0.3, 1.0))
    };

    private static Image paintedPaper(Color color) {
        int w = (int) W;
        int h = (int) H;
        // Each paper is a copy of the cell at column 2, row 4, recoloured.
        WritableImage image = new WritableImage(CARDS.getPixelReader(), w * 2, h * 4, w, h);
        PixelReader reader = image.getPixelReader();
        PixelWriter writer = image.getPixelWriter();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Paint every pixel that is not fully transparent.
                int alpha = reader.getArgb(x, y) & 0xff000000;
                if (alpha != 0) {
                    writer.setColor(x, y, color);
                }
            }
        }
        return image;
    }

    /**
     * Children are sorted by layer first, so moving cards (MIDDLE) are drawn above resting ones
     * (BOTTOM).
     */
    private static final int BOTTOM = 0;
    private static final int MIDDLE = 1;
    private static final int TOP = 2;

    /** Card layer to which this card node belongs. */
    private final CardLayer cardLayer;

    /** X-location of the card in the image. */
    private final double imageX;
    /** Y-location of the card in the image. */
    private final double imageY;

    /** Set true when this card is face up. */
    private boolean face;
    /** Denotes the mark type of this card. */
    private int mark;

    /** Grid where this card exists. */
    private Locater locater;
    /** Index of this card in the grid. */
    private int index;

    /** Layer to which this card belongs. */
    private int layer = BOTTOM;
    /** Card index of this card. */
    final int cIdx;
    /** Flag indicating that children array of CardLayer should be updated. */
    private boolean invalidChildren;

    /**
     * Creates a new card node.
     *
     * @param cardLayer card layer where this card node exists
     * @param cIdx card index
     * @param suit suit of the card
     * @param rank rank of the card
     */
    CardNode(CardLayer cardLayer, int cIdx, int suit, int rank) {
        super(W, H);
        this.cardLayer = cardLayer;
        // Suit 4 always uses X 1.0. Other suits use column rank-1, e.g. rank 13 gives 12 * W.
        imageX = (suit == Game.JOKER) ? 1.0 : (rank - 1) * W;
        imageY = suit * H;
        this.cIdx = cIdx;
    }

    /**
     * Sets up card node as a face or back.
     *
     * @param face true if card is face up
     * @param mark mark
     */
    void setUp(boolean face, int mark) {
        this.face = face;
        this.mark = mark;
        draw();
    }

    /**
     * Returns the grid where this card node exists.
     *
     * @return grid
     */
    Locater getLocater() {
        return locater;
    }

    /**
     * Sets partial where this card node belongs and set flag to re-sort the children.
     *
     * @param locater locater where this card node belongs
     */
    void setLocater(Locater locater) {
        // The re-sort flag is set only on a real change, so updateChildren stays cheap otherwise.
        if (this.locater != locater) {
            this.locater = locater;
            invalidChildren = true;
        }
    }

    /**
     * Sets index of this card within its partial.
     *
     * @param index index of this card
     */
    void setIndex(int index) {
        if (this.index != index) {
            this.index = index;
            invalidChildren = true;
        }
    }

    /**
     * Sets the layer number to which this card node belongs.
     *
     * @param layer layer value
     */
    private void setLayer(int layer) {
        if (this.layer != layer) {
            this.layer = layer;
            invalidChildren = true;
        }
    }

    /**
     * Updates position of this card in the children list of card layer if needed.
     */
    void updateChildren() {
        if (invalidChildren) {
            cardLayer.updateChildren(this);
            invalidChildren = false;
        }
    }

    /**
     * Comparator for sorting CardNode in children.
     * Cards are ordered by layer, then by locater id, then by index.
     *
     * @param node0 left-side CardNode
     * @param node1 right-side CardNode
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     */
    static int compareCards(Node node0, Node node1) {
        // Both nodes must be CardNodes with a non-null locater, or the cast or the id lookup
        // fails.
        CardNode cardNode0 = (CardNode) node0;
        CardNode cardNode1 = (CardNode) node1;
        int dif0;
        if ((dif0 = cardNode0.layer - cardNode1.layer) != 0) {
            return dif0;
        }
        int dif1;
        if ((dif1 = cardNode0.locater.id - cardNode1.locater.id) != 0) {
            return dif1;
        }
        return cardNode0.index - cardNode1.index;
    }

    /**
     * Returns X-location of this card, which includes current translation.
     *
     * @return X-location of this card
     */
    double getX() {
        return getLayoutX() + getTranslateX();
    }

    /**
     * Returns Y-location of this card, which includes current translation.
     *
     * @return Y-location of this card
     */
    double getY() {
        return getLayoutY() + getTranslateY();
    }

    /**
     * Sets layout position of this card node.
     *
     * @param x X-location
     * @param y Y-location
     */
    void setOrigin(double x, double y) {
        setLayoutX(x);
        setLayoutY(y);
    }

    /**
     * Moves card node graphically without updating grid.
     *
     * @param x X-location
     * @param y Y-location
     */
    void setOffset(double x, double y) {
        setTranslateX(x);
        setTranslateY(y);
    }

    /**
     * Schedules moving this card to the given locater and index after an offset time.
     *
     * @param locater locater where this card will be after move
     * @param index index of this card in the new grid
     * @param offset offset time
     */
    void setMove(Locater locater, int index, long offset) {
        // The card joins its new locater only when the timer fires, and sits in MIDDLE while it
        // travels.
        cardLayer.gamePane.timer.add(offset, () -> {
            setLayer(MIDDLE);
            locater.add(index, this);
        });
    }

    /**
     * Updates locate of this card node and make offset for animation play keep
     * same location on screen.
     *
     * @param x destination layout X-location
     * @param y destination layout Y-location
     */
    void updateOrigin(double x, double y) {
        // The screen position is kept: e.g. at layout 100 with translate 0, a move to layout 300
        // sets translate to -200, and the animation then runs translate to its destination.
        setTranslateX(getX() - x);
        setTranslateY(getY() - y);
        setLayoutX(x);
        setLayoutY(y);
    }

    /**
     * Sets destination of this CardNode as translation from layout position
     * and starts the move.
     *
     * @param x X-offset coordinate
     * @param y Y-offset coordinate
     */
    void setOffsetDst(double x, double y) {
        dstX = x;
        dstY = y;
        double dx = dstX - getTranslateX();
        double dy = dstY - getTranslateY();
        // A card that will not animate is re-sorted right away only if it is above BOTTOM; an
        // animating card is re-sorted when its move ends.
        boolean resortNow = (layer != BOTTOM);
        if (dx != 0.0 || dy != 0.0) {
            double stdTime = cardLayer.gamePane.stdAnimTime;
            if (stdTime > 0.0) {
                // Rate = distance / stdAnimTime, with a floor of 0.01 per unit of elapsed time,
                // e.g. 0.5 / 100 = 0.005 becomes 0.01.
                rteX = checkRate(dx / stdTime, 0.01);
                rteY = checkRate(dy / stdTime, 0.01);
                cardLayer.gamePane.timer.add(entryMove);
                resortNow = false;
            } else {
                // A stdAnimTime of 0 or less turns animation off, and the card jumps to its
                // destination.
                setOffset(dstX, dstY);
            }
        }
        if (resortNow) {
            setLayer(BOTTOM);
            updateChildren();
        }
    }

    /** Destination X-coordinate for this offset. */
    private double dstX;
    /** Destination Y-coordinate for this offset. */
    private double dstY;
    /** Rate of X-translation change. */
    private double rteX;
    /** Rate of Y-translation change. */
    private double rteY;

    /**
     * Entry to move card node to a partial.
     */
    private Timer.Entry entryMove = new Timer.Entry() {
        @Override
        public boolean process(double elapsed) {
            double tx = getTranslateX();
            double ty = getTranslateY();
            if (tx != dstX) {
                setTranslateX(computeOffset(tx, rteX, elapsed, dstX));
            }
            if (ty != dstY) {
                setTranslateY(computeOffset(ty, rteY, elapsed, dstY));
            }
            // Exact equality is reliable because computeOffset returns dst itself once it reaches
            // or passes it.
            if (getTranslateX() == dstX && getTranslateY() == dstY) {
                setLayer(BOTTOM);
                updateChildren();
                return true;
            }
            return false;
        }
        @Override
        public void cancel() {
            // On cancel the card jumps straight to its end state.
            setOffset(dstX, dstY);
            setLayer(BOTTOM);
            updateChildren();
        }
    };

    /**
     * Returns translation value after elapsed time, limited by dst.
     *
     * @param v0 current value
     * @param r rate of change
     * @param elapsed elapsed time to change
     * @param dst destination
     * @return new value after elapsed time, limited by dst
     */
    private static double computeOffset(double v0, double r, double elapsed, double dst) {
        double v1 = v0 + r * elapsed;
        // An overshoot snaps to dst, e.g. v0 -10, r 0.5, elapsed 30, dst 0 gives 5, which becomes
        // 0. With r = 0, v0 is returned only while it is above dst.
        return (r > 0.0) == (v1 > dst) ? dst : v1;
    }

    /**
     * Checks change rate r for minimum value m.
     *
     * @param r rate
     * @param m minimum value for r
     * @return new rate
     */
    private static double checkRate(double r, double m) {
        // A zero rate is kept, so an axis with no distance to travel is left alone.
        if (r == 0.0 || Math.abs(r) >= m) {
            return r;
        }
        return (r > 0.0) ? m : -m;
    }

    /** Total change of X-scale during a turn: shrinking to 0 and growing back to 1. */
    private static final double PLN = 2.0;

    /** Destination of face. */
    private boolean dstFace;
    /** Rate of X-scale change while turning. */
    private double rteS = 1.0;

    /**
     * Sets card to turn up or down.
     *
     * @param dstFace denotes card face destination (true is up)
     * @param offset offset time
     */
    void setTurn(boolean dstFace, long offset) {
        cardLayer.gamePane.timer.add(offset, () -> {
            this.dstFace = dstFace;
            double stdTime = cardLayer.gamePane.stdAnimTime;
            if (stdTime > 0.0) {
                // The X-scale falls from 1 to 0 and rises back to 1, a total change of PLN = 2.0
                // over stdAnimTime, with a floor of 0.001.
                rteS = checkRate(PLN / stdTime, 0.001);
                cardLayer.gamePane.timer.add(entryTurn);
            } else {
                setScaleX(1.0);
                face = dstFace;
                draw();
            }
        });
    }

    /**
     * Entry to turn up/down card node on a partial.
     */
    private Timer.Entry entryTurn = new Timer.Entry() {
        @Override
        public boolean process(double elapsed) {
            if (dstFace != face) {
                // Crossing zero flips the face and reflects the overshoot, e.g. 0.1 - 0.3 = -0.2
                // becomes 0.2, now showing the new face.
                double zoom = getScaleX() - rteS * elapsed;
                if (zoom <= 0.0) {
                    zoom = -zoom;
                    face = dstFace;
                    draw();
                }
                setScaleX(zoom);
                return false;
            }
            double zoom = getScaleX() + rteS * elapsed;
            // Growth is capped at 1.0, and the turn ends only when the scale is exactly 1.0.
            zoom = zoom > 1.0 ? 1.0 : zoom;
            setScaleX(zoom);
            return zoom == 1.0;
        }
        @Override
        public void cancel() {
            // This compares the old face with dstFace and assigns it in one step; the card is
            // redrawn only if the face changed.
            if (face != (face = dstFace)) {
                draw();
            }
            setScaleX(1.0);
        }
    };

    /** Paint for a face of a card; null means ordinary drawing. */
    private Paint paperPaint;

    /**
     * Sets newMark for this node.
     *
     * @param newMark new mark
     */
    void updateMark(int newMark) {
        int oldMark = mark;
        mark = newMark;
        if (oldMark != newMark) {
            draw();
        }
    }

    /**
     * Returns paint for the card paper.
     *
     * @return the paint for the card paper
     */
    Paint getPaint() {
        return paperPaint;
    }

    /**
     * Sets paint for paper part of the card.
     *
     * @param paint paint
     */
    void setPaint(Paint paint) {
        paperPaint = paint;
        draw();
    }

    /**
     * Shift hue of card paper.
     *
     * @param shift amount of shift in hue.
     */
    void shiftHue(double shift) {
        // Only a Color paint can be shifted; the shift is in degrees of hue.
        if (paperPaint instanceof Color) {
            paperPaint = ((Color) paperPaint).deriveColor(shift, 1.0, 1.0, 1.0);
            draw();
        }
    }

    /**
     * Draws a CardNode instance.
     */
    void draw() {
        GraphicsContext gc = getGraphicsContext2D();
        // save and restore keep the alpha and blend changes below from leaking into the next draw.
        gc.save();
        boolean peeping = cardLayer.gamePane.peep.get();
        if (paperPaint != null) {
            // The white paper acts as a mask: SRC_ATOP fills paperPaint only where paper pixels
            // exist.
            gc.drawImage(BGS[0], 0, 0, W, H);
            gc.setGlobalBlendMode(BlendMode.SRC_ATOP);
            gc.setFill(paperPaint);
            gc.fillRect(0, 0, W, H);
            gc.setGlobalBlendMode(BlendMode.SRC_OVER);
        } else {
            // A mark tints the card only when its face is visible and colouring is on, but marks
            // above 3 tint even with colouring off.
            int bgIdx = ((face || peeping) &&
                (cardLayer.gamePane.coloring.get() || mark > Game.MARK_FND)) ? mark : 0;
            gc.drawImage(BGS[bgIdx], 0, 0, W, H);
        }
        // When peeping, a face-down card shows a faint back with the face semi-transparent on top.
        if (peeping && !face) {
            gc.setGlobalAlpha(0.3);
            gc.drawImage(CARDS, BX, BY, W, H, 0, 0, W, H);
            gc.setGlobalAlpha(0.7);
            gc.drawImage(CARDS, imageX, imageY, W, H, 0, 0, W, H);
            gc.setGlobalAlpha(1.0);
        } else {
            double sx = face ? imageX : BX;
            double sy = face ? imageY : BY;
            gc.drawImage(CARDS, sx, sy, W, H, 0, 0, W, H);
        }
        gc.restore();
    }

    /**
     * Returns String representation of this CardNode.
     *
     * @return String representation of this CardNode.
     */
    @Override
    public String toString() {
        // -1 stands for a card not yet placed in a locater.
        int partialId = (locater != null) ? locater.id : -1;
        return String.format("%02d[%d,%d,%d](%.1f+%.1f, %.1f+%.1f)",
            cIdx, partialId, index, layer,
            getLayoutX(), getTranslateX(), getLayoutY(), getTranslateY());
    }

}
