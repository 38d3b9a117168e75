/*
 * Plays the patefon shooting game through its screens in portrait. It covers the start and rules
 * screens, shots aimed by touch, removal of groups, loose pieces falling, the field moving down
 * when the move counter runs out, and the end screen. A test reaches the game through the menu,
 * rewrites the hex types with board and sets the queued pieces in nextHexs, so a shot's result
 * doesn't rest on random colours. The field is read by reflection from the activity's private
 * patefonField. Touches are sent at coordinates of the 600x1024 portrait screen, and frames lets
 * the flight and any fall finish.
 */
package ixviza.patefon;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.ixviza.R;

import ixviza.AppTest;
import ixviza.activity.StartAct;
import ixviza.activity.patefon.PatefonEndGameAct;
import ixviza.activity.patefon.PatefonGameAct;
import ixviza.activity.patefon.PatefonHelpAct;
import ixviza.activity.patefon.PatefonStartAct;
import ixviza.game.patefon.HexagonType;
import ixviza.game.patefon.PatefonField;

public class PatefonGameTest extends AppTest {

	/**
	 * R_ keeps the red type apart from the R resource class.
	 */
	static final int B = HexagonType.BLUE, G = HexagonType.GREEN, R_ = HexagonType.RED, Y = HexagonType.YELLOW;

	/** The menu's Play on the boy theme: the patefon start screen, in portrait. */
	static PatefonStartAct startScreen() {
		StartAct start = launch();
		start.findViewById(R.id.btn_play).performClick();
		Intent intent = nextStarted(start);
		// The menu runs in landscape; the qualifiers switch to portrait only afterwards, so the
		// patefon screens are built in portrait.
		RuntimeEnvironment.setQualifiers("+port");
		return Robolectric.buildActivity(PatefonStartAct.class, intent).setup().get();
	}

	static PatefonGameAct game() {
		PatefonStartAct s = startScreen();
		s.findViewById(R.id.btn_patefon_start_play).performClick();
		return Robolectric.buildActivity(PatefonGameAct.class, nextStarted(s)).setup().get();
	}

	static PatefonField field(PatefonGameAct game) throws Exception {
		Field f = PatefonGameAct.class.getDeclaredField("patefonField");
		f.setAccessible(true);
		return (PatefonField) f.get(game);
	}

	/** Rows of types from the top; the rest of the field is empty. */
	static PatefonField board(PatefonGameAct game, int[][] rows) throws Exception {
		// Assumes a 9x9 field, and rows not given are set to 0, which the tests treat as empty.
		// findAllFreeNeighbors then recomputes each hex's free neighbours from the new types,
		// which landing and group checks read.
		PatefonField f = field(game);
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				f.getHex(i, j).setHexagonType(i < rows.length ? rows[i][j] : 0);
		f.findAllFreeNeighbors();
		return f;
	}

	static int[] row(int type) {
		int[] r = new int[9];
		java.util.Arrays.fill(r, type);
		return r;
	}

	static void touch(Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Aims at (x, y) of the 600x1024 screen and lets go; the flight and any drop then run. */
	static void shoot(Activity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
		frames(3000);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startAndRulesScreensLeadToTheGame() {
		PatefonStartAct s = startScreen();
		s.findViewById(R.id.btn_patefon_start_pravila).performClick();
		assertTrue(s.isFinishing());
		Intent rules = nextStarted(s);
		assertEquals(PatefonHelpAct.class.getName(), rules.getComponent().getClassName());

		PatefonHelpAct help = Robolectric.buildActivity(PatefonHelpAct.class, rules).setup().get();
		help.findViewById(R.id.btn_patefon_start_play).performClick();
		assertEquals(PatefonGameAct.class.getName(), nextStarted(help).getComponent().getClassName());
		PatefonHelpAct help2 = Robolectric.buildActivity(PatefonHelpAct.class, rules).setup().get();
		help2.findViewById(R.id.btn_patefon_help_vmenu).performClick();
		assertTrue(help2.isFinishing());
		assertNull(nextStarted(help2));

		PatefonStartAct s2 = Robolectric.buildActivity(PatefonStartAct.class).setup().get();
		s2.findViewById(R.id.btn_patefon_start_play).performClick();
		assertEquals(PatefonGameAct.class.getName(), nextStarted(s2).getComponent().getClassName());
	}

	@Test
	public void straightShotSticksBelowTheFieldAndQueueMovesOn() throws Exception {
		PatefonGameAct game = game();
		PatefonField f = board(game, new int[][] { row(B), row(G), row(B) });
		// The piece at index 1 is the one fired next. After the shot, index 1 is expected to hold
		// what index 2 held, so the queue has moved on by one.
		f.nextHexs.get(1).setHexagonType(Y);
		f.nextHexs.get(2).setHexagonType(R_);
		// (300, 400) is straight above the middle of the 600 px width, so the shot flies up column
		// 4. It sticks at (3,4), just below the three full rows.
		touch(game, MotionEvent.ACTION_DOWN, 300, 400);
		frames(100);
		assertTrue(f.getHex(3, 4).isNone()); // aiming alone fires nothing
		touch(game, MotionEvent.ACTION_UP, 300, 400);
		frames(3000);
		assertEquals(Y, f.getHex(3, 4).getHexagonType());
		assertEquals(R_, f.nextHexs.get(1).getHexagonType());
		// A shot that removes nothing is expected to bring the counter to 9 in a new game, while
		// one that removes a group leaves it at 10.
		assertEquals("9", text(game, R.id.patefon_game_action_count));
	}

	@Test
	public void shotBouncesOffTheLeftWall() throws Exception {
		PatefonGameAct game = game();
		PatefonField f = board(game, new int[][] { row(B), row(G), row(B) });
		f.nextHexs.get(1).setHexagonType(Y);
		// towards the left wall at about 44% of the field: only the bounce reaches the pieces
		shoot(game, 186, 742);
		int landed = -1;
		for (int j = 0; j < 9; j++)
			if (!f.getHex(3, j).isNone()) landed = j;
		assertTrue("landed at " + landed, landed >= 3 && landed <= 5);
		assertEquals(Y, f.getHex(3, landed).getHexagonType());
	}

	@Test
	public void groupOfThreeIsRemovedAndLoosePiecesFall() throws Exception {
		PatefonGameAct game = game();
		int[] r1 = new int[9], r2 = new int[9], r3 = new int[9];
		r1[4] = R_;
		r2[4] = R_;
		// Reds at (1,4) and (2,4), with a green at (3,3) held only by (2,4). A red shot straight
		// up sticks at (3,4) and makes a group of three.
		r3[3] = G; // hangs from (2,4) alone
		PatefonField f = board(game, new int[][] { row(B), r1, r2, r3 });
		f.nextHexs.get(1).setHexagonType(R_);
		shoot(game, 300, 400);
		// The three reds go and the green, left hanging, falls. The top blue row stays, the score
		// reads 90 and the counter stays at 10.
		assertTrue(f.getHex(1, 4).isNone());
		assertTrue(f.getHex(2, 4).isNone());
		assertTrue(f.getHex(3, 4).isNone());
		assertTrue(f.getHex(3, 3).isNone());
		assertEquals(B, f.getHex(0, 4).getHexagonType());
		assertEquals("90", text(game, R.id.patefon_game_score));
		assertEquals("10", text(game, R.id.patefon_game_action_count));
	}

	@Test
	public void missBelowZeroMovesFieldDownTwoRows() throws Exception {
		PatefonGameAct game = game();
		PatefonField f = board(game, new int[][] { row(B), row(G) });
		// With the counter at 0, a miss takes it below zero. The field moves down two rows: old
		// row 0 is now row 2 and old row 1 is row 3. Rows 0 and 1 are filled with new pieces and
		// the counter goes back to 10.
		f.setActionCount(0);
		f.nextHexs.get(1).setHexagonType(Y);
		shoot(game, 300, 400);
		assertEquals(B, f.getHex(2, 0).getHexagonType());
		assertEquals(G, f.getHex(3, 8).getHexagonType());
		for (int j = 0; j < 9; j++) {
			assertFalse(f.getHex(0, j).isNone());
			assertFalse(f.getHex(1, j).isNone());
		}
		assertEquals("10", text(game, R.id.patefon_game_action_count));
	}

	@Test
	public void fieldAtTheBottomEndsTheGameAndOkPlaysAgain() throws Exception {
		PatefonGameAct game = game();
		int[][] rows = new int[8][];
		for (int i = 0; i < 8; i++) rows[i] = row(i % 2 == 0 ? B : G);
		PatefonField f = board(game, rows);
		// Eight full rows plus the move down from the miss bring the field to the bottom. The 240
		// points are expected to carry to the end screen.
		f.addScore(240);
		f.setActionCount(0);
		f.nextHexs.get(1).setHexagonType(Y);
		shoot(game, 300, 400);
		assertTrue(game.isFinishing());
		Intent end = nextStarted(game);
		assertEquals(PatefonEndGameAct.class.getName(), end.getComponent().getClassName());
		PatefonEndGameAct endAct = Robolectric.buildActivity(PatefonEndGameAct.class, end).setup().get();
		assertEquals("240", text(endAct, R.id.patefon_end_game_score));
		endAct.findViewById(R.id.btn_patefon_ok).performClick();
		assertTrue(endAct.isFinishing());
		// OK on the end screen closes it and starts a new game screen.
		assertEquals(PatefonGameAct.class.getName(), nextStarted(endAct).getComponent().getClassName());
	}

	@Test
	public void shotBelowTheFullFieldEndsTheGame() throws Exception {
		PatefonGameAct game = game();
		// All nine rows are full, so the shot can stop only below the last row, which ends the
		// game.
		int[][] rows = new int[9][];
		for (int i = 0; i < 9; i++) rows[i] = row(i % 2 == 0 ? B : G);
		board(game, rows);
		shoot(game, 300, 400);
		assertEquals(PatefonEndGameAct.class.getName(), nextStarted(game).getComponent().getClassName());
	}

	@Test
	public void menuClosesAndHelpOpensRules() {
		PatefonGameAct game = game();
		// Help on the game screen closes the game and opens the rules; the vmenu button on a
		// second game screen only closes it.
		game.findViewById(R.id.btn_patefon_game_help).performClick();
		assertTrue(game.isFinishing());
		assertEquals(PatefonHelpAct.class.getName(), nextStarted(game).getComponent().getClassName());
		PatefonGameAct game2 = Robolectric.buildActivity(PatefonGameAct.class).setup().get();
		game2.findViewById(R.id.btn_patefon_game_vmenu).performClick();
		assertTrue(game2.isFinishing());
	}
}
