/*
 * Runs one game of colour lines on a GameField: a touch selects a ball, a touch on a reachable
 * empty cell slides it there, then lines through the moved ball are scored and, if none cleared,
 * three previewed balls are placed and checked after a delay. The isAction flag blocks touches
 * from the start of a move until its end callback has updated the field. Score changes and preview
 * colours go to the activity, which also receives finishGame when fewer than three cells are free
 * or the field fills.
 */
package ixviza.game.lines;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ixviza.activity.lines.LinesGameAct;
import ixviza.utils.AppHelper;

@SuppressWarnings("UnusedDeclaration")
public class LinesGame {
    private LinesGameAct cont;
    private GameField gameField;
    private int gamePoint;
    /**
     * Colours shown as the next turn's balls, filled in place by generateNextBalls.
     */
    private int[] nextBalls = new int[3];
    /**
     * False while a move animation runs, so gameAction ignores touches.
     */
    public boolean isAction = true;
    public LinesGame(LinesGameAct cont){
        this.cont = cont;
        setGamePoint(0);
        gameField = new GameField(cont);
    }

    /**
     * Returns the newly placed cells, or null when the game ended before placing; the preview
     * array is placed before generateNextBalls overwrites it, so that order matters.
     */
    public ArrayList<Cell> setNextBalls(){
        ArrayList<Cell> list = null;
        if (isFinishGame()){
            cont.finishGame(getGamePoint());
        }else {
            /* Установить новые шарики */
            list = gameField.setRandomBalls(nextBalls);
            /* Сгенерировать следующие шарики */
            generateNextBalls();
            /* Отобразить следующие шарики на консоли */
            cont.setNextBalls(nextBalls);
            //Узнать, не заполнено ли игровое поле. Если да, то закончить игру
            if (gameField.getFreeCells().size() == 0){
                cont.finishGame(getGamePoint());
            }
        }
        return list;
    }

    public int[] generateNextBalls(){
        for (int i = 0; i < 3; i++){
            nextBalls[i] = Ball.getRandomBall();
        }
        return nextBalls;
    }

    /**
     * Fewer than three free cells means the next three balls cannot all be placed; relies on
     * freeCells being current.
     */
    public boolean isFinishGame(){
        return gameField.getFreeCells().size() < 3;
    }

    /**
     * findAllFreeCells must run before setNextBalls so the free list exists and matches the board;
     * this generateNextBalls fills the set placed at once, and setNextBalls then draws the next
     * preview.
     */
    public void newGame(){
        setGamePoint(0);
        gameField.findAllFreeCells();
        generateNextBalls();
        /* Установить первый набор шариков */
        setNextBalls();
    }

    public void resetGame(){
        // Clearing the selection ends its pulse loop before the cells are emptied.
        if (gameField.getSelectedCell() != null){
            gameField.setSelectedCell(null);
        }
        gameField.resetCells();
        newGame();
    }

    public void loadGame(){
        // Copies only ball types from the saved Cell objects onto the live views, so a saved grid
        // must exist; the free list is rebuilt later by gameAction on each touch.
        Cell[][] cells = gameField.getCells();
        Cell[][] loadCells = SavedLinesGame.getSaveCells();
        for (int i = 0; i < GameField.COUNT_CELL_X; i++){
            for(int j = 0; j < GameField.COUNT_CELL_Y; j++){
                Cell cell = cells[i][j];
                cell.setBallType(loadCells[i][j].getBallType());
            }
        }
        setGamePoint(SavedLinesGame.getGamePoint());
        nextBalls = SavedLinesGame.getNextBalls();

        /* Отобразить следующие шарики на консоли */
        cont.setNextBalls(nextBalls);
    }

    /**
     * x and y are screen percentages. With nothing selected a ball is selected; another ball takes
     * over the selection, the selected ball again changes nothing, and an empty cell receives the
     * selected ball only if a path of empty cells reaches it.
     */
    public void gameAction(float x, float y){
        if (isAction) {
            Cell cell = gameField.getCellByProc(x, y);

            if (cell != null) {
                //обновляем список свободных ячеек
                gameField.findAllFreeCells();
                Cell selectedCell = gameField.getSelectedCell();
                if (selectedCell == null) {
                    if (cell.getBallType() != Ball.NONE) {
                        gameField.setSelectedCell(cell);
                    }
                } else {
                    if (cell.getBallType() == Ball.NONE) {
                        if (isMoveBall(selectedCell, cell)) {
                            moveBall(selectedCell, cell);
                        }
                    } else {
                        if (!gameField.getSelectedCell().equals(cell)) {
                            gameField.setSelectedCell(cell);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every flag, flood-fills from the source over orthogonally adjacent empty cells and
     * reports whether the target was reached; the source holds a ball, so it is not marked itself.
     */
    public boolean isMoveBall(Cell from, Cell to){
        Cell[][] cells = gameField.getCells();
        //reset moved cell
        for (int i = 0; i < GameField.COUNT_CELL_X; i++){
            for(int j = 0; j < GameField.COUNT_CELL_Y; j++){
                Cell cell = cells[i][j];
                cell.setMovedCell(false);
            }
        }
        //find moved cell
        findMovedCells(from);
        return to.isMovedCell();
    }

    /**
     * Depth-first recursion; marking a cell before recursing keeps it from being visited twice, so
     * the depth stays within the 64 cells.
     */
    private void findMovedCells(Cell cell){
        List<Cell> listCell = gameField.getNeighbors(cell);
        for (Cell neighbor : listCell) {
            if (neighbor.getBallType() == Ball.NONE && ! neighbor.isMovedCell()){
                neighbor.setMovedCell(true);
                findMovedCells(neighbor);
            }
        }
    }

    public void moveBall(final Cell fromCell, final Cell toCell){
        // Clearing the selection stops the pulse loop; bringToFront lets the sliding ball draw
        // above other cells.
        gameField.setSelectedCell(null);
        isAction = false;
        fromCell.bringToFront();
        final int ballType = fromCell.getBallType();
        // Offset from target to source in pixels; animLine translates by its negative over 500 ms,
        // e.g. from x 100 to x 160 gives vector_x -60 and a slide 60 pixels right.
        final float vector_x = fromCell.pos_x_pix - toCell.pos_x_pix;
        final float vector_y = fromCell.pos_y_pix - toCell.pos_y_pix;
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(fromCell.getAnimation());

        Animation animIn = new TranslateAnimation(-1000, -990,0,0);
        animationSet.addAnimation(animIn);

        Animation animOut = new TranslateAnimation(0, 990,0,0);
        animationSet.addAnimation(animOut);

        Animation animLine = new TranslateAnimation(0, - vector_x, 0, - vector_y);
        animLine.setDuration(500);
        animationSet.addAnimation(animLine);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cont.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The ball moves by swapping types after the slide, and the free list is
                        // updated by hand because gameAction rebuilt it only before the move.
                        toCell.setBallType(ballType);
                        fromCell.setBallType(Ball.NONE);
                        gameField.getFreeCells().remove(toCell);
                        gameField.getFreeCells().add(fromCell);

                        //проверяем собраную линию
                        int dropBalls = gameField.checkLines(toCell);
                        dropLine(dropBalls);
                        // New balls come only when the move cleared nothing; input is re-enabled
                        // here, before the delayed check of the new balls runs.
                        if (dropBalls == 0){
                            ArrayList<Cell> cells = setNextBalls();
                            if (cells != null) {
                                checkNewBall(cells);
                            }
                        }
                        isAction = true;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fromCell.setAnimation(animationSet);
    }

    public void checkNewBall(final ArrayList<Cell> nextBalls){
        // Waits 500 ms on a timer thread, then on the UI thread checks every new ball and scores
        // all lines they cleared together.
        final Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel(); // one run, then the thread ends
                cont.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //проверяем линии, собранные новыми шариками
                        int dropBalls = 0;
                        for (Cell nCell : nextBalls) {
                            if (nCell.getBallType() == Ball.NONE) continue; // emptied by an earlier run
                            dropBalls += gameField.checkLines(nCell);
                        }
                        dropLine(dropBalls);

                    }
                });
            }
        }, 500);
    }

    public void dropLine(int dropBalls){
        if (dropBalls > 0){
            AppHelper.getInstance().playDropLine();
            // Each cleared ball scores 30, so a five-ball line adds 150, and the sound plays only
            // when something was cleared.
            addGamePoint(dropBalls * 30);
        }
    }

    public void addGamePoint(int gamePoint){
        setGamePoint(getGamePoint() + gamePoint);
    }

    public void setGamePoint(int gamePoint) {
        // Every score change also updates the activity's score text.
        this.gamePoint = gamePoint;
        cont.setScore("" + gamePoint);
    }

    public int getGamePoint() {
        return gamePoint;
    }

    public int[] getNextBalls() {
        return nextBalls;
    }

    public GameField getGameField() {
        return gameField;
    }
}
