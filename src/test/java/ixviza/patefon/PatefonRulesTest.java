/*
 * Tests the patefon geometry and neighbour rules on their own. Line's segment crossing, the
 * extension of an aim line to a side wall and the single mirrored bounce are checked with
 * hand-picked numbers in the field's units. The free-neighbour and drop counts are checked on
 * fields set up through PatefonGameTest.board.
 */
package ixviza.patefon;

import static org.junit.Assert.*;

import org.junit.Test;

import ixviza.AppTest;
import ixviza.game.patefon.Line;
import ixviza.game.patefon.Neighbor;
import ixviza.game.patefon.PatefonField;

public class PatefonRulesTest extends AppTest {

	static final int B = PatefonGameTest.B, G = PatefonGameTest.G, R_ = PatefonGameTest.R_;

	@Test
	public void segmentsCrossOnlyWhenEachSplitsTheOther() {
		Line l = new Line(0, 0, 10, 10);
		// Segments cross only where each one splits the other. The crossing diagonals of the
		// square count, while one falling short, one sharing only an endpoint, or a parallel one
		// don't.
		assertTrue(l.isIntersection(0, 10, 10, 0));
		assertFalse(l.isIntersection(0, 10, 4, 6)); // stops short
		assertFalse(l.isIntersection(10, 10, 20, 0)); // touches the end only
		assertFalse(l.isIntersection(0, 1, 10, 11)); // parallel
	}

	@Test
	public void lineExtendsToAWallAndBouncesOffIt() {
		// From (50,67) towards (31,55.5), x changes by -19 and y by -11.5. The expected values put
		// the left wall 38 units away, so y2 = 67 - 23 = 44. The bounce crosses 76 units to the
		// right wall with the slope mirrored, so y3 = 44 - 46 = -2.
		Line l = new Line(50, 67, 31, 55.5f);
		l.extensionLine();
		assertEquals(Line.FIELD_X1, l.x2, 0.001);
		assertEquals(67 - 38 * 11.5f / 19, l.y2, 0.01);
		assertTrue(l.isDoubleLine());
		assertEquals(Line.FIELD_X2, l.x3, 0.001);
		assertEquals(l.y2 - 76 * 11.5f / 19, l.y3, 0.01); // mirrored slope

		// This steep line passes the top of the field before reaching a wall, so there is no
		// bounce.
		Line up = new Line(50, 67, 45, 20);
		up.extensionLine();
		assertTrue(up.y2 < 0);
		assertFalse(up.isDoubleLine()); // above the field's top: no bounce

		// This nearly flat line would meet either wall below the field, so the line is left as
		// given.
		Line low = new Line(50, 67, 40, 66);
		low.extensionLine();
		assertEquals(40, low.x2, 0.001); // both walls below the field: unchanged
	}

	@Test
	public void straightUpShotIsNudgedOffTheVertical() {
		// With x1 equal to x2 the slope would be infinite, so the constructor moves x2 aside. The
		// extension then gives a finite y2 and still crosses a short level segment just above.
		Line l = new Line(50, 67, 50, 30);
		assertNotEquals(l.x1, l.x2, 0);
		l.extensionLine();
		assertTrue(Float.isFinite(l.y2));
		assertTrue(l.isIntersection(45, 20, 55, 20));
	}

	@Test
	public void freeNeighboursAndGroupCount() throws Exception {
		int[] r1 = new int[9], r2 = new int[9];
		r1[0] = R_;
		r1[1] = R_;
		r2[1] = R_;
		r2[7] = R_;
		int[] top = PatefonGameTest.row(B);
		top[2] = R_;
		PatefonField f = PatefonGameTest.board(PatefonGameTest.game(), new int[][] { top, r1, r2 });

		// row 1 is odd: (1, 0) touches (0, 0), (0, 1) above and (2, 0), (2, 1) below
		assertEquals(1, f.getHex(1, 0).getFreeNeighbors().size());
		assertEquals(6, f.getHex(2, 7).getFreeNeighbors().size());
		for (Neighbor n : f.getHex(1, 1).getFreeNeighbors())
			assertTrue(n.getHex().isNone());

		// Drop marks are cleared first. Counting the reds connected to (1,0) finds four, and the
		// separate red at (2,7) isn't marked.
		f.deleteAllIsDrop();
		assertEquals(4, f.checkDropHexs(f.getHex(1, 0), 1)); // (1,0) (1,1) (2,1) and (0,2) above (1,1)
		assertFalse(f.getHex(2, 7).isDrop());

		// the bottom row's missing neighbours below count as free: a shot there ends the game
		PatefonField full = PatefonGameTest.board(PatefonGameTest.game(), new int[][] {
				top, top, top, top, top, top, top, top, top });
		// On a full field the bottom-middle piece has no row below, and its two missing neighbours
		// there count as free.
		assertEquals(2, full.getHex(8, 4).getFreeNeighbors().size());
	}
}
