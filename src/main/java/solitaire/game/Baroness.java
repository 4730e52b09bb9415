/*
 * Five tableau piles take cards that make thirteen with their tail. After each such move,
 * postCommand sends that pair to the single foundation, which also takes a King on its own. The
 * stock deals one card onto each pile. The score favours moves that leave a new thirteen pair or a
 * King ready to clear.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class Baroness extends Game{
	private static final int TS=0, TE=5,
		SS=5, SE=6,
		FS=6, FE=7;
	//Place
	@Override protected Terms[] createTableTerms(){
		//{T0:5}{S5}{F6}
		Terms[] ts=new Terms[FE];
		new Terms.Creater(TBL,1,1)
			.areaSize(-5)
			.putTerms(Terms.Build.THIRTEEN,Terms.Build.ANY)
			.createTerms(TS,TE,ts);
		new Terms.Creater(STK).redeal(0)
			.createTerms(SS,SE,ts);
		new Terms.Creater(FND,-1,8)
			.putTerms((tablet,x,v,p)->tablet.rank(x)==13).winTerms(52)
			.createTerms(FS,FE,ts);
		return ts;
	}
	//Score
	@Override protected int score(Tablet tablet,int pick,int pf,int pr,int pd,int x,int v,Object o,int level){
		int score=tablet.pickValue(pf)+tablet.putValue(x),vc=tablet.code(x);
		if(vc==FND) return limitScore;
		if(pr==0 && v==0) return 0;
		if(v==0) score--;
		if(pr>0) score++;
		if(v>1) score++;
		//+2:移動後に十三の組が作れる
		int pm=tablet.rank(pick),pmt=pr==0 ? 0 : tablet.rank(tablet.prev(pick));
		int vt=v<=1 ? 0 : tablet.rank(tablet.prev(tablet.tail(x)));
		if(pmt>0 && vt==0 && pmt+pm==13) score+=2;
		else if(open13(tablet,pmt,vt,pf,x)) score+=2;
		return score;
	}
	//13 exists with pm>0
	private static boolean open13(Tablet tablet,int pmt,int vt,int pf,int x){
		// A King left showing on either pile can go straight to the foundation, so it counts as an
		// open pair.
		if(pmt==13 || vt==13) return true;
		//pick-Table
		if(pmt>0){
			for(int i=0; i<TE; i++){
				if(i==pf) continue;
				int it;
				if(i==x) it=vt;
				else{it=tablet.tail(i); if(it<0) continue; it=tablet.rank(it);}
				if(it==13) continue;
				if(pmt+it==13) return true;
			}
		}
		//Table-v
		if(vt>0){
			for(int i=0; i<TE; i++){
				if(i==x) continue;
				int it;
				if(i==pf) it=pmt;
				else{it=tablet.tail(i); if(it<0) continue; it=tablet.rank(it);}
				if(it==13) continue;
				if(vt+it==13) return true;
			}
		}
		return false;
	}
	//#postCommand 十三にする
	@Override protected void postCommand(Tablet tablet,Game.Command cmd,int[] com){
		// Moves to the foundation and commands that did nothing are left alone; otherwise the
		// destination's top two cards, the one put and the one under it, go to the foundation
		// together.
		if(com==null || com[DL]==FS) return;//未実行
		if(tablet.size(com[DL])<2) return;//接続なし
		moveTail(tablet,com[DL],2,FS);
	}
	//Initial Sequence
	@Override protected void start(Tablet tablet,int seq){
		for(int i=TS,n=TE; i<n; i++){
			turnTail(tablet,seq,1);
			moveTail(tablet,seq,i);
		}
		moveAll(tablet,seq,SS,1);
	}
	//SS to Table
	@Override protected void deal(Tablet tablet,int seq){
		if(tablet.isEmpty(SS)) return;
		int min=Math.min(TE,tablet.size(SS));
		for(int i=0; i<min; i++){
			turnTail(tablet,SS,1);
			moveTail(tablet,SS,TS+i);
		}
	}
	//Position
	@Override public void setPositionOfTablePlaces(Rectangle[] rs,double vd){
		double[] ps={0,0};
		arrangeH(rs,SS,SE,0,0,vd,ps);
		arrangeH(rs,TS,TE,0,ps[1],vd,ps);
		arrangeH(rs,FS,FE,rs[4].getX(),0,vd,ps);
	}
}
