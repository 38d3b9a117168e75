/*
 * Plays the lines game through its screens as a player would. It covers the start screen, a new
 * game, taps on cells, the reset dialog, help, the volume button and the game-over screen. Boards
 * are set up through SavedLinesGame before LinesGameAct is built without an intent. The activity
 * then resumes the given board, score and next three balls instead of random ones. Taps go through
 * dispatchTouchEvent at coordinates of the 1024x600 design, and frames steps the paused
 * choreographer so moves and their animations finish. cell, ballCount and score read the result
 * back from the views.
 */
package ixviza.lines;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ixviza.R;

import ixviza.AppTest;
import ixviza.activity.StartAct;
import ixviza.activity.lines.LinesGameAct;
import ixviza.activity.lines.LinesGameOverAct;
import ixviza.activity.lines.LinesHelpAct;
import ixviza.activity.lines.LinesStartAct;
import ixviza.game.lines.Ball;
import ixviza.game.lines.Cell;
import ixviza.game.lines.GameField;
import ixviza.game.lines.LinesGame;
import ixviza.game.lines.SavedLinesGame;
import ixviza.utils.Prefs;
import ixviza.utils.Sex;

public class LinesGameTest extends AppTest {

	/** The menu's Play on the girl theme: the lines start screen. */
	static LinesStartAct startScreen() {
		// Setting the girl theme after launch makes the menu's Play start the lines screen, and
		// that intent builds it.
		StartAct start = launch();
		Prefs.getInstance().set_sex(Sex.GIRL);
		start.findViewById(R.id.btn_play).performClick();
		return Robolectric.buildActivity(LinesStartAct.class, nextStarted(start)).setup().get();
	}

	/** The start screen's Start: a new game. */
	static LinesGameAct newGame() {
		LinesStartAct ls = startScreen();
		ls.findViewById(R.id.btn_lines_start).performClick();
		// Start finishes the start screen as it opens the game, so going back doesn't return to
		// it.
		assertTrue(ls.isFinishing());
		return Robolectric.buildActivity(LinesGameAct.class, nextStarted(ls)).setup().get();
	}

	/** A saved board (rows of ball types, 0 empty) that the game screen resumes. */
	static LinesGameAct resume(int[][] board, int score) {
		return resume(board, score, new int[] { 1, 2, 3 });
	}

	static LinesGameAct resume(int[][] board, int score, int[] next) {
		// The app starts first, as on a device, before the saved game is filled in. The cells are
		// built only to carry ball types, so their position arguments are 0.
		launch();
		Cell[][] cells = new Cell[8][8];
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++) {
				cells[i][j] = new Cell(RuntimeEnvironment.getApplication(), 0, 0);
				cells[i][j].setBallType(board[i][j]);
			}
		SavedLinesGame.setSaveCells(cells);
		SavedLinesGame.setGamePoint(score);
		SavedLinesGame.setNextBalls(next);
		// No intent is given: the activity resumes the board, score and next balls just stored in
		// SavedLinesGame.
		return Robolectric.buildActivity(LinesGameAct.class).setup().get();
	}

	/**
	 * Matches cells by their stored field row and column rather than by child index, so the order
	 * of the children doesn't matter. It fails if no child matches.
	 */
	static Cell cell(Activity act, int row, int col) {
		ViewGroup field = act.findViewById(R.id.lines_game_field);
		for (int k = 0; k < field.getChildCount(); k++) {
			Cell c = (Cell) field.getChildAt(k);
			if (c.getPos_field_x() == row && c.getPos_field_y() == col) return c;
		}
		throw new AssertionError();
	}

	/**
	 * Selects the ball at (r1, c1) and taps (r2, c2); a move runs a set of animations that ends,
	 * under Robolectric, only well after the tap.
	 */
	static void move(Activity act, int r1, int c1, int r2, int c2) {
		tap(act, r1, c1);
		tap(act, r2, c2);
		frames(3000);
	}

	/** A tap on the cell's centre of the 1024x600 design: the field starts at (390, 12). */
	static void tap(Activity act, int row, int col) {
		// Columns are 71 px wide and rows 72 px high, and the +35 and +36 aim at the cell's
		// centre; y adds 12 px twice before the rows. For example, (0, 0) maps to (425, 60) and
		// (7, 7) to (922, 564).
		float x = 390 + col * 71 + 35, y = 12 + 12 + row * 72 + 36;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap. The 100 ms of frames after it
		// let the selection or move begin.
		act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		frames(100);
	}

	static int ballCount(Activity act) {
		int n = 0;
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				if (cell(act, i, j).getBallType() != Ball.NONE) n++;
		return n;
	}

	static String score(Activity act) {
		return ((Button) act.findViewById(R.id.game_score)).getText().toString();
	}

	static int[][] empty() {
		return new int[8][8];
	}

	/** A full board with no two alike in any line. */
	static int[][] full() {
		int[][] b = new int[8][8];
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				b[i][j] = (i * 2 + j) % 6 + 1;
		return b;
	}

	@Test
	public void startOpensNewGameAndMenuCloses() {
		LinesGameAct game = newGame();
		// A new game starts with three balls on the board, a score of 0 and three previews in the
		// next-ball row.
		assertEquals(3, ballCount(game));
		assertEquals("0", score(game));
		ViewGroup next = game.findViewById(R.id.game_next_layout);
		assertEquals(3, next.getChildCount());
		for (int k = 0; k < 3; k++)
			assertNotNull(next.getChildAt(k).getBackground());

		LinesStartAct ls = startScreen();
		// The start screen's Menu button closes it.
		ls.findViewById(R.id.btn_lines_start_menu).performClick();
		assertTrue(ls.isFinishing());
	}

	@Test
	public void leavingSavesTheBoardAndComingBackResumesIt() {
		LinesStartAct ls = startScreen();
		ls.findViewById(R.id.btn_lines_start).performClick();
		ActivityController<LinesGameAct> left = Robolectric.buildActivity(LinesGameAct.class, nextStarted(ls)).setup();
		int[] balls = new int[64];
		// All 64 types are recorded before leaving. Then Menu is clicked and the activity goes
		// through pause, stop and destroy, as when the user leaves.
		for (int k = 0; k < 64; k++) balls[k] = cell(left.get(), k / 8, k % 8).getBallType();
		left.get().findViewById(R.id.btn_lines_game_menu).performClick();
		left.pause().stop().destroy();

		// A new game screen built without an intent must show the recorded board exactly.
		LinesGameAct again = Robolectric.buildActivity(LinesGameAct.class).setup().get();
		for (int k = 0; k < 64; k++) assertEquals(balls[k], cell(again, k / 8, k % 8).getBallType());
	}

	@Test
	public void selectedBallMovesAlongFreePathAndNewBallsCome() {
		int[][] b = empty();
		b[0][0] = Ball.RED;
		LinesGameAct game = resume(b, 0);
		move(game, 0, 0, 7, 7);
		assertEquals(Ball.RED, cell(game, 7, 7).getBallType());
		// The red reaches (7,7) and three new balls come, giving 1 + 3 = 4 balls. A new ball may
		// land on (0,0), so that cell isn't checked.
		assertEquals(4, ballCount(game)); // the ball left its cell (a new ball may fall there) and 3 new came
	}

	@Test
	public void blockedMoveLeavesBoard() {
		int[][] b = empty();
		b[0][0] = Ball.RED;
		b[0][1] = Ball.GREEN;
		b[1][0] = Ball.BLUE;
		LinesGameAct game = resume(b, 0);
		// The green at (0,1) and the blue at (1,0) shut the red in. The move fails, the board is
		// unchanged and no new balls come.
		move(game, 0, 0, 5, 5);
		assertEquals(Ball.RED, cell(game, 0, 0).getBallType());
		assertEquals(Ball.NONE, cell(game, 5, 5).getBallType());
		assertEquals(3, ballCount(game));
	}

	@Test
	public void runOfFourIsRemovedScoresAndBringsNoBalls() {
		int[][] b = empty();
		b[0][0] = b[0][1] = b[0][2] = Ball.RED;
		b[1][3] = Ball.RED;
		b[5][5] = Ball.GREEN;
		LinesGameAct game = resume(b, 10);
		// The red goes from (1,3) to (0,3), completing (0,0)–(0,3). The four reds go and only the
		// green is left. The score goes from 10 to 130, 30 per removed ball, and no new balls come
		// after a run.
		move(game, 1, 3, 0, 3);
		assertEquals(1, ballCount(game));
		assertEquals("130", score(game));
	}

	@Test
	public void runCompletedByNewBallsIsScoredOnce() throws Exception {
		int[][] b = full();
		// row 2: red red [ball] _ _ _ red red; the ball leaves for (3,4), and three new reds fill
		// three of the four gaps, so two or three of them complete one run
		b[2][0] = b[2][1] = b[2][6] = b[2][7] = Ball.RED;
		// The cell takes the full-board type of (3,4) before (3,4) is emptied. The moved ball then
		// lands with the pattern's own type and forms no run of its own.
		b[2][2] = b[3][4];
		// With four gaps the board holds 60 balls; the move keeps 60, and the three new reds make
		// 63. So 63 minus the later count is the number removed.
		b[2][3] = b[2][4] = b[2][5] = b[3][4] = Ball.NONE;
		LinesGameAct game = resume(b, 0, new int[] { Ball.RED, Ball.RED, Ball.RED });
		move(game, 2, 2, 3, 4);
		// The new balls arrive first and their check runs about 500 ms later, so the wait is for
		// the first removal.
		idleUntil(() -> ballCount(game) < 63, 5000); // the new balls' check waits 500 ms
		int removed = 63 - ballCount(game);
		// Two or three of the new reds joining the row's four reds make a run of six or seven, or
		// of at least four. The score is expected to count the removed balls once, at 30 each, so
		// 6 removed reads "180".
		assertTrue(removed >= 4);
		assertEquals("" + removed * 30, score(game));

		// Reflection reaches the game's private field, to check that the free list holds exactly
		// the empty cells and none twice after a run was completed by several new balls.
		Field f = LinesGameAct.class.getDeclaredField("lines_game");
		f.setAccessible(true);
		Field g = LinesGame.class.getDeclaredField("gameField");
		g.setAccessible(true);
		List<Cell> free = ((GameField) g.get(f.get(game))).getFreeCells();
		assertEquals(64 - ballCount(game), free.size());
		assertEquals(free.size(), new HashSet<>(free).size());
	}

	@Test
	public void resetHelpAndVolume() {
		int[][] b = empty();
		b[2][2] = b[3][3] = Ball.BLUE;
		LinesGameAct game = resume(b, 90);
		// Reset asks for confirmation in a dialog; its positive button starts over with a score of
		// 0 and three balls.
		game.findViewById(R.id.btn_lines_game_reset).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(100);
		assertEquals("0", score(game));
		assertEquals(3, ballCount(game));

		game.findViewById(R.id.btn_lines_game_help).performClick();
		Intent help = nextStarted(game);
		assertEquals(LinesHelpAct.class.getName(), help.getComponent().getClassName());
		LinesHelpAct helpAct = Robolectric.buildActivity(LinesHelpAct.class, help).setup().get();
		((ViewGroup) helpAct.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(helpAct.isFinishing());

		// Sound is on for a fresh install. Each click on the volume button toggles the preference
		// and swaps the button's drawable.
		assertTrue(Prefs.getInstance().get_sound());
		game.findViewById(R.id.btn_lines_game_volume).performClick();
		assertFalse(Prefs.getInstance().get_sound());
		assertEquals(R.drawable.btn_volume_off,
				shadowOf(game.findViewById(R.id.btn_lines_game_volume).getBackground()).getCreatedFromResId());
		game.findViewById(R.id.btn_lines_game_volume).performClick();
		assertTrue(Prefs.getInstance().get_sound());
	}

	@Test
	public void fullBoardShowsGameOverAndOkStartsAgain() {
		int[][] b = full();
		// The full board with (7,6) and (7,7) emptied holds 62 balls. After the move, the test
		// expects the game-over screen, carrying the score of 150.
		b[7][6] = b[7][7] = Ball.NONE;
		LinesGameAct game = resume(b, 150);
		move(game, 7, 5, 7, 6);
		Intent over = nextStarted(game);
		assertEquals(LinesGameOverAct.class.getName(), over.getComponent().getClassName());
		LinesGameOverAct overAct = Robolectric.buildActivity(LinesGameOverAct.class, over).setup().get();
		assertEquals("150", ((TextView) overAct.findViewById(R.id.game_over_score)).getText().toString());
		overAct.findViewById(R.id.game_over_ok).performClick();
		assertTrue(overAct.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(overAct).getResultCode());

		// Feeding RESULT_OK back to the game screen starts a new game: a score of 0 and three
		// balls.
		shadowOf(game).receiveResult(over, Activity.RESULT_OK, null);
		assertEquals("0", score(game));
		assertEquals(3, ballCount(game));
	}
}
