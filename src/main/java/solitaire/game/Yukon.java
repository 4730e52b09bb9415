/*
 * Plays a seven-column game where any card moves with all cards after it, columns build with
 * Terms.Build.ALT_DOWN, kings go on empty columns, and four foundations build up from aces.
 * preScore packs per-suit figures from Games into one array, and score reads it to force
 * foundation moves and to weigh what each move uncovers.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/** Yukon */
public final class Yukon extends Game
{
	private static final int TS = 0, TE = 7, FS = TE, FE = FS+4;
	
	public Yukon()
	{
	}
	
	@Override
	protected Terms[] createTableTerms()
	{
		final var terms = new Terms[FE];
		
		new Terms.Creater( TBL, 1, 1)
			.areaSize( -6)
			.pickTerms( Terms.BooTI.fix(true))
			.pickLen( Terms.IntTI.allAfter())
			.putMax( 52)
			.putTerms( Terms.Build.ALT_DOWN, Terms.Build.KING)
			.createTerms( TS, TE, terms);
		
		new Terms.Creater( FND, -1, 2)
			.putTerms( Terms.Build.UP, Terms.Build.ACE)
			.createTerms( FS, FE, terms);
		
		return terms;
	}
	
	@Override
	protected Object preScore( final Tablet table, final int level)
	{
		final int[] nf = Games.expectedFnd_UP( table, FS);
		final int[] sf = Games.safeFnd_ALT_DOWN( nf);
		// Entries 0–3 hold expectedFnd_UP per suit and 4–7 hold safeFnd_ALT_DOWN of them, so score
		// reads the second half at 4 plus the suit.
		return new int[]{ nf[0], nf[1], nf[2], nf[3],	sf[0], sf[1], sf[2], sf[3] };
	}
	
	@Override
	protected int score( final Tablet table, final int card, final int from, final int lt,
			final int pickLen, final int to, final int tt,
			final Object preScore, final int level)
	{
		final int[] f = (int[]) preScore;
		final int tcode = table.code( to);
		int sc = table.pickValue( from) + table.putValue( to);
		final int st = table.suit( card);
		final int rk = table.rank( card);
		// A foundation move at or below the suit's safe rank gets the top score.
		if( tcode == FND && rk <= f[4 + st]) return limitScore;
		
		if( lt == 0 && tt == 0) return 0;
		if( lt == 0)
		{
			if( table.virgin( card))
				sc++;
		}
		final int prev = table.lookPrev( card);
		// When the card left behind equals its suit's entry in the first half, and the target is
		// empty or its top card differs from its own suit's entry, the move scores just below the
		// top. An emptied column, where lookPrev gives -1, adds 2 instead of the checks below.
		if( prev >= 0)
		{
			final int prevs = table.suit( prev);
			final int prevr = table.rank( prev);
			if( f[prevs] == prevr)
			{
				final int t = table.tail( to);
				if( t < 0 || f[table.suit(t)] != table.rank(t))
					return limitScore-1;
			}
			// Seeks the card that could go next on the card left behind, one rank lower with the
			// other suit parity; for example, a 9 of suit 0 looks for an 8 of odd suit. Moving
			// that very card scores 0, while finding it in another column adds 1.
			final int ftosuit = (prevs+1)%2;
			final int ftorank = prevr-1;
			if( tcode != FND && ftorank > 0)
			{
				if( rk == ftorank && st%2 == ftosuit)
					return 0;
				l: for( int i = 0; i < TE; i++)
				{
					if( i == from) continue;
					for( int l = table.lookTail( i); l >= 0; l = table.lookPrev( l))
					{
						if( table.rank( l) == ftorank && 
								table.suit( l)%2 == ftosuit)
						{
							sc++;
							break l;
						}
					}
				}
			}
		}
		else if( prev == -1)
			sc += 2;
		
		// Adds 1 when the moved run is a build by altColorDec and it lands on an empty column or
		// on a column that is a build from its head.
		if( (tt == 0 || isBuild( table, table.lookHead( to))) &&
				isBuild( table, card))
			sc++;
		
		return sc;
	}
	
	private static boolean isBuild( final Tablet table, final int table_col)
	{
		return Terms.sigma( table, table_col, Cards::altColorDec);
	}
	
	@Override
	protected void start( final Tablet table, final int dealer)
	{
		// Round i gives columns i..6 one card each and turns only column i's card up, so column j
		// holds j face-down cards under one face-up card. Four more rounds add 24 face-up cards to
		// columns 1–6, using all 52.
		for( int i = 0; i < TE; i++)
		{
			for( int j = i; j < TE; j++)
			{
				if( j == i)
					turnTail( table, dealer, 1);
				moveTail( table, dealer, j);
			}
		}
		for( int i = 0; i < 4; i++)
		{
			for( int j = 1; j < TE; j++)
			{
				turnTail( table, dealer, 1);
				moveTail( table, dealer, j);
			}
		}
	}

	@Override
	public void setPositionOfTablePlaces( final Rectangle[] places, final double spacing)
	{
		// The tableau sits one foundation height plus spacing down, and the foundations start at
		// the x of column 3.
		arrangeH( places, TS, TE,
				0, places[TE].getHeight()+spacing, spacing, null);
		arrangeH( places, FS, FE,
				places[3].getX(), 0, spacing, null);
	}
}
