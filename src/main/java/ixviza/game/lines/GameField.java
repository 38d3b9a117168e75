/*
 * Builds an 8 by 8 grid of Cell views, places random balls on empty cells, finds lines of four or
 * more same-coloured balls through a cell and clears them, and pulses the selected cell with a
 * repeating animation. The freeCells list is shared state: findAllFreeCells must fill it before
 * setRandomBalls or any drop method runs, and those methods then keep it current by removing
 * filled cells and appending cleared ones. The first array index is the screen row and the second
 * the column, so a horizontal line varies pos_field_y.
 */
package ixviza.game.lines;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

import ru.ixviza.R;

import ixviza.activity.lines.LinesGameAct;
import ixviza.utils.Resizer;

public class GameField {
    public final static int COUNT_CELL_X = 8;
    public final static int COUNT_CELL_Y = 8;
    /**
     * Indexed [row][column]; the same Cell objects are kept and only their ball type changes.
     */
    private Cell[][] cells;
    /**
     * Null until findAllFreeCells or setFreeCells runs.
     */
    private ArrayList<Cell> freeCells;
    /**
     * Set to this instance in the constructor and read by the selection animation listener.
     */
    private GameField gameField;
    private Cell selectedCell;
    private LinesGameAct cont;
    private Animation ballNew;

    public GameField(LinesGameAct cont) {
        this.cont = cont;
        gameField = this;
        cells = new Cell[COUNT_CELL_X][COUNT_CELL_Y];
        ballNew = AnimationUtils.loadAnimation(cont, R.anim.ball_new);
        // Positions are screen percentages from Resizer; each row restarts at shift_x, each cell
        // sits WIDTH right of the last and each row HEIGHT below the previous one.
        float shift_x = Resizer.getScaledXInProc(0,1,1);
        float cur_pos_x = shift_x;
        float cur_pos_y = Resizer.getScaledYInProc(12,10,10);
        for (int i = 0; i < COUNT_CELL_X; i++){
            cur_pos_x = shift_x;
            for(int j = 0; j < COUNT_CELL_Y; j++){
                Cell cell = new Cell(cont,cur_pos_x,cur_pos_y);
                cell.setPos_field_x(i);
                cell.setPos_field_y(j);
                cells[i][j] = cell;
                cur_pos_x += Cell.WIDTH;
            }
            cur_pos_y += Cell.HEIGHT;
        }
    }

    /**
     * For each colour picks a random index in [0, size) of the free list and removes that cell, so
     * no cell gets two balls; e.g. with 10 free cells a random 0.37 gives floor(3.7) = 3. An empty
     * list makes get(0) throw, so LinesGame checks for fewer than three free cells first.
     */
    public ArrayList<Cell> setRandomBalls(int[] balls){
        ArrayList<Cell> cells = new ArrayList<Cell>();
        for (int ball: balls) {
            int cell_random = (int) Math.floor(Math.random()*getFreeCells().size());
            Cell cell = getFreeCells().get(cell_random);
            cell.setBallType(ball);
            freeCells.remove(cell);
            cells.add(cell);
            cell.startAnimation(ballNew);
        }
        return cells;
    }

    /* Собрать все пустые ячейки поля в список пустых ячеек */
    public ArrayList<Cell> findAllFreeCells(){
        // Replaces the list rather than clearing it, so a list returned earlier keeps its old
        // contents.
        setFreeCells(new ArrayList<Cell>());
        for (int i = 0; i < COUNT_CELL_X; i++){
            for(int j = 0; j < COUNT_CELL_Y; j++){
                Cell cell = cells[i][j];
                if (cell.getBallType() == Ball.NONE){
                    getFreeCells().add(cell);
                }
            }
        }
        return getFreeCells();
    }

    /**
     * find line
     * @param cur_cell
     * @return count ball line
     */
    public int checkLines(Cell cur_cell){
        // Scans the row, then the column, then the main diagonal, then the anti-diagonal through
        // cur_cell, counting consecutive cells of its colour; the first run of four or more found
        // is cleared and its length returned, so at most one line drops per call and 0 means
        // nothing was cleared.
        int line_count = 0; // счетчик линии
        int cur_x = cur_cell.getPos_field_x();
        int cur_y;
        //ищем линию по Х
        for(cur_y = 0; cur_y < COUNT_CELL_Y; cur_y++){
            Cell cell = cells[cur_x][cur_y];
            if (cur_cell.getBallType() == cell.getBallType()) {
                line_count++;
            }else {
                // The run ends at the cell before the mismatch, so the drop starts at cur_y - 1
                // and walks back; e.g. row colours B B B B B R give a run of 5 cleared from column
                // 4 back to 0.
                if (line_count >= 4) {
                    dropHorizontalLine(line_count, cells[cur_x][cur_y - 1]);
                    return line_count;
                }
                line_count = 0;
            }
        }
        // After the loop line_count is the run touching the last column; four or more there is
        // cleared from column 7 back, otherwise the column is scanned.
        if (line_count < 4){
            //ищем линию по Y
            line_count = 0;
            cur_y = cur_cell.getPos_field_y();
            for(cur_x = 0; cur_x < COUNT_CELL_Y; cur_x++){
                Cell cell = cells[cur_x][cur_y];
                if (cur_cell.getBallType() == cell.getBallType()) {
                    line_count++;
                }else {
                    if (line_count >= 4) {
                        dropVerticalLine(line_count, cells[cur_x - 1][cur_y]);
                        return line_count;
                    }
                    line_count = 0;
                }
            }
            // Same trailing check for a run reaching the last row; cur_x is 8 here, so cur_x - 1
            // is that row.
            if (line_count >= 4){
                dropVerticalLine(line_count, cells[cur_x - 1][cur_y]);
                return line_count;
            }
        }else{
            dropHorizontalLine(line_count, cells[cur_x][COUNT_CELL_Y - 1]);
            return line_count;
        }
        //ищем линию по G
        line_count = 0;
        cur_x = cur_cell.getPos_field_x();
        cur_y = cur_cell.getPos_field_y();
        // Stepping back by min(row, column) reaches where the main diagonal meets the first row or
        // column, and max counts the cells left to the grid edge; e.g. cell (5,3) starts at (2,0)
        // and visits 8 - 2 = 6 cells, up to (7,5).
        int shift = Math.min(cur_x,cur_y);
        int x = cur_x - shift;
        int y = cur_y - shift;
        // Holds the previously visited cell, which is the end of the run when a mismatch stops it
        // and the last diagonal cell after the loop.
        Cell lastCell = null;
        for(int i = 0, max = COUNT_CELL_X - Math.max(x, y); i < max; i++){
            Cell cell = cells[x + i][y + i];
            if (cur_cell.getBallType() == cell.getBallType()) {
                line_count++;
            }else {
                if (line_count >= 4) {
                    dropDiagonalLine(line_count, lastCell);
                    return line_count;
                }
                line_count = 0;
            }
            lastCell = cell;
        }
        if (lastCell != null && line_count >= 4){
            dropDiagonalLine(line_count, lastCell);
            return line_count;
        }
        //ищем линию по R
        line_count = 0;
        // x first holds the rows below the cell; shifting by the smaller of that and the column
        // moves to where the anti-diagonal meets the last row or first column, and each step goes
        // up a row and right a column; e.g. cell (2,3) starts at (5,0) and visits 8 - max(2, 0) =
        // 6 cells, ending at (0,5).
        x = COUNT_CELL_X - cur_cell.getPos_field_x() - 1;
        y = cur_cell.getPos_field_y();
        shift = Math.min(x, y);
        x = cur_cell.getPos_field_x() + shift;
        y = y - shift;
        lastCell = null;
        for(int i = 0, max = COUNT_CELL_X - Math.max(COUNT_CELL_X - x - 1, y); i < max; i++){
            Cell cell = cells[x - i][y + i];
            if (cur_cell.getBallType() == cell.getBallType()) {
                line_count++;
            }else {
                if (line_count >= 4) {
                    dropReverseDiagonalLine(line_count, lastCell);
                    return line_count;
                }
                line_count = 0;
            }
            lastCell = cell;
        }
        if (lastCell != null && line_count >= 4){
            dropReverseDiagonalLine(line_count, lastCell);
            return line_count;
        }
        return 0;
    }

    /**
     * Walks from the run's last cell back up the main diagonal, emptying line_count cells and
     * returning each to the free list.
     */
    public void dropDiagonalLine(int line_count, Cell lastCell){
        for(int i = 0; i < line_count; i++){
            Cell cell = cells[lastCell.getPos_field_x() - i][lastCell.getPos_field_y() - i];
            cell.setBallType(Ball.NONE);
            freeCells.add(cell);
        }
    }

    /**
     * Walks back with row increasing and column decreasing, the reverse of the order checkLines
     * visits the anti-diagonal.
     */
    public void dropReverseDiagonalLine(int line_count, Cell lastCell){
        for(int i = 0; i < line_count; i++){
            Cell cell = cells[lastCell.getPos_field_x() + i][lastCell.getPos_field_y() - i];
            cell.setBallType(Ball.NONE);
            freeCells.add(cell);
        }
    }

    /**
     * Clears line_count cells in lastCell's row, from its column back towards column 0, adding
     * each to the free list.
     */
    public void dropHorizontalLine(int line_count, Cell lastCell){
        for(int i = 0; i < line_count; i++){
            Cell cell = cells[lastCell.getPos_field_x()][lastCell.getPos_field_y() - i];
            cell.setBallType(Ball.NONE);
            freeCells.add(cell);
        }
    }

    /**
     * Same for a column, walking up from lastCell's row.
     */
    public void dropVerticalLine(int line_count, Cell lastCell){
        for(int i = 0; i < line_count; i++){
            Cell cell = cells[lastCell.getPos_field_x() - i][lastCell.getPos_field_y()];
            cell.setBallType(Ball.NONE);
            freeCells.add(cell);
        }
    }

    /** set all cell to empty */
    public void resetCells(){
        // Leaves freeCells untouched, so callers rebuild it with findAllFreeCells afterwards, as
        // LinesGame.newGame does.
        for (int i = 0; i < COUNT_CELL_X; i++){
            for(int j = 0; j < COUNT_CELL_Y; j++){
                Cell cell = cells[i][j];
                cell.clearAnimation();
                cell.setBallType(Ball.NONE);
            }
        }
    }


    /** Найти ячейку, в пределах которой находится точка */
    public Cell getCellByProc(float x, float y){
        // x and y are in the same screen percentages as the cell positions; returns the first cell
        // containing the point, or null when it lies in no cell.
        for (int i = 0; i < COUNT_CELL_X; i++){
            for(int j = 0; j < COUNT_CELL_Y; j++){
                Cell cell = cells[i][j];
                if (isInCell(cell,x,y)){
                    return cell;
                }
            }
        }
        return null;
    }
    public boolean isInCell(Cell cell, float x, float y){
        // Bounds are strict, so a point exactly on a cell edge belongs to no cell.
        return x> cell.getPos_x() && x< cell.getPos_x()+Cell.WIDTH && y> cell.getPos_y() && y< cell.getPos_y() + Cell.HEIGHT;
    }

    /**
     * Returns only orthogonal neighbours inside the grid, so a corner cell gets two, an edge cell
     * three and others four.
     */
    public List<Cell> getNeighbors(Cell cell){
        List<Cell> listCell = new ArrayList<Cell>();
        int cur_x = cell.getPos_field_x();
        int cur_y = cell.getPos_field_y();
        //get top neighbor
        addCellToList(listCell, getCell(cur_x - 1, cur_y));
        //get left neighbor
        addCellToList(listCell, getCell(cur_x, cur_y - 1));
        //get right neighbor
        addCellToList(listCell, getCell(cur_x + 1, cur_y));
        //get bottom neighbor
        addCellToList(listCell, getCell(cur_x, cur_y + 1));
        return listCell;
    }

    private void addCellToList(List<Cell> listCell, Cell cell){
        if (cell != null){
            listCell.add(cell);
        }
    }

    /**
     * Returns null for coordinates outside the grid instead of throwing.
     */
    public Cell getCell(int x, int y){
        if (x >=0 && y >=0 && x < COUNT_CELL_X && y < COUNT_CELL_Y ) {
            return cells[x][y];
        }
        return null;
    }

    /**
     * Returns the live array, so changes through it affect the field directly.
     */
    public Cell[][] getCells() {
        return cells;
    }

    public void setCells(Cell[][] cells) {
        this.cells = cells;
    }

    public ArrayList<Cell> getFreeCells() {
        return freeCells;
    }

    public void setFreeCells(ArrayList<Cell> freeCells) {
        this.freeCells = freeCells;
    }

    /* Анимация */
    /* выбранная ячейка */
    public void animSelectedCell(final Cell cell){
        // Loads a fresh animation on each call; when it ends it restarts itself only while this
        // cell is still selected, so selecting another cell or null ends the loop after the
        // current cycle.
        Animation ballSelectAnim = AnimationUtils.loadAnimation(cont, R.anim.ball_select);
        ballSelectAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (gameField.getSelectedCell() == cell) {
                    animSelectedCell(cell);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        cell.startAnimation(ballSelectAnim);

    }

    /**
     * Starts the pulse only for a non-null cell; passing null lets the old cell's loop stop at its
     * next end check.
     */
    public void setSelectedCell(Cell cell) {
        if (cell != null) {
            animSelectedCell(cell);
        }
        this.selectedCell = cell;
    }

    public Cell getSelectedCell() {
        return selectedCell;
    }
}
