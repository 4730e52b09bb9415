/*
 * Sets up thirteen tableau piles built down in any suit and four foundations built up from Ace,
 * and deals every card face up with Kings sent under the other cards of their pile. Each move is
 * rated for the search by whether it exposes or buries a card the foundations need next, using the
 * ranks that preScore passes in as o.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class BakersDozen extends Game{
	public static final String LONG_NAME="Baker's Dozen";
	private static final int TS=0, TE=13,
		FS=13, FE=17;
	public BakersDozen(){
		seekDepth=5;
	}
	//Place
	@Override protected Terms[] createTableTerms(){
		//{T0:12}{F13:16}
		Terms[] ts=new Terms[FE];
		new Terms.Creater(TBL,1,1)
			.areaSize(-5)
			.putTerms(Terms.Build.ANY_DOWN)
			.createTerms(TS,TE,ts);
		//Foundation
		new Terms.Creater(FND,-1,4)
			.putTerms(Terms.Build.UP,Terms.Build.ACE)
			.createTerms(FS,FE,ts);
		return ts;
	}
	//Score
	@Override protected Object preScore(Tablet tablet,int level){
		return FlowerGarden.preScoreImpl(tablet,FS);
	}
	@Override protected int score(Tablet tablet,int pick,int pf,int pr,int pd,int x,int v,Object o,int level){
		int[] fs=(int[])o;//基準ランク
		int pc=tablet.code(pf),vc=tablet.code(x);
		int score=tablet.pickValue(pf)+tablet.putValue(x);
		// A foundation move of a card ranked at most fs[4] scores limitScore at once.
		if(vc==FND && tablet.rank(pick)<=fs[4]) return limitScore;
		// Only the cards below the picked one are checked, and the +1 is given at most once, for
		// the first card that matches its suit's entry in fs.
		for(int ix=tablet.head(pf); ix>=0 && ix!=pick; ix=tablet.next(ix))
			if(tablet.rank(ix)==fs[tablet.suit(ix)]){score++; break;}//+1:次に必要なカードを掘り出す
		if(vc==FND) return score;
		for(int ix=tablet.head(x); ix>=0; ix=tablet.next(ix))
			if(tablet.rank(ix)==fs[tablet.suit(ix)]){score--; break;}//-1:次に必要なカードを埋める
		//置き先が降順の列
		if(pr>0 && Terms.sigma(tablet,tablet.head(x),Cards::anySuitDec))
			if(tablet.suit(tablet.tail(x))==tablet.suit(pick)) score+=3;//+3:同じスート
			else if(pd<=0 || !Terms.sigma(tablet,tablet.head(pf),Cards::anySuitDec)) score+=2;//+2:元の列は降順でない
		return score;
	}
	//Initial Sequence
	@Override protected void start(Tablet tablet,int seq){
		turnAll(tablet,seq,1);
		//Kingは各列の下に置く
		for(int x=0,n=52; x<n; x++){
			int tail=tablet.tail(seq),f=x%13,end=tablet.size(f);
			// A King dealt to a pile whose tail is not a King goes under it: i counts the Kings
			// already at the start of the pile, so with [K,5] the new King lands at index 1,
			// giving [K,K,5].
			if(end>0 && tablet.rank(tail)==13 && tablet.rank(tablet.tail(f))!=13){
				int i=0; while(i<end && tablet.rank(tablet.look(f,i))==13) i++;
				move(tablet,tail,seq,tablet.size(seq),1,f,i,1);
			}else moveTail(tablet,seq,f);
		}
	}
	//Position
	@Override public void setPositionOfTablePlaces(Rectangle[] rs,double vd){
		double[] ps={0,0};
		arrangeH(rs,TS,TE,0,rs[FS].getHeight()+vd,vd,ps);
		arrangeH(rs,FS,FE,rs[9].getX(),0,vd,ps);
	}
}
