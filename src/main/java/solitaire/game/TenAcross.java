/*
 * Runs a ten-column game with two reserve cells: any card moves with all cards after it, columns
 * build down with kings on empty ones, and a column counts toward the win when empty or a 13-card
 * same-suit descending run. The "reserves" option decides whether cards may be put on the cells.
 * preScore finds a column small enough to park wholly in the empty cells, score rates that move
 * highest, and scoreImpl, shared with Scorpion, rates the rest.
 */
package solitaire.game;

import java.util.Map;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/** Ten Across */
public final class TenAcross extends Game
{
	private static final int TS = 0, TE = 10;
	private static final int RS = TE, RE = RS+2;
	
	public static final String[][] OPTIONS = {
			{ "reserves", "reusable:true", "not reusable:false" },
		};
	
	private boolean reserves;
	
	public TenAcross()
	{
	}
	
	@Override
	protected void setUpField( final Map<String,String> settings)
	{
		reserves = Boolean.parseBoolean( settings.get(OPTIONS[0][0]));
	}
	
	@Override
	protected Terms[] createTableTerms()
	{
		final var terms = new Terms[RE];
		
		new Terms.Creater( TBL, 1, 3)
			.areaSize( -5)
			.pickTerms( Terms.BooTI.fix(true))
			.pickLen( Terms.IntTI.allAfter())
			.putMax( 52)
			.putTerms( Terms.Build.DOWN, Terms.Build.KING)
			.winTerms( TenAcross::winTermsTbl)
			.createTerms( TS, TE, terms);
		
		(reserves ?
			new Terms.Creater( RSV, 2, 1)
				.putTerms( Terms.Build.ANY) :
			new Terms.Creater( RSV, 2, -1)
		).createTerms( RS, RE, terms);
		
		return terms;
	}
	
	static boolean winTermsTbl( final Tablet table, final int tableIdx)
	{
		// Any size other than 0 or 13 fails at once without walking the cards.
		final int cnt = table.size( tableIdx);
		return cnt == 0 ||
				cnt == 13 &&
				Terms.sigma( table, table.lookHead( tableIdx),
						Cards::sameSuitDec);
	}

	/** Returns a tableau column whose cards fit into the empty reserves, or -1. */
	@Override
	protected Object preScore( final Tablet table, final int level)
	{
		// Without reusable reserves, or with no reserve empty, no column qualifies.
		if( reserves)
		{
			int e = 0;
			for( int i = RS; i < RE; i++)
			{
				if( table.isEmpty(i)) e++;
			}
			if( e > 0)
			{
				int k = -1;
				// Finds the single column whose lookHead is -1; a second such column cancels the
				// search.
				for( int i = TS, j = table.lookHead( i); i < TE; i++, j = table.lookHead( i))
				{
					if( j == -1)
					{
						if( k >= 0) { k = -1; break; }
						else k = i;
					}
				}
				if( k >= 0)
				{
					int t = 0;
					// Counts from the tail and stops once the count passes e, so t <= e means the
					// whole column fits: with e = 2, a two-card column ends at t = 2 and
					// qualifies, while a three-card column stops at t = 3 and does not.
					for( int j = table.tail( k); 0 <= j && ++t <= e; j = table.lookPrev( j)) ;
					if( t <= e)
						return k;
				}
			}
		}
		return -1;
	}
	
	@Override
	protected int score( final Tablet table, final int card, final int from, final int lt,
			final int pickLen, final int to, final int tt,
			final Object preScore, final int level)
	{
		final int fitColumn = (Integer)preScore;
		// Moving from that column into a reserve gets the top score; a fitColumn of -1 matches no
		// place.
		if( fitColumn == from && table.code( to) == RSV)
			return limitScore;
		
		return scoreImpl( table, card, from, lt, pickLen, to, tt, TS, RE);
	}
	
	static int scoreImpl( final Tablet table, final int card, final int from, final int lt,
			final int pickLen, final int to, final int tt,
			final int placeFrom, final int placeTo)
	{
		final int fcode = table.code( from);
		final int tcode = table.code( to);
		int sc = table.pickValue( from) + table.putValue( to);
		// Moves with lt and tt both zero score 0, except reserve-to-tableau moves, which keep
		// their base.
		if( !(fcode == RSV && tcode == TBL) && lt == 0 && tt == 0) return 0;
		if( fcode == TBL && lt == 0 && tcode != RSV && table.virgin( card))
			sc++;
		if( fcode == TBL)
		{
			// If a card stays under the moved one, finding the next lower card of its suit
			// elsewhere in placeFrom..placeTo adds 1 and returns early; for example, leaving a 7
			// starts a search for the 6 of that suit, and a leftover ace starts none. Emptying a
			// column, where lookPrev gives exactly -1, adds 2.
			final int lp = table.lookPrev( card);
			if( lp >= 0)
			{
				final int ls = table.suit( lp);
				final int wr = table.rank( lp)-1;
				if( wr > 0)
					for( int i = placeFrom; i < placeTo; i++)
					{
						if( i == from) continue;
						for( int c = table.lookTail( i); c >= 0; c = table.lookPrev( c))
						{
							if( table.rank( c) == wr &&
								table.suit( c) == ls)
								return sc+1;
						}
					}
			}
			else if( lp == -1)
				sc += 2;
		}
		return sc;
	}
	
	@Override
	protected void start( final Tablet table, final int dealer)
	{
		// In five rounds over ten columns, a card is face up when its column is within up of the
		// left edge or down of the right, and this window widens each round. So columns 0 and 9
		// are all face up, columns 4 and 5 get only their last card up, and the final two cards go
		// face up to the reserves.
		int up = 0, down = 9;
		for( int j = 0; j < 5; j++, up++, down--)
		{
			for( int i = TS; i < TE; i++)
			{
				if( i <= up || i >= down)
					turnTail( table, dealer, 1);
				moveTail( table, dealer, i);
			}
		}
		for( int i = RS; i < RE; i++)
		{
			turnTail( table, dealer, 1);
			moveTail( table, dealer, i);
		}
	}
	
	@Override
	public void setPositionOfTablePlaces( final Rectangle[] places, final double spacing)
	{
		final double[] ys = new double[2];
		// The reserves take the top left, and the tableau row goes below them at ys[1].
		arrangeH( places, RS, RE, 0, 0, spacing, ys);
		arrangeH( places, TS, TE, 0, ys[1], spacing, ys);
	}
}
