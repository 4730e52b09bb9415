package solitaire.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;

import solitaire.logic.Game;
import solitaire.logic.Move;
import solitaire.logic.Tablet;
import solitaire.logic.Turn;

/**
 * Card layer is a group of card nodes.
 */
final class CardLayer extends Group {

    final GamePane gamePane;

    /** Deck of card nodes. */
    private final List<CardNode> deck;
    /** Array of Locaters. */
    private final Locater[] locaters;

    /**
     * Creates a new card layer with a card node for each card of the deck and locaters for each spot.
     *
     * @param gamePane a reference to to GamePane in which this card layer is embedded
     * @param tablet tablet
     * @param spots spots
     */
    CardLayer(GamePane gamePane, Tablet tablet, RectangleS[] spots) {
        this.gamePane = gamePane;
        int deckLength = tablet.deckLength();
        List<CardNode> list = new ArrayList<>(deckLength);
        for (int i = 0; i < deckLength; i++) {
            list.add(new CardNode(this, i, tablet.suit(i), tablet.rank(i)));
        }
        // A card's position in deck equals its card index, which turn and move use to look it up.
        deck = Collections.unmodifiableList(list);
        locaters = new Locater[spots.length];
        int length = spots.length;
        int handId = gamePane.game().handId();
        for (int i = 0; i < length; i++) {
            // Locater i matches spot i and partial i; only the hand's locater is flagged.
            locaters[i] = new Locater(i, spots[i], tablet.partial(i), i == handId);
        }
    }

    /**
     * Sets up card nodes according to the current tablet of a game.
     *
     * @param game a game whose tablet is set up
     */
    void setUp(Game game) {
        Tablet tablet = game.currentTablet();
        getChildren().clear();
        for (Locater locater : locaters) {
            locater.clear();
            // A partial's cards form a chain from head through next, ending at a negative index.
            for (int cIdx = tablet.head(locater.id); cIdx >= 0; cIdx = tablet.next(cIdx)) {
                CardNode cardNode = deck.get(cIdx);
                cardNode.setUp(tablet.face(cIdx), game.mark(cardNode.cIdx));
                // Any locater left from the previous tablet is cleared before the card is added
                // again.
                cardNode.setLocater(null);
                locater.addSimply(cardNode);
            }
        }
    }

    /**
     * Moves a card node to its sorted position within the children list.
     *
     * @param node card node to be moved within children list
     */
    void updateChildren(CardNode node) {
        List<Node> children = getChildren();
        children.remove(node);
        // The binary search requires the remaining children to stay sorted by compareCards, and
        // every child must be a CardNode. A miss returns -(insertion point) - 1, e.g. -3 means
        // index 2.
        int pos = Collections.binarySearch(children, node, CardNode::compareCards);
        children.add(pos < 0 ? -pos - 1 : pos, node);
    }

    /**
     * Updates mark of all the playing cards.
     *
     * @param game game
     */
    void updateMark(Game game) {
        for (CardNode cardNode : deck) {
            cardNode.updateMark(game.mark(cardNode.cIdx));
        }
    }

    /**
     * Draw all the cardnodes.
     */
    void drawCardNode() {
        for (CardNode cardNode : deck) {
            cardNode.draw();
        }
    }

    /**
     * Turns card specified by turn with an time offset.
     *
     * @param turn turn recipe
     * @param offset time offset
     */
    void turn(Turn turn, long offset) {
        for (int i = 0, ln = turn.ln; i < ln; i++) {
            // A positive fc turns the cards face up; zero or negative turns them face down.
            deck.get(turn.cs(i)).setTurn(turn.fc > 0, offset);
        }
    }

    /**
     * Moves card specified by move with an time offset.
     *
     * @param move move recipe
     * @param offset time offset
     */
    void move(Move move, long offset) {
        Locater dst = locaters[move.dl];
        for (int i = 0, len = move.ln; i < len; i++) {
            // The moved cards land at consecutive indices starting at dd.
            deck.get(move.cs(i)).setMove(dst, move.dd + i, offset);
        }
    }

}
