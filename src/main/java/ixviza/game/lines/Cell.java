package ixviza.game.lines;

import android.content.Context;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import ixviza.utils.Resizer;

@SuppressWarnings("UnusedDeclaration")
public class Cell extends ImageView{
    private float pos_x,pos_y;
    private int pos_field_x,pos_field_y;
    private int ballType;
    public int pos_x_pix,pos_y_pix;

    /**
     * Cell size in screen percent. GameField steps by these values to lay out the grid, and
     * isInCell uses them for hit tests.
     */
    public final static float WIDTH = Resizer.getScaledXInProc(71, 37, 37);
    public final static float HEIGHT = Resizer.getScaledYInProc(72, 37, 37);
    private boolean movedCell;

    public Cell(Context cont, float pos_start_x, float pos_start_y){
        super(cont);

        this.pos_x = pos_start_x;
        this.pos_y = pos_start_y;
        // The pixel position is fixed here. setPos_x and setPos_y later change only the percent
        // values, not the layout or pos_x_pix.
        this.pos_x_pix = Resizer.getXFromProcent(pos_start_x);
        this.pos_y_pix = Resizer.getYFromProcent(pos_start_y);
        int ball_size = Resizer.getScaledSize(71, 37, 37);
        AbsoluteLayout.LayoutParams lParams = new AbsoluteLayout.LayoutParams(ball_size,ball_size,pos_x_pix,pos_y_pix);
        this.setLayoutParams(lParams);
    }


    /* Задать координату Х */
    public void setPos_x(float pos_x) {
        this.pos_x = pos_x;
    }

    /* Получить координату Х */
    public float getPos_x() {
        return pos_x;
    }

    /* Задать координату У */
    public void setPos_y(float pos_y) {
        this.pos_y = pos_y;
    }

    /* Получить координату У */
    public float getPos_y() {
        return pos_y;
    }

    /* Задать позициию для двумерного поля по графе Х */
    public void setPos_field_x(int pos_field_x) {
        this.pos_field_x = pos_field_x;
    }

    /* Получить позициию для двумерного поля по графе Х */
    public int getPos_field_x() {
        return pos_field_x;
    }

    /* Задать позициию для двумерного поля по графе У */
    public void setPos_field_y(int pos_field_y) {
        this.pos_field_y = pos_field_y;
    }

    /* Получить позициию для двумерного поля по графе У */
    public int getPos_field_y() {
        return pos_field_y;
    }

    /* Задать тип активного шарика */
    public void setBallType(int ballType) {
        // NONE hides the view but leaves the last drawable attached, so setting a type again must
        // always set the image.
        if (ballType == Ball.NONE){
            this.setVisibility(INVISIBLE);
        }else {
            this.setVisibility(VISIBLE);
            setImageResource(Ball.getBallRes(ballType));
        }
        this.ballType = ballType;
    }

    /* Получить тип шарика */
    public int getBallType() {
        return ballType;
    }

    /**
     * Marks cells reached by the path search in LinesGame.isMoveBall, which clears all marks
     * before each search.
     */
    public void setMovedCell(boolean movedCell) {
        this.movedCell = movedCell;
    }
    public boolean isMovedCell() {
        return movedCell;
    }
}
