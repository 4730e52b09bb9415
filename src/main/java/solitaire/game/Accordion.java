package solitaire.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Picker;
import solitaire.logic.Putter;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/**<h1>アコーディオン</h1>
<p><img src="doc-files/Accordion.png">
<section><h2>Overall</h2></section>
 A Pile can be moved onto the Pile one or three positions before it
 when their Tail Cards have the same suit or the same rank.
<section><h2>Place</h2></section>
 Only the Table is.
 <dl><dt><code>preCommand()</code></dt><dd> picks the Head Card.</dd></dl>
<section><h2>Table</h2></section>
 <dl><dt>{0:51}</dt><dd>for Piles</dd>
 	<dt><code>pickTerms()</code></dt><dd> isHead()</dd>
 	<dt><code>putTerms()</code></dt><dd> putMax(52) && (1 or 3 before) && (sameSuit() or sameRank())</dd></dl>
<section><h2>Flow</h2></section>
 The Initial Place is:
 <pre><b>{0}[0]...{51}[51]</b></pre>*/
public final class Accordion extends Game{
	/**
	 * Piles occupy places 0 to 51, one place per card in the deck.
	 */
	private static final int TS=0, TE=52;
	public Accordion(){
		seekDepth=4;
	}
	//Option
	private int endingPiles;
	public static final String[][] OPTIONS={
		{"ending piles","4","3","2","1"}
	};
	@Override protected void setUpField(Map<String,String> opt){
		endingPiles=Integer.parseInt(opt.get(OPTIONS[0][0]));
	}
	@Override protected Terms[] createTableTerms(){
		Terms[] ts=new Terms[TE];
		new Terms.Creater(TBL,1,1)
			.pickTerms(Terms.BooTI.isHead()).pickLen(Terms.IntTI.allAfter())
			.putMax(TE).putTerms(Accordion::putTermsTbl).help(Msg.help("Accordion"))
			.createTerms(TS,TE,ts);
		return ts;
	}
	private static boolean putTermsTbl(Tablet tablet,int ix,int len,int x){
		// d is how many places back the target pile lies. x is reused to hold the target's tail
		// card. For example, moving pile 7 onto pile 4 gives d=3.
		int p=tablet.place(ix),t=tablet.tail(p),d=p-x; x=tablet.tail(x);
		return (d==1 || d==3) && (Cards.sameSuit(tablet,t,x) || Cards.sameRank(tablet,t,x));
	}
	//P Place
	@Override protected Picker pickerP(){return new AccordionPicker();}
	@Override protected Putter putterP(){return new AccordionPutter();}
	//V Place
	@Override protected Picker pickerV(){return new AccordionPicker();}
	@Override protected Putter putterV(){return new AccordionPutter();}
	//Score
	@Override protected int score(Tablet tablet,int pick,int pf,int pr,int pd,int x,int v,Object o,int level){
		return 1;
	}
	@Override protected int tableScore(Tablet tablet,int level){
		List<int[]> cs=new ArrayList<>();
		super.findPlayables(tablet,pickerV(),putterV(),cs);
		// Ten points for each playable move found.
		return cs.size()*10;
	}
	//移動後に空いた列を詰める
	@Override protected void postMove(Tablet tablet,int[] com){
		// The vest search calls this for every move it tries, so the piles shift as in
		// postCommand but by transfer, which records no action.
		for(int i=com[SL]+1; i<TE && !tablet.isEmpty(i); i++)
			while(!tablet.isEmpty(i)) transfer(tablet,i,0,i-1,tablet.size(i-1));
	}
	//AccordionPicker
	public static class AccordionPicker implements Picker{
		private Tablet tablet;
		private int end,place;
		@Override public void initPlaces(Tablet tb){
			tablet=tb;
			// end is the last non-empty pile. Piles are kept packed from 0, so every place up to
			// end holds a pile. With no cards at all, end is -1 and next() returns -1 at once.
			end=TE-1; while(end>=0 && tablet.isEmpty(end)) end--;
			place=0;
		}
		@Override public int next(){
			// Yields the head card of each pile, so a pick always moves a whole pile.
			return place<=end ? tablet.head(place++) : -1;
		}
	}
	//AccordionPutter
	public static class AccordionPutter implements Putter{
		private Tablet tablet;
		private int[] places; private int px;
		@Override public void initPlaces(Tablet tb){tablet=tb;}
		@Override public void initLoop(int pick){
			int pl=tablet.place(pick);
			// The targets are one and three places back. Piles 1 and 2 have only one place back,
			// and pile 0 has none.
			if(pl>=3){places=new int[]{pl-3,pl-1};}
			else if(pl==0){places=new int[]{};}
			else{places=new int[]{pl-1};}
			px=0;
		}
		@Override public int next(){
			return px<places.length ? places[px++] : -1;
		}
	}
	//Cmd
	@Override protected Game.Command preCommand(Tablet tablet,Game.Command command,int[] com){
		if(command==Game.Command.PICK){
			int p=com[0],pl=tablet.place(p);
			// Whatever card was clicked, the pick becomes the head of its pile, so the whole pile
			// moves.
			com[0]=tablet.head(pl);
		}
		return command;
	}
	//#postCommand
	@Override protected void postCommand(Tablet tablet,Game.Command command,int[] com){
		if(com==null) return;
		// Each pile after com[SL] shifts one place left, stopping at the first empty place, which
		// closes the gap the move left.
		for(int i=com[SL]+1; i<TE; i++){
			if(tablet.isEmpty(i)) break;
			moveAll(tablet,i,i-1,1);
		}
	}
	//#win
	@Override protected boolean win(Tablet tablet,int playableCount){
		// Piles stay packed, so an empty place endingPiles means at most endingPiles piles remain.
		// With 4, only piles 0 to 3 may hold cards.
		return playableCount==0 && tablet.size(endingPiles)==0;
	}
	//Initial Sequence
	@Override protected void start(Tablet tablet,int seq){
		turnAll(tablet,seq,1);
		//(TS,TE)
		for(int i=TS,n=TE; i<n; i++) moveTail(tablet,seq,i);
	}
	//#markImpl Head Cardにする。
	@Override protected int markImpl(int x){
		Tablet tablet=currentTablet();
		int p=tablet.place(x);
		// A card that is on no place marks as 0.
		return p<0 ? 0 : super.markImpl(tablet.head(p));
	}
	@Override public int handSizeByCard(){return 1;}
	//Position
	@Override public void setPositionOfTablePlaces(Rectangle[] rs,double vd){
		double[] ps={0,0};
		int s,e;
		// Four rows of 13 places.
		for(s=TS,e=s+13; s<TE; s+=13,e+=13)
			arrangeH(rs,s,e,0,ps[1],vd,ps);
	}
}
