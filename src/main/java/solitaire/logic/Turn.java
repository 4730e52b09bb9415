/*
 * Records a face change of a run of cards: its place, its first card's order, its length and the
 * new face value, as produced by Tablet.turn.
 */
package solitaire.logic;

/** カードの表裏状態の変更。 */
public final class Turn extends Action{

	/** 影響したカードの場所。 */
	public final int sl;
	/** 影響したカードのseqにおける位置。seq value */
	public final int sd;
	/** turn length. */
	public final int ln;

	Turn(int[] allCards, int stateLine, int stateSeq, int faceChange){
		super(allCards);

		this.sl = stateLine;
		this.sd = stateSeq;
		this.ln = allCards.length;
		this.fc = faceChange;
	}

	/** 変更後の表裏の値。 */
	public final int fc;

	/**
	 * reverse the Turn.
	 */
	@Override
	public Turn reverse(){
		// A positive fc reverses to 0, anything else to 1.
		return new Turn(copyOfCs(), sl, sd, fc > 0 ? 0 : 1);
	}

	@Override
	public String toString(Tablet tablet){
		return String.format("Turn:(%2d,%2d)[%s](ln=%d,fc=%d)", sl, sd, tablet.suitRank(cs(0)), ln, fc);

	}
}
