/*
 * Stores one solitaire position: for each card a fixed row of ints (face, place, order, previous
 * and next card, mark bits, played flag), plus the first and last card id of each place, so every
 * place is a doubly linked list threaded through the card rows. Empty places and list ends hold
 * negative sentinels from nullPlace, which is why every walk stops at the first negative id. Turn
 * and move change the position and append the resulting Action to actions, while copyTablet and
 * createNextTablet clone the kernel arrays and share the deck and per-place Terms. Rule queries go
 * to the Terms of a place, and seekVest caches one searched result per instance.
 */
package solitaire.logic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.DoubleConsumer;
import java.util.function.IntFunction;

import solitaire.util.Util;

/**
 * カードの配置（局面）を表す.
 * <ul>
 *   <li>データ構造はすべてのカードに対して状態を保持している。</li>
 *   <li>裏向きのカードはlook系のメソッドでは-1として扱われる。</li>
 * </ul>
 */
public final class Tablet implements Serializable{

    /** card state 0: face */
    private static final int FACE = 0;
    /** card state 1: place */
    private static final int PLACE = 1;
    /** card state 2: order */
    private static final int ORDER = 2;
    /** card state 3: previous card */
    private static final int PREV = 3;
    /** card state 4: next card */
    private static final int NEXT = 4;
    /** card state 5: mark */
    private static final int MARK = 5;
    /** card state 6: played */
    private static final int PLAYED = 6;
    /** card state length */
    public static final int STATE_LENGTH = 7;

    /** card state face value: -1 */
    public static final int FACE_DOWN = -1;

    /** instance commons class */
    private static class Common implements Serializable{
        /** {suit, rank} */
        private final int[][] suitRanks;
        /** 場所ごとの条件 */
        private final Terms[] terms;
        /** instantiation only from tablet class*/
        private Common(int[][] suitRanks, Terms[] terms){
            // The suit/rank table and Terms array are shared by reference among every Tablet
            // derived from the same root, so a change to either would show in all of them.
            this.suitRanks = suitRanks;
            this.terms = terms;
        }
    }
    /** common part */
    private final Common common;

    /**
     * state[card] has STATE_LENGTH entries addressed by FACE through PLAYED; PLACE, ORDER, PREV
     * and NEXT form the linked lists, and ORDER runs 0..size-1 along each place, which size relies
     * on.
     */
    private final int[][] state;

    /** カードIDの配列。heads[place]: 頭ポジションのID、ない場合はnullPlaceで無効なIDを入れておく。 */
    private final int[] heads;
    /** カードIDの配列。tails[place]: 尾ポジションのID、ない場合はnullPlaceで無効なIDを入れておく。 */
    private final int[] tails;

    /** この局面に対するvestPlay. */
    private volatile int[] vestPlay;

    /**
     * Non-null only while seekVest is running a search; being transient, a deserialized tablet
     * starts with none.
     */
    private transient volatile VestSeeker vestSeeker;

    /**
     * Receives each Turn and Move produced on this tablet, in call order; moveSimple adds nothing.
     */
    final List<Action> actions = new ArrayList<>();
    /** 前のtablet */
    Tablet prevTablet;
    /** 次のtablet */
    Tablet nextTablet;
    /** この配置を導く直前のコマンド */
    Game.Command command;

    /** 拡張用の数値。 */
    public int extraState;

    /** for temporary use */
    public transient Object tmpObj;

    /**
     * The zero-filled arrays leave every card with FACE 0 (treated as face down by face and
     * lookImpl), no mark and PLAYED 0 (virgin); positions are set by callers.
     */
    private Tablet(Common common){
        this.common = common;

        this.state = new int[common.suitRanks.length][STATE_LENGTH];
        // One head and tail slot per Terms entry, so the number of places comes from the terms
        // array.
        this.heads = new int[common.terms.length];
        this.tails = new int[common.terms.length];
    }

    /**
     * @param suitRanks {スーツ, ランク}の配列
     * @param terms 場所ごとの条件
     */
    static Tablet createRootTablet(int[][] suitRanks, Terms[] terms){
        // Every card starts unplaced and every place empty with its own sentinel; for example
        // place 0 gets nullPlace(0) = -3 as both head and tail.
        var tablet = new Tablet(new Common(suitRanks, terms));

        for(int i = 0, iz = tablet.state.length; i < iz; i++)
            tablet.initPositionState(i);
        for(int i = 0, iz = tablet.common.terms.length; i < iz; i++)
            tablet.heads[i] = tablet.tails[i] = nullPlace(i);

        return tablet;
    }
    /**
     * Detaches the card's position fields: PLACE becomes nullPlace(-1) = -2, and order and links
     * become -1, while face, mark and played are kept.
     */
    private void initPositionState(int card){
        state[card][PLACE] = nullPlace(-1);
        state[card][ORDER] = -1;
        state[card][PREV] = -1;
        state[card][NEXT] = -1;
    }

    /**
     * @return placeの値(>=0)とは重ならない負の値。
     */
    private static int nullPlace(int place){
        // Example: place 0 gives -3, place 4 gives -7 and -1 gives -2, so these never equal -1 or
        // a valid id.
        return -place - 3;
    }

    /** 現在の局面をアクションリストも含めて複製する。 */
    Tablet copyTablet(){
        // The copy shares common and gets the same neighbour links, command and action entries,
        // but those neighbours still point at this tablet, and vestPlay is not carried over, so a
        // copy searches afresh.
        var copy = new Tablet(this.common);
        copy.importKernel(this.state, this.heads, this.tails);

        copy.prevTablet = this.prevTablet;
        copy.nextTablet = this.nextTablet;
        copy.command = this.command;
        copy.extraState = this.extraState;

        // addAll copies the references, so both lists hold the same Action objects.
        copy.actions.addAll(actions);
        return copy;
    }

    /** 現在の局面情報を複写して、空のアクションリストを持つ次のtabletを作る。 */
    Tablet createNextTablet(){
        var newTablet = new Tablet(this.common);

        newTablet.importKernel(this.state, this.heads, this.tails);

        newTablet.prevTablet = this;
        newTablet.nextTablet = null;
        newTablet.command = null;
        newTablet.extraState = this.extraState;

        // Any tablet previously linked as next is replaced in this chain.
        nextTablet = newTablet;

        return newTablet;
    }
    /**
     * Export and import both copy exactly STATE_LENGTH entries per card and the full heads and
     * tails, with the loops sized by this tablet, so the other arrays must be at least as large.
     */
    void exportKernel(int[][] toState, int[] toHeads, int[] toTails){
        for(int i = 0, iz = state.length; i < iz; i++)
            System.arraycopy(state[i], 0, toState[i], 0, STATE_LENGTH);
        System.arraycopy(heads, 0, toHeads, 0, heads.length);
        System.arraycopy(tails, 0, toTails, 0, tails.length);
    }
    void importKernel(int[][] fromState, int[] fromHeads, int[] fromTails){
        for(int i = 0, iz = state.length; i < iz; i++)
            System.arraycopy(fromState[i], 0, state[i], 0, STATE_LENGTH);
        System.arraycopy(fromHeads, 0, heads, 0, heads.length);
        System.arraycopy(fromTails, 0, tails, 0, tails.length);
    }

    /** {suit, suitRank} を作成する. */
    static int[] createCard(int id, int suit, int suitRank){
        if(suit < 0 || suit > 4 || suitRank < 0 || suitRank > 14)
            throw Util.iae(suit, suitRank);
        else
            return new int[]{suit, suitRank};
    }

    /**
     * カードをシャッフルして配置する。
     */
    void setUpDealer(int place, long seed){
        int[] dealcards = new int[common.suitRanks.length]; // 全カード枚数
        for(int i = 0, len = dealcards.length; i < len; i++)
            dealcards[i] = i;

        // java.util.Random is deterministic per seed, so the same seed always yields the same
        // deal.
        shuffle(dealcards, new Random(seed));

        // All cards go to this one place in shuffled order; its previous list is overwritten, not
        // merged.
        setPositions(place, dealcards);
    }

    /** 配列に対してシャッフルを行う。 */
    private static void shuffle(int[] dealers, Random rand){
        int len = dealers.length;
        // Performs 16 random pair swaps per card, e.g. 832 for 52 cards; a pair may pick the same
        // index and swap nothing.
        for(int i = 0, iz = len * 16; i < iz; i++){
            int idx1 = rand.nextInt(len), idx2 = rand.nextInt(len);

            int temp = dealers[idx1];
            dealers[idx1] = dealers[idx2];
            dealers[idx2] = temp;
        }
    }

    /**
     * prev, nextを設定して、指定したplaceにカードを配置する。
     */
    private void setPositions(int place, int[] cards){
        int size = cards.length;
        int nullP = nullPlace(place);

        // An empty array resets the place to its sentinel; the card rows formerly there are not
        // touched here.
        if(size == 0){
            heads[place] = tails[place] = nullP;
        }else{
            heads[place] = cards[0];
            tails[place] = cards[size - 1];

            for(int i = 0; i < size; i++){
                int id = cards[i];
                state[id][PLACE] = place;
                state[id][ORDER] = i;
                // List ends link to the place's sentinel, e.g. -5 for place 2, so walks stop there
                // and connect sees them as negative.
                state[id][PREV] = i == 0 ? nullP : cards[i - 1];
                state[id][NEXT] = i == size - 1 ? nullP : cards[i + 1];
            }
        }
    }

    /**
     * ポジションから、指定したindexのカードを取り除く。
     * @param place 場所の指定。0以上の数を取る。
     * @param index カードの場所を表すindex。先頭が0で、0以上size未満の数を取る。
     * @return 除いた結果カードIDを返す。
     */
    int remove(int place, int index){
        // Rebuilds the whole place from an array rather than splicing links, so each call walks
        // the full place.
        int size = size(place);
        if(index < 0 || index >= size) throw Util.ise();

        int idChanged = -1;
        int[] copy = new int[size - 1];

        // The walk ends when from reaches the tail's negative NEXT; i counts positions and to
        // counts kept cards.
        for(int i = 0, from = heads[place], to = 0; from >= 0; i++){
            if(i == index)
                idChanged = from;
            else
                copy[to++] = from;
            from = next(from);
        }

        setPositions(place, copy);
        // Must follow setPositions: the removed card's row is not rewritten there, so this clears
        // its stale place, order and links.
        initPositionState(idChanged);

        return idChanged;
    }

    /**
     * ポジションに、指定座標にカードを追加する。
     * オーダーは自動的に変わる。
     * @param place 場所の指定。0以上の数を取る。
     * @param index カードの場所を表すindex。0以上size以下の数を取る。sizeの大きさの場合はそのplaceのサイズ末尾に追加することになる。
     * @param idToAdd カードID
     */
    void add(int place, int index, int idToAdd){
        // Only this place's rows are rewritten; if idToAdd still sits in another list, that list's
        // neighbours keep pointing at it. Example: cards a,b with index 1 give a, idToAdd, b.
        int size = size(place);
        if(index < 0 || index > size) throw Util.ise();

        int[] copy = new int[size + 1];

        // from advances only when an existing card is copied, so cards at and after index shift
        // one slot right.
        for(int i = 0, iz = copy.length, from = heads[place], to = 0; i < iz; i++)
            if(i == index)
                copy[i] = idToAdd;
            else{
                copy[i] = from;
                from = next(from);
            }

        setPositions(place, copy);
    }

    /* ***********************************************************************************************************************
     * get system
     */

    /** デッキサイズ. 実行時不変プロパティ */
    public int deckLength(){
        return common.suitRanks.length;
    }

    /** 板数。実行時不変プロパティ */
    public int tablePlacesLength(){
        return heads.length - 2;
    }

    /** 器数。実行時不変プロパティ */
    public int allPlacesLength(){
        return heads.length;
    }

    /** タブレット内引数placeに対するサイズ。 */
    public int size(int place){
        // Tailが負ならば空。
        return tails[place] < 0 ? 0 : state[tails[place]][ORDER] + 1;
    }

    /** placeが空か。 */
    public boolean isEmpty(int place){
        // Relies on head being negative exactly when the place holds no card, which setPositions
        // and connect keep.
        return heads[place] < 0;
    }

    /**
     * iは0始まりで、size()-1まで。
     * 見つからない場合は負の値を返す。
     * */
    public int cardId(int place, int cardIndex){
        // Walks from the nearer end by comparing cardIndex with half the size; e.g. size 6 starts
        // at the head for index 2 and at the tail for index 4.
        int to = tails[place];
        int dir = PREV;
        if(cardIndex < size(place) / 2){
            to = heads[place]; dir = NEXT;
        }
        while(to >= 0){
            if(state[to][ORDER] == cardIndex) return to;
            to = state[to][dir];
        }
        // When no card matches, the negative value the walk ended on is returned; an empty place
        // or an index of -1 or size gives such a negative value, which moveSimple depends on.
        return to;
    }

    public int head(int p){
        return heads[p];
    }
    public int tail(int p){
        return tails[p];
    }

    /**
     * An out-of-range index resolves to a negative id, which lookImpl passes through unchanged.
     */
    public int look(int p, int cardIndex){
        return lookImpl(cardId(p, cardIndex));
    }
    /**
     * See {@link Tablet#cardId(int, int)}.
     * @param place
     * @return cardId of head or negative value.
     */
    public int lookHead(int place){
        return lookImpl(heads[place]);
    }
    /**
     * See {@link Tablet#cardId(int, int)}.
     * @param place
     * @return cardId of tail or negative value.
     */
    public int lookTail(int place){
        return lookImpl(tails[place]);
    }
    /**
     * See {@link Tablet#cardId(int, int)}.
     * @param card
     * @return cardId of prev one  or negative value.
     */
    public int lookPrev(int card){
        return lookImpl(state[card][PREV]);
    }
    /**
     * See {@link Tablet#cardId(int, int)}.
     * @param card
     * @return cardId of next one or negative value.
     */
    public int lookNext(int card){
        return lookImpl(state[card][NEXT]);
    }
    /** 裏向きのカードなら-1を返す。 */
    private int lookImpl(int card){
        // Only non-negative ids are tested, so sentinels pass through; FACE 0 or below gives
        // FACE_DOWN.
        return card >= 0 && state[card][FACE] <= 0 ? -1 : card;
    }


    /** カードのスーツ. 0~4の整数： S、D、C、H、X uninit */
    public int suit(int card){
        return common.suitRanks[card][0];
    }
    /**
     * カードのランク. 内部表現値。0~14の整数： X、A、２～９、T、J、Q、K、X(joker)
     * @param card
     * @return 0-14
     */
    public int rank(int card){
        return common.suitRanks[card][1];
    }
    /**
     * カードが表向きか。
     */
    public boolean face(int card){
        return state[card][FACE] > 0;
    }
    /** カードの位置 */
    public int place(int card){
        return state[card][PLACE];
    }
    /** カードの並び順(seq) */
    public int order(int card){
        return state[card][ORDER];
    }
    /**
     * 前のカードID。無い場合は負の値。
     * @param card
     */
    public int prev(int card){
        return state[card][PREV];
    }

    /**
     * 次のカードID。無い場合は負の値。
     */
    public int next(int card){
        return state[card][NEXT];
    }

    /**
     * カードのマーク。
     */
    public int mark(int card){
        return state[card][MARK];
    }
    /**
     * カードがまだ動かされていないか。
     */
    public boolean virgin(int card){
        // PLAYED is set to 1 only by moveSimple when its virgin argument is true.
        return state[card][PLAYED] == 0;
    }

    /**
     * Mark bits live in the state row, so they travel with the kernel into copies and next
     * tablets.
     */
    void bitOnMark(int card, int bit){
        state[card][MARK] |= bit;
    }
    void bitOffMark(int card, int bit){
        state[card][MARK] &= ~bit;
    }

    /** カードの表裏を変える。結果のアクションを返す。 */
    Turn turn(int card, int size, int targetFace){
        // Walks size cards along NEXT from card, so the place must hold at least size cards from
        // card onward.
        int[] ids = new int[size];
        for(int i = 0, id = card; i < size; id = next(id)){
            ids[i] = id;
            state[id][FACE] = targetFace;
            i++;
        }
        // Place and order are read from the first card; turning changes neither.
        var turn = new Turn(ids, place(card), order(card), targetFace);
        actions.add(turn);
        return turn;
    }

    /**
     * 目的地のplaceの指定の場所に移動する。
     * @param toIdx 移動先での位置。
     * @param dirFlag 方向。 1以上なら同じ向き。それ未満なら反対方向。
     */
    Move move(int srcId, int srcPlace, int srcOrder, int chSize, int toPlace, int toIdx, int dirFlag, boolean virgin){
        // moveSimple returns the run's new first card, which after a reversal is the old last
        // card, so ids lists the cards in their new order.
        int chId = moveSimple(srcId, srcPlace, srcOrder, chSize, toPlace, toIdx, dirFlag, virgin);

        int ids[] = new int[chSize];

        for(int i = 0, id = chId; i < chSize; id = next(id))
            ids[i++] = id;

        var move = new Move(ids, srcPlace, srcOrder, toPlace, toIdx, dirFlag);
        actions.add(move);

        return move;
    }

    /**
     * アクションを記録せずに移動する。
     * @return 移動した連続のカード先頭(移動後)のID
     */
    int moveSimple(int srcId, int srcPlace, int srcOrder, int chSize, int toPlace, int toIdx, int dirFlag, boolean virgin){
        // Step one sets PLACE on the chSize cards from srcId and leaves cId on the run's last
        // card; e.g. chSize 3 over a,b,c ends with cId = c.
        int cId = srcId;
        for(int i = 0, id = srcId; ; id = next(id)){
            state[id][PLACE] = toPlace;
            if(virgin) state[id][PLAYED] = 1;

            cId = id; i++;
            if(i >= chSize) break;
        }

        // 元の場所における前後をつなぎ直す。
        int prev = state[srcId][PREV];
        // Splicing the run out relies on its outer links still pointing at its old neighbours; the
        // cards after it are renumbered from srcOrder, and nothing is renumbered when none follow.
        int next = state[cId][NEXT];
        connect(srcPlace, prev, next);
        setOrders(next, srcOrder);

        // 必要によっては反転させる。
        if(chSize > 1 && dirFlag < 1){
            // Swapping PREV and NEXT in each card reverses the run, and next keeps the old NEXT so
            // the loop still advances in the original direction; e.g. a,b,c becomes c,b,a with
            // srcId = c and cId = a. A single card needs no reversal.
            for(int i = 0, id = srcId; ; id = next){
                next = state[id][NEXT];
                state[id][NEXT] = state[id][PREV];
                state[id][PREV] = next;

                if(++i >= chSize) break;
            }
            // 反転後は先頭と末尾が入れ替わる。
            int tmp = srcId;
            srcId = cId;
            cId = tmp;
        }

        // Neighbours are looked up before linking, while target orders are still 0..size-1; toIdx
        // 0 gives a negative prevId, so the run becomes the new head.
        int prevId = cardId(toPlace, toIdx - 1); // toIdx == size のときは最後のカードIDを返す。

        int nextId = cardId(toPlace, toIdx); // toIdx == size のときは負の値。

        // These two calls overwrite the run's stale outer links left from the source or from the
        // reversal.
        connect(toPlace, prevId, srcId);
        connect(toPlace, cId, nextId);

        // Renumbers the run and every card after it in the target, starting at toIdx.
        setOrders(srcId, toIdx);

        return srcId;
    }

    /**
     * A negative prev makes next the new head and a negative next makes prev the new tail; the
     * negative value is stored unchanged, so an emptied place ends with head and tail both
     * negative.
     */
    private void connect(int place, int prev, int next){

        if(prev < 0)
            heads[place] = next;
        else
            state[prev][NEXT] = next;

        if(next < 0)
            tails[place] = prev;
        else
            state[next][PREV] = prev;
    }
    /** idから順にorderを振り直す。 */
    private void setOrders(int id, int order){
        // Runs to the list's end, so the caller passes the first card whose order changed.
        for(int i = order; id >= 0; id = next(id))
            state[id][ORDER] = i++;
    }

    /* ***********************************************************************************************************************
     * terms system
     */


    public Terms terms(int x){
        return common.terms[x];
    }

    /** termsのcodeを返す。 */
    public int code(int x){
        return common.terms[x].code;
    }

    public int pickValue(int x){
        return common.terms[x].pickValue;
    }

    public int putValue(int x){
        return common.terms[x].putValue;
    }

    public int partial(int place){
        return common.terms[place].partial;
    }

    /** 置き方向。integer 1 or 0. */
    public int putDir(int place){
        return common.terms[place].putDir;
    }

    public int areaSize(int x){
        return common.terms[x].areaSize;
    }

    /** pickの長さを返す。 */
    public int pickLen(int card){
        // A card whose pick test fails yields 0 without consulting pickLen.
        Terms terms = common.terms[place(card)];
        return terms.pickTerms.run(this, card) ? terms.pickLen.run(this, card) : 0;
    }
    public int putOrder(int cId, int len, int place){
        // Putting a card onto its own current place is always refused with -1.
        if(state[cId][PLACE] == place) return -1;

        Terms terms = common.terms[place];
        // len is checked against putMax before putTerms runs, and putPos is asked only when both
        // pass; -1 means the put is refused.
        if(len <= terms.putMax.run(this, cId, len, place) && terms.putTerms.run(this, cId, len, place))
            return terms.putPos.run(this, cId, len, place);

        return -1;
    }

    /** 勝利判定 */
    public boolean win(int p){
        // The place index goes where the terms functions take a card id; winSize reads it as a
        // place.
        return common.terms[p].winTerms.run(this, p);
    }

    /** ヘルプ文字列を返す。 */
    public String help(int place){
        return common.terms[place].help.run(this, place);
    }
    /** ベストな手順を探す。 */
    public int[] seekVest(Game game, DoubleConsumer limit){
        // One search per tablet: a finished result is returned from the cache, and a call made
        // while another search runs throws.
        if(game == null || limit == null) throw Util.iae();

        synchronized(this){
            if(vestPlay != null)
                return vestPlay;

            // The seeker is created inside the lock but run outside it, on a copy of this
            // position.
            if(vestSeeker == null)
                vestSeeker = new VestSeeker(game, this.copyTablet(), limit);
            else
                throw Util.ise("now seeking the vest play.");
        }

        int[] vestActions = null;
        try{
            vestActions = vestSeeker.run();
        }finally{
            // finally clears the seeker even when run throws, leaving vestPlay null so a later
            // call can search again.
            vestPlay = vestActions; vestSeeker = null;
        }

        // A non-negative CX entry names a card, which gets the MARK_VEST bit on this tablet.
        if(vestActions != null && vestActions[Game.CX] >= 0)
            bitOnMark(vestActions[Game.CX], 1 << Game.MARK_VEST);

        return vestPlay;
    }
    /**
     * Null until a seekVest run has returned a result.
     */
    int[] getVestPlay(){ return vestPlay; }


    /* ***********************************************************************************************************************
     * standard output
     */

    @Override
    public String toString(){
        // Each card is prefixed with a single space.
        return toStringPlaces(card->" ");
    }

    /** 内部表現を２桁表示。スートとランクも表示。 */
    public String cardInfo(int card){
        // Each state field prints as two digits, with a bar after the FACE and NEXT columns to
        // group the position fields.
        String s = String.format("%02d: %s: ", card, suitRank(card));
        int[] psState = state[card];
        for(int i = 0, iz = psState.length; i < iz; i++)
            s = Util.concatf(s, "%02d ", psState[i]).concat(Util.oneOf(i, FACE, NEXT) ? "| " : "");
        return s.concat("\n");
    }

    public String placeInfo(int place){
        String s = String.format("%02d: head: %02d, tail: %02d, size:%02d%n", place, head(place), tail(place), size(place));
        for(int id = head(place); id >= 0; id = next(id)){
            s = s.concat(cardInfo(id));
        }
        return s;
    }

    /** 見た目のスートランク表現を返す。 */
    public String suitRank(int card){
        // Negative ids print as "--"; otherwise the suit index picks one character and the rank
        // index another, e.g. rank 10 gives T.
        return card < 0 ? "--" :
            String.format("%c%c", "\u2660\u2662\u2663\u2661X".charAt(suit(card)), "XA23456789TJQKX".charAt(rank(card)));
    }

    public String toStringPlaces(IntFunction<String> fShow){
        String s = "";
        int mSize = 0;

        // mSize tracks the longest place so the header gets one column per position.
        for(int i = 0, iz = allPlacesLength(); i < iz; i++){
            s = s.concat(toStringPlace(i, fShow)).concat("\n");
            mSize = Math.max(mSize, size(i));
        }

        return measure(mSize).concat(s);
    }
    /** 器の内容を示す */
    public String toStringPlace(int place, IntFunction<String> fShow){
        String s = String.format("%2d: ", place);

        for(int id = head(place); id >= 0; id = next(id)){
            // Face-down cards show as "--"; fShow supplies a prefix per card id.
            String s1 = face(id) ? suitRank(id) : "--";
            s = s.concat(fShow.apply(id)).concat(s1).concat(" ");
        }
        return s;
    }

    /**
     * Example: size 3 gives three spaces followed by "   0   1   2".
     */
    private static String measure(int size){
        String s = "   ";
        for(int i = 0; i < size; i++)
            s = s.concat(String.format("  %2d", i));

        return s.concat("\n");
    }
}
