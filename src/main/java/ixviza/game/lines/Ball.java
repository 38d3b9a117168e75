/*
 * Maps ball colour codes 1 to 6 to drawable resources and picks random colours, with code 0
 * marking an empty cell.
 */
package ixviza.game.lines;

import ru.ixviza.R;

public class Ball {
    public static final int BLUE = 1;
    public static final int LIGHT_BLUE = 2;
    public static final int GREEN = 3;
    public static final int ORANGE = 4;
    public static final int RED = 5;
    public static final int VIOLET = 6;
    public static final int NONE = 0;
    /**
     * Returns 0 for NONE or any code outside 1 to 6, since res keeps its initial value when no
     * case matches.
     */
    public static int getBallRes(int ballType){
        int res = 0;
        switch (ballType){
            case BLUE:
                res = R.drawable.ball1;
                break;
            case LIGHT_BLUE:
                res = R.drawable.ball3;
                break;
            case GREEN:
                res = R.drawable.ball4;
                break;
            case ORANGE:
                res = R.drawable.ball2;
                break;
            case RED:
                res = R.drawable.ball5;
                break;
            case VIOLET:
                res = R.drawable.ball6;
                break;
        }
        return res;
    }

    /**
     * Math.random() lies in [0,1), so times 6 plus 1 lies in [1,7) and flooring gives 1 to 6,
     * never NONE; e.g. 0.5 gives floor(4.0) = 4, ORANGE.
     */
    public static int getRandomBall(){
        return (int) Math.floor(Math.random()*6+1);
    }
}
