/*
 * Base of every solitaire rule set: a subclass is created by name through reflection, receives its
 * OPTIONS as settings, supplies the deck and table terms, and fills in hooks such as start, deal,
 * win, score and postCommand. Positions live in a chain of Tablet objects linked by prevTablet and
 * nextTablet. execute checks a command against the current Stage, changes or walks that chain,
 * records each turn or move in executedActions for the caller to display, rebuilds the playable
 * moves and their card marks, and advances the stage. Static helpers lay out place rectangles, and
 * main runs a console loop that parses lines, executes commands, and saves or loads whole games by
 * serialization.
 */
package solitaire.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javafx.scene.shape.Rectangle;

import solitaire.util.Collectable;
import solitaire.util.Pair;
import solitaire.util.Util;

/**
 * This class and its subclasses describe the logic in playing Solitaires.
 * <ul>
 * <li><code>createDeck()</code> creates the set of cards.
 * <li>{@link #createTableTerms()} creates the table places; the hand and the dealer are appended to them.
 * <li><code>init()</code> initializes this game using <code>createDeck()</code> and <code>createTerms()</code>.
 * <li><code>start()</code> and <code>win()</code> describe the start and the clear of this game.
 * <li>{@link #playables} contains the possible moves.
 * <li><code>playables()</code> fills <code>playables</code> with <code>findPlayables()</code>,
 *   which uses <code>pickerP()</code> and <code>putterP()</code>.
 * <li><code>auto()</code> lets the program play one step of the game.
 * <li><code>execute()</code> executes the given command, calls <code>postCommand()</code>
 *   and then <code>playables()</code>.
 * <li>{@link #turn(Tablet, int, int, int)}, turnTail(), turnAll() turn cards and record the actions.
 * <li>{@link #move(Tablet, int, int, int, int, int, int, int, boolean)}, moveTail(), moveAll()
 *   move cards and record the actions.
 * <li><code>pressedCommand()</code> and <code>placeSizeByCard()</code>
 *   provide information on user's operation.
 * </ul>
 */
public abstract class Game implements Serializable, Collectable {
    public static final String KY_GAME = "game";
    public static final String KY_SEEKDEPTH = "seekdepth";
    /**
     * Place codes compared against Tablet.code(place); HND and DLR equal the arguments passed to
     * Terms.Creater when createTerms appends the hand and the dealer.
     */
    public static final int HND = 0, DLR = 1;
    public static final int FND = 2, TBL = 3, RSV = 4, STK = 5, WST = 6, DIS = 7;
    public static final int OTR = 15;
    /**
     * Bit positions in a card's mark word; markImpl reports the highest set one, so a card with
     * both the MARK_PUT and MARK_FND bits shows MARK_FND. MARK_SEARCH is not set as a bit anywhere
     * in this class; it is reported from searchFlags.
     */
    public static final int MARK_PUT = 1;
    public static final int MARK_TBL = 2;
    public static final int MARK_FND = 3;
    public static final int MARK_VEST = 4;
    public static final int MARK_SEARCH = 5;    
    /**
     * Indices into the nine-slot play arrays built by findPlayables: card id, source place, source
     * order, length, destination place, order returned by putOrder, direction from putDir, and the
     * slots SC and SUM, which start at zero.
     */
    public static final int CX = 0, SL = 1, SD = 2, LN = 3, DL = 4, DD = 5, DR = 6, SC = 7, SUM = 8;
    public static final int SPADES = 0, DIAMONDS = 1, CLUBS = 2, HEARTS = 3, JOKER = 4;
    static final boolean LOGIC_DEBUG = false;
    private static final String OPTIONS_DELIMITER = ":";
    
    public enum Command {
        INIT, REINIT, START, PICK, PUT, CANCEL,
        PLAY, DEAL, UNDO, REDO, SEARCH, SAVE, LOAD, NOTHING;
        /**
         * main calls seekVest after a command for which this returns true.
         */
        public boolean isVestableCommand() {
            switch (this) {
            case START: case PUT: case PLAY: 
            case DEAL: case UNDO: case REDO: case LOAD: return true;
            }
            return false;
        }
    }
    /**
     * execute moves between these: START_ST after INIT or REINIT, PUT_ST after PICK, WIN_ST when
     * win returns true, otherwise PICK_ST; newInstance starts in INIT_ST. auto and pressedCommand
     * use the first expected command, so PICK_ST defaults to PLAY and PUT_ST to PUT.
     */
    private enum Stage {
        INIT_ST(new Command[] {Command.INIT, Command.LOAD}), 
        START_ST(new Command[] {Command.START, Command.INIT, Command.LOAD}), 
        PICK_ST(new Command[] {Command.PLAY, Command.PICK, Command.DEAL, Command.UNDO, 
            Command.REDO, Command.SEARCH, Command.SAVE, Command.INIT, Command.REINIT, Command.LOAD}), 
        PUT_ST(new Command[] {Command.PUT, Command.CANCEL, Command.INIT, 
            Command.REINIT, Command.LOAD}), 
        WIN_ST(new Command[] {Command.INIT, Command.REINIT, Command.LOAD});
        // Commands accepted in this stage; the first one is the default.
        private Command[] expected;
        Stage(Command[] expected) { this.expected = expected; }
    }
    
    /**
     * Option name to chosen value, filled by createSettings in OPTIONS order and reported in that
     * order by collect.
     */
    private final Map<String, String> settings = new LinkedHashMap<>();
    /**
     * Moves legal on the current tablet, rebuilt by playables after each position-changing
     * command; pick, put, play and auto look moves up here.
     */
    private final List<int[]> playables = new ArrayList<>();
    /**
     * Actions produced by the last execute in the order they happened, including reversed ones for
     * undo and cancel; cleared at the start of every execute and after any exception.
     */
    private final List<Action> executedActions = new ArrayList<>();
    /**
     * tablet is the current position; undo and redo walk its prevTablet and nextTablet links.
     */
    private Tablet tablet, headTablet;
    private Stage stage;
    private int handId, dealerId;
    private int[] pickablePlaces, puttablePlaces;
    /**
     * One flag per card id, set by search; transient, so a loaded game has null here and markImpl
     * ignores it until the next search.
     */
    private transient boolean[] searchFlags;
    
    /**
     * Only a subclass default above 1 lets newInstance read the seekdepth entry; a default of 1
     * stays 1.
     */
    protected int seekDepth = 1;
    protected int limitScore = 100;

    /*---  class-structure interface  ---*/

    /** creates new Game named by map.get(KY_GAME) and its seek depth. */
    public static Game newInstance(Map<String, String> map) {
        // Checked reflection failures are wrapped by Util.ise, while runtime exceptions pass
        // through unchanged.
        try {
            Game game = (Game) toClass(map.get(KY_GAME)).getConstructor().newInstance();
            game.createSettings(map);
            // createTerms has to run here because it also sets handId, dealerId and the pickable
            // and puttable place lists; init repeats this for every new deal.
            game.tablet = Tablet.createRootTablet(game.createDeck(), game.createTerms());
            game.stage = Stage.INIT_ST;
            // The current depth is passed as the second argument of Util.parseInt and the result
            // is raised to at least 1, so seekdepth=0 yields 1.
            if (game.seekDepth > 1) {
                game.seekDepth = Math.max(1, Util.parseInt(map.get(KY_SEEKDEPTH), game.seekDepth));
            }
            return game;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw Util.ise(e);
        }
    }

    /**
     * Each OPTIONS row is a name followed by choices, each choice being segments joined by ':'.
     * The setting starts as the last segment of the first choice; any choice having a segment
     * equal to the given value replaces it with that choice's last segment, a later match winning.
     * Example: choices "easy:1" and "hard:2" with given "hard" store "2". Without a public static
     * OPTIONS field nothing is stored and setUpField is not called.
     */
    private void createSettings(Map<String, String> map) {
        try {
            for (String[] option : (String[][])getClass().getField("OPTIONS").get(null)) {
                String name = option[0];
                String[] choices = Arrays.copyOfRange(option, 1, option.length);
                String[] defaultChoice = choices[0].split(OPTIONS_DELIMITER);
                settings.put(name, defaultChoice[defaultChoice.length - 1]);
                String given = map.get(name);
                for (String item : choices) {
                    String[] keyValue = item.split(OPTIONS_DELIMITER);
                    if (Util.oneOf(given, (Object[])keyValue))
                        settings.put(name, keyValue[keyValue.length - 1]);
                }
            }
            // Subclasses read their chosen values here, after every option has been resolved.
            setUpField(settings);
        } catch (NoSuchFieldException | IllegalAccessException e) {/*option is not needed*/}
    }
    
    protected void setUpField(Map<String, String> map) {}

    /** returns class name of this game */
    public final String shortName() { return getClass().getSimpleName(); }
    /** returns specified name of this game */
    public final String longName() { return toLongName(shortName()); }
    /**
     * Uses the game class's public static LONG_NAME when present; otherwise a space is inserted
     * before each capital that follows a word character, so "FortyThieves" becomes "Forty
     * Thieves".
     */
    public static String toLongName(String className) {
        try {
            return (String) toClass(className).getField("LONG_NAME").get(null);
        } catch (NoSuchFieldException e) {/*do nothing*/
        } catch (Exception e) { throw Util.ise(e, className); }
        return className.replaceAll("\\B([A-Z])", " $1");
    }
    private static final String PACKAGE_FOR_NEW_INSTANCE = "solitaire.game.";
    /**
     * Game classes are looked up only inside the solitaire.game package; any failure becomes an
     * exception from Util.ise naming the class.
     */
    private static Class<?> toClass(String className) {
        try {
            return Class.forName(PACKAGE_FOR_NEW_INSTANCE.concat(className));
        } catch (Exception e) { throw Util.ise(e, className); }
    }
    
    /** options of the given game; the running choices are prefixed with sep. */
    public final Map<String, String[]> optionMap(String className, String sep) {
        // Each option maps to its choices reduced to their first segment; only when the named game
        // is the running one is the stored value matched, and the matching choice gets sep
        // prepended. A game without OPTIONS yields an empty map.
        Map<String, String[]> map = new LinkedHashMap<>();
        try {
            Class<?> clazz = toClass(className);
            boolean isRunning = getClass().equals(clazz);
            for (String[] option : (String[][])clazz.getField("OPTIONS").get(null)) {
                String name = option[0];
                String[] choices = Arrays.copyOfRange(option, 1, option.length);
                String running = isRunning ? settings.get(name) : null;
                for (int i = 0, imax = choices.length; i < imax; i++) {
                    String[] item = choices[i].split(OPTIONS_DELIMITER);
                    // Any segment can match, so a stored "2" marks the choice "hard:2" and it is
                    // shown as sep followed by "hard".
                    choices[i] = Util.oneOf(running, (Object[])item) ? sep.concat(item[0]) : item[0];
                }
                map.put(name, choices);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
        } 
        return map;
    }

    @Override
    public void collect(Collector collector) {
        collector.add(KY_GAME, shortName());
        for (String key : settings.keySet()) {
            collector.add(key, settings.get(key));
        }
    }

    /**
     * The default deck is one standard 52-card set; subclasses can size the array differently and
     * combine addStdDeck and addCard.
     */
    protected int[][] createDeck() {
        int[][] cards = new int[52][];
        addStdDeck(cards, 0);
        return cards;
    }
    /**
     * Fills 52 cards from index n, suit by suit with ranks 1 to 13, each card's id equal to its
     * index, and returns the next free index. Example: starting at 0, suit 2 rank 5 gets id 2*13+4
     * = 30 and the call returns 52.
     */
    protected static final int addStdDeck(int[][] cards, int n) {
        for (int s = 0; s < 4; s++) {
            for (int r = 1; r <= 13; r++) {
                cards[n] = Tablet.createCard(n++, s, r);
            }
        }
        return n;
    }
    protected static final int addCard(int[][] cards, int n, int s, int r) {
        cards[n] = Tablet.createCard(n, s, r);
        return ++n;
    }
    /**
     * Table places keep indices 0 to size-1, the hand goes at size and the dealer at size+1; with
     * 10 table terms the hand is 10, the dealer 11 and the array holds 12. The pick and put
     * priority lists cover table places only.
     */
    private Terms[] createTerms() {
        Terms[] tableTerms = createTableTerms();
        int size = tableTerms.length;
        Terms[] terms = new Terms[size + 2];
        System.arraycopy(tableTerms, 0, terms, 0, size);
        handId = size;
        (new Terms.Creater(0)).createTerms(size, ++size, terms);
        dealerId = size;
        (new Terms.Creater(1)).partial(1).createTerms(size, ++size, terms);
        pickablePlaces = collect(tableTerms, place -> place.pickValue);
        puttablePlaces = collect(tableTerms, place -> place.putValue);
        return terms;
    }

    /**
     * Returns the indices whose value is at least 0, highest value first; the stream sort is
     * stable, so equal values keep index order. Example: values {3, -1, 5, 3} give {2, 0, 3}.
     */
    private static int[] collect(Terms[] tableTerms, ToIntFunction<Terms> toValue) {
        return IntStream.range(0, tableTerms.length).boxed()
                .filter(i -> toValue.applyAsInt(tableTerms[i]) >= 0)
                .sorted((i, j) -> toValue.applyAsInt(tableTerms[j]) - toValue.applyAsInt(tableTerms[i]))
                .mapToInt(i -> i).toArray();
    }

    protected abstract Terms[] createTableTerms();
    public final int handId() { return handId; }
    public final int dealerId() { return dealerId; }
    protected final int[] pickablePlaces() { return pickablePlaces; }
    protected final int[] puttablePlaces() { return puttablePlaces; }
    public final Tablet currentTablet() { return tablet; }
    
    /**
     * The command must be listed for the current stage; DEAL also needs a non-empty stock, and
     * UNDO or REDO a neighbouring tablet in that direction.
     */
    public boolean isExpected(Command cmd) {
        if (!Util.oneOf(cmd, (Object[])stage.expected)) return false;
        switch (cmd) {
        case DEAL: return dealable(tablet);
        case UNDO: return tablet.prevTablet != null;
        case REDO: return tablet.nextTablet != null;
        }
        return true;
    }
    
    public final int mark(int id) { return markImpl(id); }
        
    /** marks are bit flags; the highest set bit decides the mark. */ 
    protected int markImpl(int id) {
        // Precedence is the vest bit, then a search flag, then the highest of FND, TBL and PUT.
        // Example: v = 1<<2 | 1<<1 = 6 fails 6 >= 16 and 6 >= 8, passes 6 >= 4 and returns
        // MARK_TBL.
        int v = tablet.mark(id);
        if (v >= 1 << MARK_VEST) return MARK_VEST;
        if (searchFlags != null && searchFlags[id]) return MARK_SEARCH;
        if (v > 0) {
            for (int i = MARK_FND; i >= MARK_PUT; i--) {
                if (v >= 1 << i) return i;
            }
        }
        return 0;
    }
    
    /**
     * The four move-related bits are cleared on every card before the new moves set them, so marks
     * from an earlier position never survive; search flags are kept apart and untouched.
     */
    private void playables(Tablet tablet) {
        playables.clear();
        findPlayables(tablet, pickerP(), putterP(), playables);
        int size = tablet.deckLength();
        for (int i = 0; i < size; i++) tablet.bitOffMark(i, 1 << MARK_PUT | 1 << MARK_TBL | 1 << MARK_FND | 1 << MARK_VEST);
        // A card with several moves gets the union of their bits; a foundation move and a table
        // move together set FND, TBL and PUT.
        for (int[] play : playables) {
            int code = tablet.code(play[DL]);
            tablet.bitOnMark(play[CX], code == FND ? 
                    1 << MARK_FND | 1 << MARK_PUT : code == TBL ? 1 << MARK_TBL | 1 << MARK_PUT : 1 << MARK_PUT);
        }
        // A vest play with a negative card id sets no mark; auto treats it as a deal.
        int[] vestPlay = tablet.getVestPlay();
        if (vestPlay != null && vestPlay[CX] >= 0) {
            tablet.bitOnMark(vestPlay[CX], 1 << MARK_VEST);
        }
    }
    
    /**
     * For each card the picker yields, a move of its pickable length is offered to each
     * destination the putter yields for it, and a negative putOrder rejects that destination.
     * prePlayables and postPlayables let subclasses act before and after the scan.
     */
    protected final void findPlayables(Tablet t, Picker picker, Putter putter, List<int[]> playables) {
        prePlayables(t);
        picker.initPlaces(t);
        putter.initPlaces(t);
        int pickId;
        while ((pickId = picker.next()) >= 0) {
            // Cards with nothing to pick are skipped without consulting the putter.
            int len = t.pickLen(pickId);
            if (len < 1) continue;
            int sl = t.place(pickId);
            int sd = t.order(pickId);
            putter.initLoop(pickId);
            int putId;
            while ((putId = putter.next()) >= 0) {
                int dr = t.putOrder(pickId, len, putId);
                if (dr < 0) continue;
                playables.add(new int[] {pickId, sl, sd, len, putId, dr, t.putDir(putId), 0, 0});
            }
        }
        postPlayables(t);
    }
    
    protected void prePlayables(Tablet t) {}
    
    protected void postPlayables(Tablet t) {}
    
    /**
     * playables uses pickerP and putterP; overriding them changes which moves are listed.
     */
    protected Picker pickerP() { return new Picker.DS(this); }
    
    protected Putter putterP() { return new Putter.All(this); }
    
    protected Picker pickerV() { return new Picker.DS(this); }
    
    protected Putter putterV() { return new Putter.OE(this); }
    
    protected Object preScore(Tablet t, int level) { return null; }
    
    /**
     * The default score adds the source place's pick value to the destination's put value.
     */
    protected int score(Tablet t, int card, int sl, int sd, int len, int dl, int dd, Object preScore, 
            int level) { return t.pickValue(sl) + t.putValue(dl); }
    
    protected int tableScore(Tablet t, int level) { return 0; }
    
    protected void cutOff(Tablet t, List<int[]> normedPlays, int level) {}
    
    protected void postMove(Tablet t, int[] play) {}
    
    protected void postUnMove(Tablet t) {}
    
    /**
     * Plays one step by running the stage's default command. In PICK_ST it plays the vest play or
     * the first foundation move, and a vest play with a negative card id deals when the stock has
     * cards and otherwise does nothing. In PUT_ST a PUT without arguments drops the held cards on
     * the first legal place or cancels.
     */
    public Command auto() {
        Command cmd = stage.expected[0];
        switch (cmd) {
        case PUT: return execute(Command.PUT);
        case PLAY:
            int[] vestPlay = autoPlay();
            if (vestPlay == null) return execute(Command.NOTHING);
            return vestPlay[CX] >= 0 ? execute(Command.PLAY, vestPlay[CX], vestPlay[DL])
                    : dealable(tablet) ? execute(Command.DEAL, -1) : execute(Command.NOTHING);
        case INIT: return execute(Command.INIT);
        default: return execute(cmd);
        }
    }
    
    /**
     * Prefers the tablet's vest play; otherwise takes the first listed move onto a foundation, or
     * null when there is none.
     */
    private int[] autoPlay() {
        int[] vestPlay = tablet.getVestPlay();
        if (vestPlay == null) {
            for (int[] play : playables) {
                if (tablet.code(play[DL]) == FND) {
                    vestPlay = play;
                    break;
                }
            }
        }
        return vestPlay;
    }
    
    /**
     * The command becomes NOTHING unless isExpected allows it, preCommand may change it again, and
     * the handler's result decides which hooks run, whether playables are rebuilt and the next
     * stage. CANCEL, SEARCH and NOTHING take the default branch, so the win test runs and the
     * stage returns to PICK_ST or WIN_ST.
     */
    public final Command execute(Command cmd, int... ints) {
        Command result = Command.NOTHING;
        try {
            if (!isExpected(cmd)) cmd = Command.NOTHING;
            executedActions.clear();
            result = preCommand(tablet, cmd, ints);
            switch (result) {
            case START: start(); break;
            case PUT: result = put(ints); break;
            case PLAY: result = play(ints); break;
            case DEAL: result = deal(ints); break;
            case UNDO: result = undo(); break;
            case REDO: result = redo(); break;
            case LOAD: case SAVE: result = Command.NOTHING; break;
            // INIT with ints[0] == 0 keeps the seed, and REINIT always does, so REINIT deals the
            // same game again.
            case INIT: init(ints); break;
            case REINIT: init(0); break;
            case PICK: result = pick(ints); break;
            case CANCEL: cancel(); break;
            case SEARCH: result = search(ints); break;
            }
            boolean moved = result == Command.PUT || result == Command.PLAY;
            // After a put, combinePickPut has made actions.get(0) a single move whose source is
            // the original place, so postCommand sees the place the cards left rather than the
            // hand.
            postCommand(tablet, result, moved ? ((Move)tablet.actions.get(0)).toArray() : null);
            switch (result) {
            // PICK is not listed, so the list stays as it was and put can still find the chosen
            // move.
            case START: case PUT: case PLAY: case DEAL: case UNDO: case REDO: playables(tablet);
            }
            switch (result) {
            case INIT: case REINIT: stage = Stage.START_ST; break;
            case PICK: stage = Stage.PUT_ST; break;
            default: stage = win(tablet, playables.size()) ? Stage.WIN_ST : Stage.PICK_ST;
            }
        } catch (Exception e) {
            e.printStackTrace();
            executedActions.clear();
            result = Command.NOTHING;
        }
        return result;
    }
    
    protected Command preCommand(Tablet t, Command cmd, int[] ints) { return cmd; }

    /**
     * The default hook turns over the tail of the pile the cards left.
     */
    protected void postCommand(Tablet t, Command cmd, int[] ints) {
        turnTailOfSrc(t, cmd, ints);
    }
    
    /** ints is the move of a put or a play, otherwise null. */
    protected void turnTailOfSrc(Tablet t, Command cmd, int[] ints) {
        if (ints == null) return;
        int i = ints[SL];
        // Only table places count; when lookTail reports -1 the tail card is turned to direction 1
        // and the turn is recorded in executedActions.
        if (t.code(i) == TBL && t.lookTail(i) == -1) {
            turnTail(t, i, 1);
        }
    }

    public final List<Action> executedActions() { return executedActions; }
    
    /**
     * Every table place must satisfy Tablet.win; playableCount is there for overriding rules.
     */
    protected boolean win(Tablet t, int playableCount) {
        for (int i = 0, n = t.tablePlacesLength(); i < n; i++) {
            if (!t.win(i)) return false;
        }
        return true;
    }

    public final boolean hasWon() {
        return this.stage == Stage.WIN_ST;
    }
    
    
    /*---  action interface  ---*/
    public long nextSeed = System.currentTimeMillis(); 
    /**
     * Seed of the current deal; nextSeed is what the next INIT adopts, and the setseed debug
     * command changes it.
     */
    private long currentSeed = nextSeed;
    
    /** ints[0] == 0 keeps the current seed. */
    private void init(int... ints) {
        // A fresh deck and terms are built for every deal, so handId, dealerId and the place lists
        // are set again too.
        this.headTablet = this.tablet = Tablet.createRootTablet(createDeck(), createTerms());
        // Example: INIT with no ints or with 1 adopts nextSeed, while INIT with 0 deals again from
        // currentSeed.
        if (ints.length < 1 || ints[0] != 0) currentSeed = nextSeed;
        tablet.setUpDealer(dealerId, currentSeed);
        // Search flags of the previous deal are dropped, and nextSeed is taken from the clock
        // again.
        searchFlags = null;
        nextSeed = System.currentTimeMillis();
    }
    
    public long currentSeed() { return currentSeed; }
    
    /**
     * The subclass lays out the cards from the dealer; the resulting actions stay in
     * executedActions for display, but the starting tablet's own action list is emptied.
     */
    private void start() {
        start(tablet, dealerId);
        tablet.command = Command.START;
        tablet.actions.clear();
    }
    
    protected void start(Tablet t, int dealerId) {}
    
    /**
     * Moves the card at p, with everything pickLen counts, into the hand on a new tablet and
     * without setOnOff. A face-down card or a length below 1 gives NOTHING.
     */
    private Command pick(int... ints) {
        if (ints.length == 0) return Command.NOTHING;
        final int p = ints[0];
        int len;
        if (!(tablet.face(p) && (len = tablet.pickLen(p)) >= 1)) return Command.NOTHING;
        Tablet newTablet = tablet.createNextTablet();
        move(newTablet, p, newTablet.place(p), newTablet.order(p), 
                    len, handId, 0, 1);
        newTablet.command = Command.PICK;
        tablet = newTablet;
        // Destinations come from the current playables in list order, so the first is the target
        // of a later PUT without arguments.
        updatePuttablePlacesForPick(p);
        return Command.PICK;
    }
    
    /**
     * Destination places of the moves of the picked card; put uses them, and they are public for
     * the user interface.
     */
    public final List<Integer> puttablePlacesForPick = new ArrayList<>();
    
    private void updatePuttablePlacesForPick(int pickId) {
        puttablePlacesForPick.clear();
        for (int[] play : playables) if (play[CX] == pickId) puttablePlacesForPick.add(play[DL]);
    }
        
    /**
     * Finishes a pick. Dropping on the pick's source place, or on a place with no matching move,
     * cancels; otherwise the hand's head card is moved there with the listed length, order and
     * direction.
     */
    private Command put(int... ints) {
        int d;
        if (ints.length > 0) {
            d = ints[0];
        } else if (puttablePlacesForPick.isEmpty()) {
            return cancel();
        } else {
            d = puttablePlacesForPick.get(0);
        }
        // The put goes onto the tablet created by pick, not a new one, so pick and put form a
        // single undo step.
        Tablet newTablet = this.tablet; 
        if (d == ((Move)newTablet.actions.get(0)).sl) return cancel();
        // The hand's head card is the picked card, which is how the listed move is found.
        int p = newTablet.lookHead(handId);
        int playIdx = findPlayable(p, d);
        if (playIdx >= 0) {
            int[] play = playables.get(playIdx);
            move(newTablet, p, handId, 0, play[LN], d, play[DD], play[DR], true);
            newTablet.command = Command.PUT;
            // Has to run before postCommand, which reads actions.get(0) as the merged move.
            combinePickPut(newTablet);
            return Command.PUT;
        }
        return cancel();   
    }
    
    /**
     * The pick move is at index 0 and the put move follows it; they are replaced by one move
     * keeping the put's cards and destination but the pick's source place and order.
     */
    private static void combinePickPut(Tablet t) {
        Move pick = (Move)t.actions.remove(0);
        Move put = (Move)t.actions.get(0);
        Move combined = new Move(put.copyOfCs(), pick.sl, pick.sd, put.dl, put.dd, put.dr);
        t.actions.set(0, combined);
    }
    
    /**
     * Undoes a pick: the reversed pick move goes to executedActions for display, the pick tablet
     * is dropped and nextTablet cleared, so redo cannot return to the pick.
     */
    private Command cancel() {
        executedActions.add(this.tablet.actions.get(0).reverse());
        this.tablet = this.tablet.prevTablet;
        this.tablet.nextTablet = null;    
        return Command.CANCEL;
    }
    
    /**
     * Moves card p to place d in one step on a new tablet; fewer than two ints, a negative or
     * face-down card, or no matching move in playables leave the position unchanged.
     */
    private Command play(int... ints) {
        int p, d;
        try { 
            p = ints[0]; 
            d = ints[1];
        }
        catch (Exception e) { return Command.NOTHING; }
        if (p < 0 || !tablet.face(p)) return Command.NOTHING;
        int playIdx = findPlayable(p, d);
        if (playIdx >= 0) {
            int[] play = playables.get(playIdx);
            Tablet newTablet = tablet.createNextTablet();
            move(newTablet,
                    p, play[SL], play[SD], play[LN], 
                    d, play[DD], play[DR], true);
            newTablet.command = Command.PLAY;
            tablet = newTablet;
            return Command.PLAY;
        }
        return Command.NOTHING;
    }

    /**
     * Linear search returning the index of the first move of card p to place d, or -1.
     */
    private int findPlayable(int p , int d) {
        for (int i = 0, n = playables.size(); i < n; i++) {
            int[] play = playables.get(i);
            if (play[CX] == p && play[DL] == d) return i;
        }
        return -1;
    }

    /**
     * Only the first table place with code STK counts as the stock.
     */
    protected boolean dealable(Tablet t) { 
        int stockId = stockId();
        return stockId >= 0 && !t.isEmpty(stockId);
    }

    /**
     * The place is ints[0], or -1 when none is given. The subclass records the deal on a fresh
     * tablet; if it records no actions that tablet is discarded and NOTHING is returned.
     */
    private Command deal(int... ints) {
        int d = ints.length > 0 ? ints[0] : -1; 
        Tablet newTablet = tablet.createNextTablet();
        deal(newTablet, d);
        if (newTablet.actions.isEmpty()) return Command.NOTHING;
        newTablet.command = Command.DEAL;
        tablet = newTablet;
        return Command.DEAL;
    }
        
    protected void deal(Tablet t, int place) {}
    
    /* -2: not looked up yet, -1: no stock, others: id of the stock */
    private int stockId = -2;
    
    /**
     * Looked up from the current tablet on first use and reused after that.
     */
    private int stockId() {
        if (stockId == -2) {
            stockId = -1;
            for (int i = 0,  n = tablet.tablePlacesLength(); i < n; i++) {
                if (tablet.code(i) == STK) {
                    stockId = i;
                    break;
                }
            }
        }
        return stockId;        
    }
    
    /**
     * The current tablet's actions are reversed last to first, so replaying executedActions in
     * order restores the earlier layout; nextTablet stays linked for redo.
     */
    private Command undo() { 
        if (this.tablet.prevTablet == null) 
            return Command.NOTHING;
        for (int i = tablet.actions.size() - 1; i >= 0; i--) {
            executedActions.add(tablet.actions.get(i).reverse());
        }
        this.tablet = this.tablet.prevTablet;    
        return Command.UNDO;
    }
    
    /**
     * Replays the next tablet's actions in their original order and makes that tablet current.
     */
    private Command redo() {
        if (this.tablet.nextTablet == null) 
            return Command.NOTHING;
        Tablet newTablet = this.tablet.nextTablet;
        for (int i = 0, n = newTablet.actions.size(); i < n; i++) {
            executedActions.add(newTablet.actions.get(i));
        }
        this.tablet = newTablet;    
        return Command.REDO;
    }
    
    /** searchFlags are not undoable. */
    private Command search(int... ints) {
        int suit, rank, opt;
        // With fewer than three ints the values suit 99, rank 99 and option 1 are used.
        if (ints.length < 3) {
            suit = rank = 99; opt = 1;
        } else {
            suit = ints[0];
            rank = ints[1];
            opt = ints[2];
        }
        // Created on the first search, sized by the deck so each card id indexes it, and kept
        // until init.
        if (searchFlags == null) searchFlags = new boolean[this.tablet.deckLength()];
        final boolean[] searchFlags = this.searchFlags;
        Tablet tablet = this.tablet;
        IntPredicate test;
        // A negative suit or rank matches any value; both negative match every card.
        if (suit >= 0 && rank >= 0)     test = p -> tablet.rank(p) == rank && tablet.suit(p) == suit;
        else if (suit >= 0)             test = p -> tablet.suit(p) == suit;
        else if (rank >= 0)             test = p -> tablet.rank(p) == rank;
        else                            test = p -> true;
        IntConsumer flagger;
        // Option 0 adds matching cards, 1 keeps only flagged cards that also match, 2 toggles
        // matching cards, and any other option returns NOTHING with the flags untouched. Example:
        // suit 1, rank -1, option 0 adds every card of suit 1.
        if (opt == 0)           flagger = p -> {if (!searchFlags[p] && test.test(p)) searchFlags[p] = true;};
        else if (opt == 1)      flagger = p -> searchFlags[p] = searchFlags[p] && test.test(p);
        else if (opt == 2)      flagger = p -> {if (test.test(p)) searchFlags[p] = !searchFlags[p];};
        else                    return Command.NOTHING;
        // Every card id is visited, face-down ones included; no tablet records the change, so undo
        // does not restore it.
        for (int i = 0, n = searchFlags.length; i < n; i++) flagger.accept(i);
        return Command.SEARCH;
    }
    
    /*-- rules interface --*/
    protected final void turn(Tablet t, int id, int n, int newDir) {
        // Each turn and move helper here adds the action returned by Tablet to executedActions, so
        // the caller of execute sees what rule code did.
        executedActions.add(t.turn(id, n, newDir));
    }
    
    protected final void turnTail(Tablet t, int place, int newDir) {
        executedActions.add(t.turn(t.tail(place), 1, newDir));
    }
    
    protected final void turnTail(Tablet t, int place, int n, int newDir) {
        // Turns the last n cards in one action; with 7 cards and n = 3 it starts at order 4 and
        // covers orders 4 to 6.
        int head = t.size(place) - n;
        int id = t.cardId(place, head);
        executedActions.add(t.turn(id, n, newDir));        
    }
    
    /**
     * Turns the whole pile from its head in one action.
     */
    protected final void turnAll(Tablet t, int place, int newDir) {
        executedActions.add(t.turn(t.head(place), t.size(place), newDir));
    }
    
    /**
     * setOnOff is passed on to Tablet.move; the overload below always passes false.
     */
    protected final void move(Tablet t, int p, int sl, int sd, int len, int d, int dr, int pdr, boolean setOnOff) {
        executedActions.add(t.move(p, sl, sd, len, d, dr, pdr, setOnOff));
    }
    
    protected final void move(Tablet t, int p, int sl, int sd, int len, int d, int dr, int pdr) {
        executedActions.add(t.move(p, sl, sd, len, d, dr, pdr, false));
    }
    
    /**
     * Appends the tail card of sl at the end of dl with direction 1.
     */
    protected final void moveTail(Tablet t, int sl, int dl) {
        executedActions.add(t.move(t.tail(sl), sl, t.size(sl) - 1, 1, dl, t.size(dl), 1, false));
    }
    
    /**
     * Moves the last n cards of sl as one unit to the end of dl, with the same order arithmetic as
     * turnTail.
     */
    protected final void moveTail(Tablet t, int sl, int n, int dl) {
        int head = t.size(sl) - n;
        int id = t.cardId(sl, head);
        executedActions.add(t.move(id, sl, head, n, dl, t.size(dl), 1, false));
    }
    
    /**
     * Moves the whole pile sl onto the end of dl with direction pdr.
     */
    protected final void moveAll(Tablet t, int sl, int dl, int pdr) {
        executedActions.add(t.move(t.head(sl), sl, 0, t.size(sl), dl, t.size(dl), pdr, false));
    }

    /**
     * Moves cards between places through Tablet directly; unlike the helpers above it adds nothing
     * to executedActions.
     */
    protected final void transfer(Tablet t, int sl, int sd, int dl, int dd) {
        t.add(dl, dd, t.remove(sl, sd));
    }
    
    /** for user interface. */
    public Command pressedCommand(int clickedCard, int clickedPlace) { 
        // In PICK_ST a click on the stock deals, a click on a card picks, and anything else does
        // nothing; every other stage answers its default command.
        if (stage == Stage.PICK_ST) {
            if (clickedPlace >= 0 && tablet.code(clickedPlace) == STK) return Command.DEAL;
            return clickedCard >= 0 ? Command.PICK : Command.NOTHING;            
        } else {
            return stage.expected[0];
        }
    }
    
    public int placeSizeByCard(int cardId) { 
        return tablet.areaSize(cardId);
    }
    
    public int handSizeByCard() { return -3; }
    
    /**
     * The default layout stacks all table places in one column at the origin; subclasses combine
     * arrangeH and arrangeV.
     */
    public void setPositionOfTablePlaces(Rectangle[] recs, double gap) {
        arrangeV(recs, 0, recs.length, 0/*X*/, 0/*Y*/, gap, null);
    }
        
    /**
     * Lays rectangles left to right, each advanced by its width plus gap; sp, if given, receives
     * the next free x and the lowest bottom edge plus gap. Example: two 80-wide rectangles with
     * gap 10 from x 0 sit at 0 and 90, and sp[0] becomes 180.
     */
    protected static void arrangeH(Rectangle[] recs, int from, int toExc, double startX, double startY, 
            double gap, double[] sp) {
        double x = startX, y = startY, ey = startY;
        for (int i = from; i < toExc; i++) {
            Rectangle r = recs[i];
            r.setX(x);
            r.setY(y);
            x += r.getWidth() + gap;
            ey = Math.max(ey, startY + r.getHeight() + gap);
        }
        if (sp != null) { sp[0] = x; sp[1] = ey; }
    }
    
    /**
     * Same as arrangeH with the axes swapped: rectangles go downward and sp receives the widest
     * right edge plus gap and the next free y.
     */
    protected static void arrangeV(Rectangle[] recs, int from, int toExc, double startX, double startY, 
            double gap, double[] sp) {
        double x = startX, y = startY, ex = startX;
        for (int i = from; i < toExc; i++) {
            Rectangle r = recs[i];
            r.setX(x);
            r.setY(y);
            y += r.getHeight() + gap;
            ex = Math.max(ex, startX + r.getWidth() + gap);
        }
        if (sp != null) { sp[0] = ex; sp[1] = y; }
    }

    /*-- CUI interface --*/
    public static Pair<String, String[]> parseLine(String line) {
        // Splits on single whitespace characters. An empty first token, from an empty line or
        // leading space, means auto; a line starting with a digit is a move chosen by token count,
        // so "3 4 5" is play, "3 4" pick and "3" put, all tokens becoming arguments; otherwise the
        // first token names the command and "d" stands for deal.
        String name = "";
        String[] ints = new String[0];
        String[] split = line.split("\\s");
        int n = split.length;
        if (split[0].isEmpty()) {
            name = "auto";
        } else if (Character.isDigit(split[0].charAt(0))) {
            switch (n) {
            case 3: name = "play"; break;
            case 2: name = "pick"; break;
            case 1: name = "put"; break;
            default: name = "nothing"; break;
            }
            ints = split;
        } else {
            name = split[0].toLowerCase();
            if (name.equals("d")) name  = "DEAL";
            if (n > 1) ints = Arrays.copyOfRange(split, 1, n);
        }
        return new Pair<>(name.toLowerCase(), ints);
    }

    /** executes a console command by its name. */
    public Pair<Command, String> debugCommand(String nameOfCommand, String[] split) {
        // Names of Command values are executed, except SAVE and LOAD, which are returned for main
        // to handle; any other name goes to the debug commands.
        Command cmd = null;
        String output = null;
        if (nameOfCommand.equals("auto")) {
            cmd = auto();
        } else {
            try { cmd = Command.valueOf(nameOfCommand.toUpperCase()); } catch (Exception e) {}
            if (cmd != null) {
                if (cmd == Command.SAVE || cmd == Command.LOAD) return new Pair<>(cmd, output);
                int[] args = Util.toInt(split);
                switch (cmd) {
                // The console gives place and order; look turns them into the card id that PLAY
                // and PICK expect, and the third PLAY argument is the destination place.
                case PLAY: args = new int[] {tablet.look(args[0], args[1]), args[2]}; break;
                case PICK: args = new int[] {tablet.look(args[0], args[1])}; break;
                }
                execute(cmd, args);
            } else {
                // The command stays null for debug output, so main runs no seekVest after it.
                output = executeDebug(nameOfCommand, split);
            }
        }
        return new Pair<>(cmd, output);
    }

    /** debug command. */
    private String executeDebug(String nameOfCommand, String[] split) {
        // Arguments are converted before the name is checked, and each command reads the ints it
        // needs from the same array; the first name prints the whole list.
        int[] ints = Util.toInt(split);
        Tablet t = tablet;
        String[] cs = {"debugcommands", "tablets", "tablet", "actions", "playables", 
                "placeinfo", "cardinfo", "cards", "picklen", "putorder", "seed", "setseed"};
        if (nameOfCommand.equals(cs[0])) return Util.concat(", ", (Object[])cs).concat("\n");
        if (nameOfCommand.equals(cs[1])) return tablets(t);
        if (nameOfCommand.equals(cs[2])) return t.toStringPlaces(this::marker);
        if (nameOfCommand.equals(cs[3])) return toStringActions();
        if (nameOfCommand.equals(cs[4])) return toStringPlayables();
        if (nameOfCommand.equals(cs[5])) return t.placeInfo(ints[0]);
        if (nameOfCommand.equals(cs[6])) return t.cardInfo(t.cardId(ints[0], ints[1]));
        if (nameOfCommand.equals(cs[7])) return Cards.test(t, t.look(ints[0], ints[1]), t.look(ints[2], ints[3]));
        if (nameOfCommand.equals(cs[8])) return String.valueOf(t.pickLen(t.look(ints[0], ints[1])));
        if (nameOfCommand.equals(cs[9])) return String.valueOf(t.putOrder(t.look(ints[0], ints[1]), ints[2], ints[3]));
        if (nameOfCommand.equals(cs[10])) return String.valueOf(currentSeed).concat("\n");
        // Only nextSeed changes; it takes effect at the next INIT that does not pass 0.
        if (nameOfCommand.equals(cs[11])) {nextSeed = Long.parseLong(split[0]); return "";}
        return "unknown command.\n";
    }

    /** debug command:
     * lists all tablets from the very first one. */  
    private static String tablets(Tablet tablet) {
        // Walks back to the root tablet and then forward through nextTablet, listing each tablet's
        // index, command, actions and vest play, so tablets after the current one are shown too.
        String ret = "";
        Tablet t = tablet;
        while (t.prevTablet != null) t = t.prevTablet;
        for (int j = 0; t != null; j++, t = t.nextTablet) {
            ret = ret.concat(String.format("%02d:%s%n", j, t.command)); 
            if (t.actions.isEmpty()) {
                ret = ret.concat("    nothing\n");
            } else {
                for (Action action : t.actions) {
                    ret = ret.concat(String.format("    %s%n", action.toString(t)));
                }
            }
            ret = ret.concat(String.format("        vestPlay=%s%n", Move.toString(t, t.getVestPlay())));
        }
        return ret;
    }

    /** debug command. */
    private String toStringActions() {
        String ret = "";
        for (Action a : executedActions) ret = ret.concat(a.toString(tablet)).concat("\n");
        return ret;
    }

    /** debug command. */
    private String toStringPlayables() {
        String ret = "";
        for (int[] play : playables) {
            ret = ret.concat(Move.toString(tablet, play)).concat("\n");
        }
        return ret;
    }
    
    /** for console mode. */
    private String marker(int id) {
        // The mark value indexes one character of the string, 0 giving the first.
        int v = mark(id);
        return " -+*#@???".substring(v, v+1);
    }
        
    public static void main(String[] args) throws Exception {
        Map<String, String> map = parseArgs(args);
        Game game = newInstance(map);
        // Passing 1 makes the first deal adopt nextSeed.
        game.execute(Game.Command.INIT, 1);
        game.execute(Game.Command.START);
        // seekVest runs before the first display and again after each command whose
        // isVestableCommand is true.
        game.tablet.seekVest(game, m -> {});
        Util.displn(game.tablet.toStringPlaces(game::marker));
        String line;
        // exit, the end of input or no console ends the loop. save and load are handled here
        // because load replaces the game object itself.
        while (System.console() != null && (line = System.console().readLine("> ")) != null && !line.equals("exit")) {
            try {
                Pair<String, String[]> pair = parseLine(line);
                switch (pair.key) {
                case "save": saveGame(new File(pair.value[0]), game); break;
                case "load": game = loadGame(new File(pair.value[0])); break;
                default:
                    Pair<Command, String> result = game.debugCommand(pair.key, pair.value);
                    if (result.value != null) Util.displn(result.value);
                    if (result.key != null && result.key.isVestableCommand()) {
                        game.tablet.seekVest(game, m -> {});
                    }
                }
                Util.displn(game.tablet.toStringPlaces(game::marker));
                if (game.hasWon()) Util.displn("YOU WIN!");
            } catch (Exception e) {
                e.printStackTrace();
            }   
        }
    }

    /**
     * Accepts key=value with any number of leading dashes, and the first occurrence of a key wins:
     * --seekdepth=3 followed by seekdepth=5 leaves 3. Without a game key the Freecell class is
     * used.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> map = new HashMap<>();
        Pattern p = Pattern.compile("^-*(.+?)=(.*)$");
        for (String arg : args) {
            Matcher m;
            if ((m = p.matcher(arg)).matches()) {
                map.putIfAbsent(m.group(1), m.group(2));
            }
        }
        map.putIfAbsent(KY_GAME, "Freecell");
        return map;
    }
    
    /**
     * Serializes the whole game together with the tablets it references; failures are rethrown as
     * RuntimeException, which the console loop prints.
     */
    private static void saveGame(File file, Game game) {
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(game);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save.", e);
        }
    }
    
    /** classes a saved game may consist of; each Terms holds its rules as serialized lambdas. */
    private static final ObjectInputFilter SAVED_GAME_FILTER =
            ObjectInputFilter.Config.createFilter(
                    "solitaire.**;java.lang.*;java.lang.invoke.SerializedLambda;java.util.*;!*");

    /**
     * The filter is installed before readObject, so a class outside the allowed list makes the
     * read fail and it is reported as Failed to load; the transient search flags come back null.
     */
    private static Game loadGame(File file) {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            ois.setObjectInputFilter(SAVED_GAME_FILTER);
            return (Game)ois.readObject();
        } catch (Exception e) {
            throw new RuntimeException("Failed to load.", e);
        }
    }
    
}
