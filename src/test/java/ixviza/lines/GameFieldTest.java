/*
 * Checks the lines board's rules directly on a GameField, without touches or animation. It covers
 * checkLines, which removes runs of four or more in each of the four directions, and the path
 * search in isMoveBall. Each test starts from an empty 8x8 board made by resuming a saved empty
 * game. Balls are placed with put, which writes a cell's type directly.
 */
package ixviza.lines;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import ixviza.AppTest;
import ixviza.activity.lines.LinesGameAct;
import ixviza.game.lines.Ball;
import ixviza.game.lines.Cell;
import ixviza.game.lines.GameField;
import ixviza.game.lines.LinesGame;

public class GameFieldTest extends AppTest {

	LinesGame game;
	GameField field;

	@Before
	public void emptyBoard() {
		// A new LinesGame over the resumed activity supplies the field the tests fill by hand.
		// findAllFreeCells then builds the free list from the empty board.
		LinesGameAct act = LinesGameTest.resume(LinesGameTest.empty(), 0);
		game = new LinesGame(act);
		field = game.getGameField();
		field.findAllFreeCells();
	}

	Cell put(int row, int col, int ball) {
		Cell c = field.getCell(row, col);
		c.setBallType(ball);
		return c;
	}

	/**
	 * Assumes an 8x8 board, so 64 cells minus the free ones found by a fresh scan gives the number
	 * of balls.
	 */
	int balls() {
		return 64 - field.findAllFreeCells().size();
	}

	@Test
	public void runsOfFourOrMoreAreRemovedInAllFourDirections() {
		// row run ending at the right border
		for (int j = 4; j < 8; j++) put(2, j, Ball.RED);
		put(2, 3, Ball.GREEN);
		// checkLines returns how many balls it removed: four reds at (2,4)–(2,7). The green at
		// (2,3) breaks the run and stays, so one ball is left.
		assertEquals(4, field.checkLines(field.getCell(2, 7)));
		assertEquals(1, balls());

		// column run of five ending inside the board
		for (int i = 1; i < 6; i++) put(i, 3, Ball.BLUE);
		put(6, 3, Ball.RED);
		// Checking from the middle cell (3,3) still finds all five blues, (1,3) to (5,3), by
		// looking both ways. The red just below the run at (6,3) stays.
		assertEquals(5, field.checkLines(field.getCell(3, 3)));
		assertEquals(Ball.RED, field.getCell(6, 3).getBallType());
		assertEquals(Ball.NONE, field.getCell(1, 3).getBallType());

		// diagonal down-right, from the top border
		for (int k = 0; k < 4; k++) put(k, k + 1, Ball.VIOLET);
		// The run is (0,1), (1,2), (2,3), (3,4); it is checked from a middle cell.
		assertEquals(4, field.checkLines(field.getCell(2, 3)));
		assertEquals(Ball.NONE, field.getCell(0, 1).getBallType());

		// diagonal up-right, ending at the bottom-left corner
		for (int k = 0; k < 4; k++) put(7 - k, k, Ball.ORANGE);
		// The run is (7,0), (6,1), (5,2), (4,3); both ends are expected empty afterwards.
		assertEquals(4, field.checkLines(field.getCell(5, 2)));
		assertEquals(Ball.NONE, field.getCell(7, 0).getBallType());
		assertEquals(Ball.NONE, field.getCell(4, 3).getBallType());
	}

	@Test
	public void runsOfThreeAndBrokenRunsStay() {
		for (int j = 0; j < 3; j++) put(0, j, Ball.RED);
		put(0, 4, Ball.RED);
		// Three reds, a gap at (0,3), then one more red: neither part reaches four, so nothing is
		// removed. That leaves 4 reds and 3 greens, 7 balls.
		assertEquals(0, field.checkLines(field.getCell(0, 0)));
		for (int k = 0; k < 3; k++) put(k + 2, k + 2, Ball.GREEN);
		assertEquals(0, field.checkLines(field.getCell(3, 3)));
		assertEquals(7, balls());
	}

	@Test
	public void pathSearchGoesAroundBallsButNotThroughThem() {
		// a wall in column 4 with one gap at the bottom
		for (int i = 0; i < 7; i++) put(i, 4, Ball.BLUE);
		Cell from = put(0, 0, Ball.RED);
		assertTrue(game.isMoveBall(from, field.getCell(0, 7)));
		// Filling (7,4) closes the wall, so (0,7) becomes unreachable while (7,3), on the same
		// side, is still reachable.
		put(7, 4, Ball.BLUE);
		assertFalse(game.isMoveBall(from, field.getCell(0, 7)));
		assertTrue(game.isMoveBall(from, field.getCell(7, 3)));
		// diagonal steps don't count
		put(0, 1, Ball.GREEN);
		put(1, 0, Ball.GREEN);
		assertFalse(game.isMoveBall(from, field.getCell(1, 1)));
	}
}
