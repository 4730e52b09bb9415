/*
 * Four piles hold Ace to 4 and four foundations start at 2, 4, 6 and 8, with the rest in a stock
 * that deals one card at a time to the waste. Foundation n, counting from 1, climbs n ranks per
 * card and wraps past King. The waste can be turned back into the stock REDEAL times, counted in
 * tablet.extraState, which start resets.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/**<h1>ベッシーロス</h1>
<p><img src="doc-files/BetsyRoss.png"></p>
<section><h2>Flow</h2></section>
The Initial Place is:
<pre><b>{2:5}[A,2,3,4] {6:9}[2,4,6,8] {0}(rest)</b></pre>*/
public final class BetsyRoss extends Game{
	private static final int SS=0, SE=1,
		WS=1, WE=2,
		OS=2, OE=6,
		FS=6, FE=10;
	//Stockの再配り回数
	private static final int REDEAL=2;
	//Place
	@Override protected Terms[] createTableTerms(){
		//{S0}{W1}{O2:6}{F6:10}
		Terms[] ts=new Terms[FE];
		new Terms.Creater(STK).redeal(REDEAL)
			.createTerms(SS,SE,ts);
		new Terms.Creater(WST,1,-1)
			.createTerms(WS,WE,ts);
		new Terms.Creater(OTR).help(Msg.help("BetsyRoss0")).winTerms(1)
			.createTerms(OS,OE,ts);
		//Foundation n番目は n ずつ上がる
		new Terms.Creater(FND,-1,1)
			.partial(0).areaSize(3).putTerms(BetsyRoss::putTermsFnd)
			.help((tb,i)->String.format(Msg.help("BetsyRoss1"),i-FS+1))
			.winTerms(12)
			.createTerms(FS,FE,ts);
		return ts;
	}
	/**Foundation f はTailのランクから f-FS+1 上のカードを受け取る。Kingで終わり。*/
	private static boolean putTermsFnd(Tablet tablet,int x,int v,int f){
		// For example, foundation FS+1 steps by 2, so on a 12 the card 1 becomes 14, and 14-12=2
		// is accepted; a King tail closes the foundation.
		int t=tablet.rank(tablet.tail(f));//Tail rank
		if(t==13) return false;
		int vt=tablet.rank(x); if(vt<t) vt+=13;//wrap
		return vt-t==(f-FS+1);
	}
	//Score
	@Override protected int score(Tablet tablet,int pick,int pf,int pr,int pd,int x,int v,Object o,int level){
		// Fuller foundations score lower; one holding 5 cards gives 8.
		return 13-tablet.size(x);
	}
	//Initial Sequence()
	@Override protected void start(Tablet tablet,int seq){
		tablet.extraState=0;
		dealFour(tablet,seq,1,OS);
		dealFour(tablet,seq,2,FS);
		moveAll(tablet,seq,SS,1);//全てをStockに
	}
	/**
	 * For each i from 1 to 4, the first card of rank i*incr found in seq is turned up and moved to
	 * index 0 of pile s+i-1.
	 */
	private void dealFour(Tablet tablet,int seq,int incr,int s){
		for(int i=1; i<=4; i++){
			int rank=i*incr,n=tablet.size(seq);
			for(int j=0; j<n; j++){
				int ix=tablet.cardId(seq,j);
				if(tablet.rank(ix)==rank){
					turn(tablet,ix,1,1); move(tablet,ix,seq,j,1,s+i-1,0,1); break;
				}
			}
		}
	}
	@Override protected boolean dealable(Tablet tablet){
		return tablet.size(SS)>0 || (tablet.size(WS)>0 && tablet.extraState<REDEAL);
	}
	@Override protected void deal(Tablet tablet,int seq){
		int ss=tablet.size(SS),ws=tablet.size(WS);
		if(ss>0){//Turn SS to WS
			turnTail(tablet,SS,1); moveTail(tablet,SS,WS);
		}else if(ws>0){//Turn WS to SS
			// Once the stock is empty, the whole waste goes back face down and uses up one redeal.
			turnAll(tablet,WS,0); moveAll(tablet,WS,SS,0);
			tablet.extraState++;
		}
	}
	//Position
	@Override public void setPositionOfTablePlaces(Rectangle[] rs,double vd){
		double[] ps={0,0};
		double y=rs[OS].getHeight()+vd,x=0; Rectangle o,f;
		for(int i=0; i<4; i++){
			o=rs[OS+i]; f=rs[FS+i];
			o.setX(x); o.setY(0);
			f.setX(x); f.setY(y);
			x+=f.getWidth()+vd;
		}
		y+=vd+rs[FS].getHeight();
		arrangeH(rs,SS,WE,0,y,vd,ps);
		Rectangle w=rs[WS]; w.setWidth(rs[FE-1].getX()+rs[FE-1].getWidth()-w.getX());
	}
}
