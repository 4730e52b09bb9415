/*
 * Sets up a seven-column game where any card is picked with all cards after it, columns build down
 * with kings on empty ones, and a column counts toward the win when empty or holding 13 same-suit
 * descending cards. The win test and move scoring come from TenAcross, with scoring searching only
 * the tableau range; the three stock cards are dealt just once.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/** Scorpion */
public final class Scorpion extends Game
{
	private static final int TS = 0, TE = 7;
	private static final int SS = TE, SE = SS+1;
	
	public Scorpion()
	{
	}
	
	@Override
	protected Terms[] createTableTerms()
	{
		final var terms = new Terms[SE];
		
		new Terms.Creater( TBL, 1, 1)
			.areaSize( -7)
			.pickTerms( Terms.BooTI.fix(true))
			.pickLen( Terms.IntTI.allAfter())
			.putMax( 52)
			.putTerms( Terms.Build.DOWN, Terms.Build.KING)
			.winTerms( TenAcross::winTermsTbl)
			.createTerms( TS, TE, terms);
		
		new Terms.Creater( STK)
			.redeal( 0)
			.createTerms( SS, SE, terms);
		
		return terms;
	}
	
	@Override
	protected int score( final Tablet table, final int card, final int from, final int lt,
			final int pickLen, final int to, final int tt,
			final Object preScore, final int level)
	{
		return TenAcross.scoreImpl( table, card, from, lt, pickLen, to, tt, TS, TE);
	}
	
	@Override
	protected void start( final Tablet table, final int dealer)
	{
		// Seven rounds of seven: round c's card for column r stays face down only when c < 3 and r
		// < 4. So columns 0–3 start with three face-down cards under four face-up ones, and
		// columns 4–6 are all face up; the last three cards form the stock.
		final int num = 49;
		for( int i = 0; i < num; i++)
		{
			final int c = i/7, r = i%7;
			if( c >= 3 || r >= 4)
				turnTail( table, dealer, 1);
			moveTail( table, dealer, r);
		}
		moveAll( table, dealer, SS, 1);
	}
	
	@Override
	protected void deal( final Tablet table, final int place)
	{
		// Each stock card goes face up to the next column from 0, so three cards reach columns 0,
		// 1 and 2.
		final int sz = table.size( SS);
		for( int i = 0; i < sz; i++)
		{
			turnTail( table, SS, 1);
			moveTail( table, SS, TS+i);
		}
	}

	@Override
	public void setPositionOfTablePlaces( final Rectangle[] places, final double spacing)
	{
		final double[] ys = new double[2];
		arrangeH( places, SS, SE, 0, 0, spacing, ys);
		arrangeH( places, TS, TE, 0, ys[1], spacing, ys);
	}
}
