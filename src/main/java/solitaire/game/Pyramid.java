/*
 * Plays a pairing solitaire. Twenty-eight cards form a seven-row pyramid and the rest wait face up
 * in a stock that is dealt to two waste piles. Two free cards whose ranks total 13 are removed
 * together to one foundation, and kings go there alone. createTableTerms wires isTop, pair and
 * isKing in as rules, while preScore, score and postCommand steer and finish each move. deal and
 * dealable share the recycle count kept in table.extraState.
 */
package solitaire.game;

import java.util.Map;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;
import solitaire.util.Util;

/** ピラミッド */
public final class Pyramid extends Game
{
	/**
	 * The ranges are half-open and chained, each starting where the last ends: pyramid 0..27,
	 * stock 28, wastes 29 and 30, foundation 31, and FE (32) is the number of places that sizes
	 * the terms array.
	 */
	private static final int TS = 0, TE = 28;
	private static final int SS = TE, SE = TE+1;
	private static final int WS = SE, WE = WS+2;
	private static final int FS = WE, FE = FS+1;
	private static final int ROWS = 7;
	
	public static final String[][] OPTIONS = {
			{ "redeal", "0", "1", "nolimit:99" },
		};
	
	/**
	 * Allowed recycles, parsed from the "redeal" option; deal and dealable treat 99 as unlimited.
	 */
	private int redeal;
	
	public Pyramid()
	{
	}
	
	protected void setUpField( final Map<String,String> settings)
	{
		redeal = Integer.parseInt( settings.get(OPTIONS[0][0]));
	}
	
	protected Terms[] createTableTerms()
	{
		var terms = new Terms[FE];
		
		new Terms.Creater( TBL, 1, 1)
			.pickTerms( Pyramid::isTop)
			.putTerms( Pyramid::pair)
			.help( Msg.help( "thirteen"))
			.createTerms( TS, TE, terms);
		
		new Terms.Creater( STK)
			.redeal( redeal)
			.createTerms( SS, SE, terms);
		
		new Terms.Creater( WST, 1, 1)
			.putTerms( Pyramid::pair)
			.help( Msg.help( "thirteen"))
			.createTerms( WS, WE, terms);
		
		new Terms.Creater( FND, -1, 1)
			.putTerms( Pyramid::isKing)
			.winTerms( 52)
			.createTerms( FS, FE, terms);
		
		return terms;
	}
	
	/** A card is free when the two cards below it in the pyramid are gone. */
	private static boolean isTop( final Tablet table, final int pos)
	{
		final int place = table.place( pos);
		// Only places below 21 have cards under them, so the bottom row 21..27 is always free. A
		// place p in row r depends on p+r+1 and p+r+2; for example, place 4 in row 2 depends on 7
		// and 8.
		if( place < 21)
		{
			final int row = row( place);
			for( int i = 0, p = place+row+1; i < 2; i++, p++)
			{
				if( ! table.isEmpty(p))
					return false;
			}
		}
		return true;
	}
	
	private static int row( final int place)
	{
		// Cumulative place counts per row, so the first bound above the place gives its row: place
		// 5 is below 6 and lies in row 2, and places 28 and up are rejected.
		final int[] rows = { 1, 3, 6, 10, 15, 21, 28 };
		for( int i = 0; i < rows.length; i++)
		{
			if( place < rows[i])
				return i;
		}
		throw Util.iae( place);
	}
	
	private static boolean pair( final Tablet table, final int pos, final int last, final int to)
	{
		// The partner must be the top card of the target place and itself free, so a covered
		// pyramid card can't be paired and an empty target fails; the ranks must then total 13, as
		// a queen (12) with an ace (1).
		final int dst = table.tail( to);
		if( dst < 0 || !isTop( table, dst))
			return false;
		return table.rank(pos) + table.rank(dst) == 13;
	}
	
	private static boolean isKing( final Tablet table, final int pos, final int last, final int to)
	{
		return table.rank( pos) == 13;
	}
	
	@Override
	protected Object preScore( final Tablet table, final int level)
	{
		// While the stock has cards and a waste slot is open, the "deal" marker makes score rate
		// every move 0.
		return( !table.isEmpty(SS) && (table.isEmpty(WS) || table.isEmpty(WS+1))) ?
				"deal" : "";
	}
	
	@Override
	protected int score( final Tablet table, final int card, final int from, final int lt,
			final int pickLen, final int to, final int tt,
			final Object preScore, final int level)
	{
		if( "deal".equals( preScore)) return 0;
		
		final int rank = table.rank( card);
		if( rank == 13)
			return limitScore;
		
		final int code = table.code( from);
		final int code2 = table.code( to);
		// Base 1, plus 1 for each row neighbour of the source already gone, since by isTop the
		// card above a cleared pair becomes free; rs and rs+r are the row's first and last places,
		// and place 0 has no neighbours. For from=4 (row 2, places 3..5) with place 3 empty, the
		// score is 2.
		int sc = 1;
		if( code == TBL && from != TS)
		{
			final int r = row( from);
			final int rs = (1+r)*r/2;
			if( from != rs && table.isEmpty( from-1))
				sc++;
			if( from != rs+r && table.isEmpty( from+1))
				sc++;
		}
		if( code2 == TBL && to != TS)
		{
			final int r = row( to);
			final int rs = (1+r)*r/2;
			if( to != rs &&
				(table.isEmpty( to-1) || from == to-1))
				sc++;
			if( to != rs+r &&
				(table.isEmpty( to+1) || from == to+1))
				sc++;
		}
		return sc;
	}
	
	@Override
	protected void postCommand( final Tablet table, final Command cmd, final int[] prevArgs)
	{
		// Kings already went to the foundation alone; after a pair, the top two cards of the pile
		// in prevArgs[DL] follow.
		if( prevArgs == null ||
			table.rank( prevArgs[CX]) == 13) return;
		moveTail( table, prevArgs[DL], 2, FS);
	}
	
	@Override
	protected void start( final Tablet table, final int dealer)
	{
		// extraState counts the recycles used in this game.
		table.extraState = 0;
		// The pyramid is filled in place order, one face-up card each, and the other 24 cards go
		// face up to the stock.
		for( int p = TS; p < TE; p++)
		{
			turnTail( table, dealer, 1);
			moveTail( table, dealer, p);
		}
		moveAll( table, dealer, SS, 1);
	}
	
	@Override
	protected boolean dealable( final Tablet table)
	{
		// Redealing stays possible while extraState is below redeal; with 99 the counter never
		// grows, so there is no limit.
		return( !table.isEmpty( SS) || table.extraState < redeal);
	}
	
	@Override
	protected void deal( final Tablet table, final int place)
	{
		// With the stock empty this is a recycle: the first waste's card and then the whole second
		// waste go back face down onto the stock, using one redeal unless unlimited.
		if( table.isEmpty(SS))
		{
			if( !table.isEmpty(WS))
			{
				turnTail( table, WS, 0);
				moveTail( table, WS, SS);
			}
			if( !table.isEmpty(WS+1))
			{
				turnAll( table, WS+1, 0);
				moveAll( table, WS+1, SS, 0);
			}
			if( redeal < 99)
				table.extraState++;
		}
		else
		{
			// Otherwise the first waste's card is pushed onto the second waste before the next
			// stock card is turned onto the first.
			if( !table.isEmpty(WS))
			{
				moveTail( table, WS, WS+1);
			}
			turnTail( table, SS, 1);
			moveTail( table, SS, WS);
		}
	}
	
	@Override
	public void setPositionOfTablePlaces( final Rectangle[] places, final double spacing)
	{
		// dx is half a slot pitch, so each row shifts half a card against the row below; dy is
		// three quarters of a card height, so the rows overlap.
		final double dx = Math.floor(( places[0].getWidth()+spacing)/2);
		final double dy = Math.floor( 3*places[0].getHeight()/4);
		final var r = new double[2];
		// Stock and both wastes stand in a column at the left, and r[0] from that call is the x
		// where the pyramid begins.
		arrangeV( places, SS, FS, 0, 0, spacing, r);
		final double xs = r[0];
		// Row i starts at place i(i+1)/2 with i+1 places and is shifted by ROWS-i-1 half pitches;
		// for example, row 0 is moved six half pitches so it sits centred over the seven-card
		// bottom row.
		for( int i = 0; i < ROWS; i++)
		{
			final int s = i*(1+i)/2;
			arrangeH( places, s, s+1+i,
				xs+dx*(ROWS-i-1), i*dy, spacing, r);
		}
		// The foundation goes at r[0] as left by the last row's arrangeH.
		arrangeH( places, FS, FE, r[0], 0, spacing, r);
	}
}
