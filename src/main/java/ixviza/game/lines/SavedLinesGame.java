/*
 * Holds one saved game in static fields shared by the whole process: the cell grid, the preview
 * colours and the score, stored by reference and read back by LinesGame.loadGame.
 */
package ixviza.game.lines;

@SuppressWarnings("UnusedDeclaration")
public class SavedLinesGame {
    private static Cell[][] saveCells = null;
    private static int[] nextBalls;
    private static int gamePoint;

    public static void setSaveCells(Cell[][] saveCells){
        SavedLinesGame.saveCells = saveCells;
    }
    public static Cell[][] getSaveCells() {
        return saveCells;
    }

    public static void setNextBalls(int[] nextBalls) {
        SavedLinesGame.nextBalls = nextBalls;
    }

    public static int[] getNextBalls() {
        return nextBalls;
    }

    public static void setGamePoint(int gamePoint) {
        SavedLinesGame.gamePoint = gamePoint;
    }

    public static int getGamePoint() {
        return gamePoint;
    }

    public static boolean isSave(){
        // Only the grid is checked; nextBalls and gamePoint play no part.
        return saveCells != null;
    }
}
