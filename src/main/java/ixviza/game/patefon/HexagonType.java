/*
 * Integer codes for pieces, with 0 for no piece and 1 to 9 for nine colours, plus a mapping from
 * code to drawable and a picker for a random colour.
 */
package ixviza.game.patefon;

import ru.ixviza.R;

/**
 * Тип шестиугольника
 */
public class HexagonType {
    
    /**
     * Нет фишки
     */
    public static final int NONE = 0;
    
    /**
     * Синий
     */
    public static final int BLUE = 1;
    
    /**
     * Серо-голубой
     */
    public static final int LIGHT_GRAY = 2;
    
    /**
     * Зеленый
     */
    public static final int GREEN = 3;
    
    /**
     * Желтый
     */
    public static final int YELLOW = 4;
    
    /**
     * Красный
     */
    public static final int RED = 5;
    
    /**
     * Фиолетовый
     */
    public static final int VIOLET = 6;
    
    /**
     * Черный
     */
    public static final int BLACK = 7;
    
    /**
     * Серый
     */
    public static final int GRAY = 8;
    
    /**
     * Бирюзовый
     */
    public static final int TURQUOISE = 9;
    
    /**
     * The codes do not follow the drawable numbering, so BLUE (1) maps to fishki3 and RED (5) to
     * fishki2. A code with no case, such as 10 or -1, falls through the switch and returns 0.
     */
    public static int getHexRes (int type) {
        
        int res = 0;
        
        switch (type) {
        
            case HexagonType.NONE:
                res = R.drawable.fishki0;
                break;
            case HexagonType.BLUE:
                res = R.drawable.fishki3;
                break;
            case HexagonType.LIGHT_GRAY:
                res = R.drawable.fishki1;
                break;
            case HexagonType.GREEN:
                res = R.drawable.fishki4;
                break;
            case HexagonType.YELLOW:
                res = R.drawable.fishki5;
                break;
            case HexagonType.RED:
                res = R.drawable.fishki2;
                break;
            case HexagonType.VIOLET:
                res = R.drawable.fishki7;
                break;
            case HexagonType.BLACK:
                res = R.drawable.fishki8;
                break;
            case HexagonType.GRAY:
                res = R.drawable.fishki6;
                break;
            case HexagonType.TURQUOISE:
                res = R.drawable.fishki9;
                break;
        }
        
        return res;
    }
    
    public static int getRandomHex () {
        // Math.random gives a value in [0, 1), which times 9 plus 1 lies in [1, 10), so floor
        // yields 1 to 9 and never NONE. For example, 0.95 gives 9.55, which becomes 9 (TURQUOISE).
        return (int) Math.floor (Math.random () * 9 + 1);
    }
    
}
