/*
 * Deals all cards face up, with the Aces going to foundations FS..FS+3 and the other 48 cards to
 * thirteen tableau piles. The four foundations from 17 start empty and take the King of their
 * suit. Scoring gives foundation moves limitScore and otherwise sums the place values.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Putter;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/**<h1>ビスレー</h1>
<section><h2>Place</h2></section>
Aは初めからFoundation{13:16}に置かれ、空きFoundation{17:20}にはそのスートのKingを置ける。*/
public final class Bisley extends Game{
	private static final int TS=0, TE=13,
		FS=13, FE=21;
	public Bisley(){
		seekDepth=6;
	}
	//Place
	@Override protected Terms[] createTableTerms(){
		//{T0:13}{F13:21}
		Terms[] ts=new Terms[FE];
		new Terms.Creater(TBL,1,1)
			.areaSize(-3)
			.putTerms(Terms.Build.SERIAL)
			.createTerms(TS,TE,ts);
		new Terms.Creater(FND,-1,4)
			.putTerms(Bisley::fndKing).help(Bisley::helpFnd)
			.winTerms(Terms.BooTI.fix(true))
			.createTerms(FS,FE,ts);
		return ts;
	}
	//Foundation put: King or sameSuitSerial()
	private static boolean fndKing(Tablet tablet,int x,int v,int f){
		int ft=tablet.lookTail(f);
		// An empty foundation at 17+suit takes only the King of that suit; for example, suit 2
		// goes to 19.
		if(ft<0) return tablet.rank(x)==13 && f==17+tablet.suit(x);
		return Cards.sameSuitSerial(tablet,ft,x);
	}
	private static String helpFnd(Tablet tablet,int f){
		if(f>=17) return Msg.help("down","king");
		return Msg.help("up");
	}
	//Score
	@Override protected int score(Tablet tablet,int pick,int pf,int pr,int pd,int x,int v,Object o,int level){
		int vc=tablet.code(x);
		if(vc==FND) return limitScore;
		return tablet.pickValue(pf)+tablet.putValue(x);
	}
	/**Putter.All*/
	@Override protected Putter putterV(){return new Putter.All(this);}
	//Initial Sequence
	@Override protected void start(Tablet tablet,int seq){
		turnAll(tablet,seq,1);
		//AはFoundationへ、他はTableへ
		for(int i=0,k=0,n=tablet.size(seq); i<n; i++){
			int t=tablet.tail(seq);
			if(tablet.rank(t)==1) moveTail(tablet,seq,FS+tablet.suit(t));//Foundation
			else{moveTail(tablet,seq,k%13+(k/13==3 ? 4 : 0)); k++;}//4段目は{4:12}へ
		}
	}
	//Position
	@Override public void setPositionOfTablePlaces(Rectangle[] rs,double vd){
		double[] ps={0,0};
		arrangeH(rs,FS+4,FE,0,0,vd,ps);
		arrangeH(rs,FS,FS+4,0,ps[1],vd,ps);
		arrangeH(rs,TS,TE,0,ps[1],vd,ps);
	}
}
