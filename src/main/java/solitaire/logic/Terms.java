/*
 * Bundles the rules for one place as serializable functions of a Tablet: whether and how many
 * cards can be picked from a card, how many cards the place accepts, whether a run may be put
 * there and at which index, its help text and its win test. Creater starts from defaults chosen by
 * its constructor, chained setters replace them, and createTerms freezes the result into one Terms
 * shared by a range of places. Build pairs a two-card predicate from Cards with a help text looked
 * up through Msg. Tablet calls these functions from pickLen, putOrder, win and help.
 */
package solitaire.logic;

import java.io.Serializable;

import solitaire.game.Msg;
import solitaire.util.Util;

/**
 * 場所ごとのカードの取り扱い条件を表す。
 */
public final class Terms implements Serializable{

    /**
     * Every field is final and copied from a Creater, so a Terms never changes after createTerms.
     */
    public final int code, pickValue, putValue, putDir, partial, areaSize;

    public final BooTI pickTerms;
    public final IntTI pickLen;
    public final IntTIII putMax;
    public final BooTIII putTerms;
    public final IntTIII putPos;
    public final StrTI help;
    public final BooTI winTerms;

    /** 引数は、tabletと整数一つ。 */
    @FunctionalInterface
    public static interface BooTI extends Serializable{
        public boolean run(Tablet tablet, int cardId);

        public static BooTI fix(boolean fix){
            return (t, c)->fix;
        }

        /**
         * Picking passes when every face-up neighbouring pair from the card onward satisfies fBoo;
         * see sigma.
         */
        public static BooTI sigmaCard(BooTII fBoo){
            return (t, c)->sigma(t, c, fBoo);
        }

        /** 最後尾にいるか */
        public static BooTI isTail(){
            return (t, c)->c >= 0 && t.next(c) < 0;
        }

        /** 先頭か。 */
        public static BooTI isHead(){
            return (t, c)->c >= 0 && t.prev(c) < 0;
        }

        /** サイズ条件を指定して、勝利条件とする. */
        public static BooTI winSize(int winSize){
            // The int argument is read as a place here, matching Tablet.win, which passes a place.
            return (t, c)->t.size(c) == winSize;
        }
    }

    @FunctionalInterface
    public static interface BooTII extends Serializable{
        public boolean run(Tablet tablet, int cardId1, int cardId2);

        public static BooTII fix(boolean fix){
            return (t, c1, c2)->fix;
        }
    }
    /**
     * 引数は、カード、カード数、板（箱）。
     */
    @FunctionalInterface
    public static interface BooTIII extends Serializable{
        public boolean run(Tablet tablet, int cardId, int chargeSize, int toPlace);

        public static BooTIII fix(boolean fix){
            return (t, c, i, p)->fix;
        }

        public static BooTIII tailHead(BooTII... fBoo){
            // Compares the target's visible tail with the moving card itself; a face-down or
            // missing tail arrives as a negative id.
            return (t, c, s, p)->or(t, t.lookTail(p), c, fBoo);
        }
        /** 置き先の末尾と元の場所の末尾で、置けるかを判断 */
        public static BooTIII tailTail(BooTII... fBoo){
            // Creater chooses this form when putDir is 0.
            return (t, c, s, p)->or(t, t.lookTail(p), t.lookTail(t.place(c)), fBoo);
        }
    }

    @FunctionalInterface
    public static interface IntTI extends Serializable{
        public int run(Tablet tablet, int cardId);

        public static IntTI fix(int val){
            return (t, c)->val;
        }
        public static IntTI allAfter(){
            // Counts the card and all cards after it; e.g. size 7 and order 4 give 3.
            return (t, c)->t.size(t.place(c)) - t.order(c);
        }
    }

    @FunctionalInterface
    public static interface IntTIII extends Serializable{
        public int run(Tablet tablet, int cardId, int chargeSize, int toPlace);

        public static IntTIII fix(int val){
            return (t, c, n, p)->val;
        }
        public static IntTIII atEnd(){
            // Returns the target's size, the index just past its last card, so the run is
            // appended.
            return (t, c, n, p)->t.size(p);
        }
    }

    @FunctionalInterface
    public static interface StrTI extends Serializable{
        public String run(Tablet tablet, int cardId);

        public static StrTI fix(String val){
            return (t, c)->val;
        }
    }


    /** pickにおいて次と合わせて大丈夫か。 */
    public static boolean sigma(Tablet tablet, int id, BooTII fBoo){
        // A negative id fails at once.
        if(id < 0) return false;

        // lookNext gives -1 for a face-down next card as well as at the end, so the check stops
        // there and succeeds; e.g. face-up A,2,3 followed by a face-down card tests only A-2 and
        // 2-3.
        int next = tablet.lookNext(id);
        while(next >= 0){
            if(fBoo.run(tablet, id, next))
                id = next;
            else
                return false;
            next = tablet.lookNext(id);
        }
        return true;
    }

    /** putにおいて一つでも通れば。 */
    public static boolean or(Tablet tablet, int cancel, int terminus, BooTII... fBoo){
        // An empty fBoo array always yields false.
        for(var boo : fBoo)
            if(boo.run(tablet, cancel, terminus))
                return true;
        return false;
    }

    public static enum Build{
        UP(Cards::sameSuitInc),
          UP_WRAP(Cards::sameSuitIncWrap),
          ANY_UP(Cards::anySuitInc),

          DOWN(Cards::sameSuitDec),
          ALT_DOWN(Cards::altColorDec),
          ALT_DOWN_WRAP(Cards::altColorDecWrap),
          ANY_DOWN(Cards::anySuitDec),

          SERIAL(Cards::sameSuitSerial),
          SERIAL_WRAP(Cards::sameSuitSerialWrap),

          ACE(Cards::nullAce),
          KING(Cards::nullKing),
          ANY(Cards::nullAny),
          THIRTEEN(Cards::thirteen),
          FOURTEEN(Cards::fourteen),

          ANY_SAME(Cards::anySuitSameRank);


        public final BooTII build;
        public final String helpStr;
        private Build(BooTII build){
            this.build = build;
            // Each help text is looked up once, from the lower-case constant name, e.g. ALT_DOWN
            // reads alt_down.
            this.helpStr = Msg.help(name().toLowerCase());
        }
    }
    /**
     * Termsを組み立てる。
     */
    public static class Creater{
        /**
         * partial and areaSize start at 0 and 1 unless the constructor or a setter changes them.
         */
        private final int code, pickValue, putValue, putDir;
        private int partial = 0, areaSize = 1;

        private BooTI pickTerms;
        private IntTI pickLen;

        private IntTIII putMax;
        private BooTIII putTerms;
        private IntTIII putPos;

        private StrTI help;
        private BooTI winTerms;

        public Creater(int code){
            // Pick and put values of -1 mean nothing can be picked from or put onto such a place
            // until a setter replaces the defaults.
            this(code, -1, -1, 1);
        }
        public Creater(int code, int pickValue, int putValue){
            this(code, pickValue, putValue, 1);
        }
        public Creater(int code, int pickValue, int putValue, int putDir){
            this.code = code; this.pickValue = pickValue; this.putValue = putValue;
            // Any putDir of 0 or below becomes 0 and anything above becomes 1.
            this.putDir = putDir <= 0 ? 0 : 1;

            // Foundations are won at 13 cards and get partial 1. All other places are won when
            // empty.
            if(code == Game.FND){
                this.winTerms = BooTI.winSize(13);
                this.partial = 1;
            }else
                this.winTerms = BooTI.winSize(0);

            // A non-negative pickValue allows picking only the tail card, one at a time.
            if(pickValue >= 0){
                pickTerms = BooTI.isTail();
                pickLen = IntTI.fix(1);
            }else{
                pickTerms = BooTI.fix(false);
                pickLen = IntTI.fix(0);
            }
            // A non-negative putValue accepts any single card appended at the end; otherwise
            // putMax 0 and putPos -1 refuse every put.
            if(putValue >= 0){
                putMax = IntTIII.fix(1);
                putTerms = BooTIII.fix(true);
                putPos = IntTIII.atEnd();
            }else{
                putMax = IntTIII.fix(0);
                putTerms = BooTIII.fix(false);
                putPos = IntTIII.fix(-1);
            }
            help = StrTI.fix("");
        }

        public Creater partial(int partial){
            // Negative values become 0.
            this.partial = partial <= 0 ? 0 : partial;
            return this;
        }
        public Creater areaSize(int size){
            // Only 0 is replaced by 1; negative sizes are kept.
            areaSize = size == 0 ? 1 : size;
            return this;
        }

        /**
         * A null argument keeps the current function, here and in the other function setters.
         */
        public Creater pickTerms(BooTI terms){
            if(terms != null)
                pickTerms = terms;
            return this;
        }
        public Creater pickLen(IntTI len){
            if(len != null)
                pickLen = len;
            return this;
        }
        public Creater putMax(IntTIII max){
            if(max != null)
                putMax = max;
            return this;
        }

        public Creater putTerms(BooTIII terms){
            if(terms != null)
                putTerms = terms;
            return this;
        }

        public Creater putPos(IntTIII pos){
            if(pos != null)
                putPos = pos;
            return this;
        }

        public Creater help(StrTI term){
            if(term != null)
                this.help = term;
            return this;
        }

        public Creater winTerms(BooTI winTerms){
            if(winTerms != null)
                this.winTerms = winTerms;
            return this;
        }

        public Creater pickTerms(Build build){
            // Also replaces pickLen, so a Build pick takes the whole run from the card to the end.
            pickTerms = BooTI.sigmaCard(build.build);
            pickLen = IntTI.allAfter();
            return this;
        }
        public Creater putMax(int fix){
            putMax = IntTIII.fix(fix);
            return this;
        }

        /**
         * putDir 1 selects tailHead and 0 selects tailTail. Help texts join with single spaces;
         * with no builds the help stays as it was and every put fails.
         */
        public Creater putTerms(Build... builds){
            var fBoos = new BooTII[builds.length];
            String helpText = "";
            for(int i = 0, iz = builds.length; i < iz; i++){
                fBoos[i] = builds[i].build;
                if(!helpText.isEmpty()) helpText = helpText.concat(" ");
                helpText = helpText.concat(builds[i].helpStr);
            }
            this.putTerms = putDir > 0 ? BooTIII.tailHead(fBoos) : BooTIII.tailTail(fBoos);
            if(!helpText.isEmpty()) this.help = StrTI.fix(helpText);
            return this;
        }

        public Creater winTerms(int winSize){
            this.winTerms = BooTI.winSize(winSize);
            return this;
        }

        /** 空でなければヘルプを設定する。 */
        public Creater help(String help){
            if(!Util.isEmpty(help))
                this.help = StrTI.fix(help);
            return this;
        }

        /** 再配布回数に応じたヘルプを設定する。範囲外は無制限とみなす。 */
        public Creater redeal(int value){
            // Example: 3 formats the stkNtimes text with 3, 0 gives stkNever, and -1 or 99 give
            // stkEver.
            if(value < 0 || value >= 99)
                return help(Msg.help("stkEver"));
            else if(value == 0)
                return help(Msg.help("stkNever"));
            else
                return help(String.format(Msg.help("stkNtimes"), value));
        }

        /**
         * 範囲指定より板作成。
         * @param termsTable
         */
        public void createTerms(int begin, int end, Terms[] termsTable){
            // One Terms is built before the loop and stored in every slot from begin to end-1, so
            // later Creater changes do not reach it; a filled slot throws, leaving the earlier
            // slots of the range already set.
            var productTerms = new Terms(this);
            for(int i = begin; i < end; i++)
                if(termsTable[i] != null)
                    throw Util.ise("not null:", i);
                else
                    termsTable[i] = productTerms;
        }
    }

    /**
     * Createrの内容から生成する。
     */
    private Terms(Creater creater){
        // Copies references to the functions, so lambdas are shared with any other Terms built
        // from the same Creater.
        this.code = creater.code;
        this.pickValue = creater.pickValue;
        this.putValue = creater.putValue;
        this.partial = creater.partial;
        this.putDir = creater.putDir;
        this.areaSize = creater.areaSize;

        this.pickTerms = creater.pickTerms;
        this.pickLen = creater.pickLen;
        this.putMax = creater.putMax;
        this.putTerms = creater.putTerms;
        this.putPos = creater.putPos;

        this.winTerms = creater.winTerms;
        this.help = creater.help;
    }
}
