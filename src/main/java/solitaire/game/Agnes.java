package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/**<h1>アグネス</h1>
<section><h2>Table Area</h2></section>
 <dl><dt>{0:6}</dt><dd>Tableau: alternate color down, wrapping. An empty Pile takes the base rank of the Tableau.</dd>
 	<dt>{7:13}</dt><dd>Reserve: dealt from the Stock.</dd>
 	<dt>{14}</dt><dd>Stock</dd></dl>
<section><h2>Foundation Area</h2></section>
 <dl><dt>{15:18}</dt><dd>same suit up, wrapping, from the rank of the first Foundation Card.</dd></dl>
<section><h2>Flow</h2></section>
 The Initial Place is:
 <pre><b>{0:6}[1:7] {15}[1] {7:13}[1] {14}(rest)</b></pre>*/
public final class Agnes extends Game{
	private static final int TS=0, TE=7,
		RS=7, RE=14,
		SS=14, SE=15,
		FS=15, FE=19;
	private int baseRankF;//Foundationの基準ランク
	private int baseRankT;//Tableauの基準ランク

	//Place
	@Override protected Terms[] createTableTerms(){
		//{T0:6}{R7:13}{S14}{F15:18}
		Terms[] ts=new Terms[FE];
		String helpT=Msg.help("alt_down_wrap","rankN");
		String helpF=Msg.help("up_wrap","rankN");
		new Terms.Creater(TBL,2,2)
			.areaSize(-5)
			.pickTerms(Terms.Build.ALT_DOWN_WRAP).putMax(52)
			.putTerms(Terms.BooTIII.tailHead(Cards::altColorDecWrap,this::nullRankT))
			.help((tb,ix)->String.format(helpT,baseRankT))
			.createTerms(TS,TE,ts);
		new Terms.Creater(RSV,1,-1)
			.createTerms(RS,RE,ts);
		new Terms.Creater(STK).redeal(0)
			.createTerms(SS,SE,ts);
		new Terms.Creater(FND,0,4)
			.putTerms(Terms.BooTIII.tailHead(Cards::sameSuitIncWrap,this::nullRankF))
			.help((tb,ix)->String.format(helpF,baseRankF))
			.createTerms(FS,FE,ts);
		return ts;
	}
	/*空きFoundationには基準ランクのみ*/
	private boolean nullRankF(Tablet tablet,int tail,int x){
		// An empty Foundation takes only a card of baseRankF. x<0 means there is no card.
		return tail<0 && x>=0 && tablet.rank(x)==baseRankF;
	}
	/*空きTableauには基準ランクのみ*/
	private boolean nullRankT(Tablet tablet,int tail,int x){
		return tail<0 && x>=0 && tablet.rank(x)==baseRankT;
	}
	//Score: Klondikeと同じ
	@Override protected int score(Tablet tablet,int pick,int pf,int pr,int pd,int x,int v,Object o,int level){
		return Klondike.scoreImpl(tablet,pick,pf,pr,pd,x,v,o,level);
	}
	//Initial Sequence
	@Override protected void start(Tablet tablet,int seq){
		for(int i=TS; i<TE; i++){//Tablet 0:7
			// In round i, piles i to 6 each get one card and only pile i's card is turned up. Pile
			// j ends with j+1 cards.
			for(int j=i; j<TE; j++){
				if(i==j) turnTail(tablet,seq,1);
				moveTail(tablet,seq,j);
			}
		}
		turnTail(tablet,seq,1); moveTail(tablet,seq,FS);//Foundation
		for(int i=RS,n=RE; i<n; i++){//Waste 7:14
			turnTail(tablet,seq,1);
			moveTail(tablet,seq,i);
		}
		moveAll(tablet,seq,SS,1);//全てStockに積む
		baseRankF=tablet.rank(tablet.head(FS));//Foundationの基準ランク
		// The Tableau base is one rank below the Foundation base and wraps. A base of 1 gives 13,
		// and a base of 5 gives 4.
		baseRankT=baseRankF==1 ? 13 : baseRankF-1;
	}
	@Override protected void deal(Tablet tablet,int seq){
		// One card goes to each Reserve pile 7 to 13, fewer when the Stock runs short. With 3
		// left, only piles 7 to 9 get a card.
		int m=Math.min(RE,RS+tablet.size(SS));//RE or RS+Stock
		for(int i=RS; i<m; i++){//Waste 7:14
			turnTail(tablet,SS,1);
			moveTail(tablet,SS,i);
		}
	}
	//Position
	@Override public void setPositionOfTablePlaces(Rectangle[] rs,double vd){
		double[] ps={0,0};
		arrangeH(rs,SS,SE,0,0,vd,ps);
		arrangeH(rs,RS,RE,0,ps[1],vd,ps);
		arrangeH(rs,TS,TE,0,ps[1],vd,ps);
		// The Foundations line up with Tableau pile 3.
		arrangeH(rs,FS,FE,rs[3].getX(),0,vd,ps);
	}
}
