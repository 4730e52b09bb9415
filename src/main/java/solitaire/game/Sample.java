/*
 * Defines a demonstration game with eight tableau columns using Terms.Build.ALT_DOWN, a stock
 * dealt one card at a time to a single waste, and four foundations built up from aces. start lays
 * out the cards, deal turns stock cards, and score rates each candidate move from the pick and put
 * values of its places. Place indices run tableau 0–7, stock 8, waste 9 and foundations 10–13.
 */
package solitaire.game;

import java.util.Map;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/** 見本 */
public final class Sample extends Game
{
	/**
	 * The half-open ranges chain together, and FE (14) is the place count that sizes the terms
	 * array.
	 */
	private static final int TS = 0, TE = 8;
	private static final int SS = TE, SE = SS+1;
	private static final int WS = SE, WE = WS+1;
	private static final int FS = WE, FE = FS+4;
	
	public static final String[][] OPTIONS = {
			{ "dummy", "1", "3" },
		};
	
	private int dummy;
	
	public Sample()
	{
	}
	
	@Override
	protected void setUpField( final Map<String,String> settings)
	{
		dummy = Integer.parseInt( settings.get(OPTIONS[0][0]));
	}
	
	@Override
	protected Terms[] createTableTerms()
	{
		final var terms = new Terms[FE];
		
		new Terms.Creater( TBL, 1, 2)
			.areaSize( -5)
			.pickTerms( Terms.Build.ALT_DOWN)
			.putMax( 52)
			.putTerms( Terms.Build.ALT_DOWN, Terms.Build.ANY)
			.createTerms( TS, TE, terms);

		new Terms.Creater( STK)
			.redeal( 99)
			.createTerms( SS, SE, terms);

		new Terms.Creater( WST, 1, -1)
			.createTerms( WS, WE, terms);

		new Terms.Creater( FND, -1, 4)
			.putTerms( Terms.Build.UP, Terms.Build.ACE)
			.createTerms( FS, FE, terms);
		
		return terms;
	}
	
	@Override
	protected int score( final Tablet table, final int card, final int from, final int lt,
			final int pickLen, final int to, final int tt,
			final Object preScore, final int level)
	{
		// Within one kind of place, a move scores 0 when lt and tt are both zero. It also scores 0
		// when the card left under the moved card has the same rank as look(to, tt-1) on the
		// target, so such shuffles between columns earn nothing.
		if( table.code( from) == table.code(to))
		{
			if( lt == 0 && tt == 0) return 0;
			final int lp = table.lookPrev( card);
			final int l = table.look( to, tt-1);
			if( 0 <= lp && 0 <= l && 
				table.rank(lp) == table.rank(l))
				return 0;
		}
		return table.pickValue( from) + table.putValue( to);
	}
	
	@Override
	protected void postCommand( final Tablet table, final Command cmd, final int[] prevArgs)
	{
	}
	
	@Override
	protected void start( final Tablet table, final int dealer)
	{
		// Thirty-two cards go round-robin face up, four per column, and the other 20 go face up to
		// the stock.
		final int num = 32;
		for( int i = 0; i < num; i++)
		{
			turnTail( table, dealer, 1);
			moveTail( table, dealer, i%TE);
		}
		moveAll( table, dealer, SS, 1);
	}
	
	@Override
	protected void deal( final Tablet table, final int place)
	{
		// The stock is never refilled, so once it is empty dealing does nothing.
		if( table.isEmpty(SS)) return;
		turnTail( table, SS, 1);
		moveTail( table, SS, WS);
	}

	@Override
	public void setPositionOfTablePlaces( final Rectangle[] places, final double spacing)
	{
		double[] ys = new double[2];
		// Stock and waste share the top row, and ys[1] from that call becomes the tableau's y; the
		// foundations start at the x of tableau column 4, above the right half.
		arrangeH( places, SS, WE, 0, 0, spacing, ys);
		arrangeH( places, TS, TE, 0, ys[1], spacing, ys);
		final double x = places[4].getX();
		arrangeH( places, FS, FE, x, 0, spacing, ys);
	}
}
