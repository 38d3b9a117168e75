/*
 * Links a parent hexagon to the cell in one of six directions around it, and gives that direction
 * a Line segment whose ends are fixed offsets from the parent's percent position. isTop and
 * isBottom group the directions for Hexagon's neighbor filters, while LEFT and RIGHT are in
 * neither group. The line is rebuilt each time the direction is set.
 */
package ixviza.game.patefon;

/**
 * Сосед шестиугольника
 */
public class Neighbor {
    
    /**
     * Верхний левый угол
     */
    public static final int TOP_LEFT = 0;
    
    /**
     * Верхний правый угол
     */
    public static final int TOP_RIGHT = 1;
    
    /**
     * Левый угол
     */
    public static final int LEFT = 2;
    
    /**
     * Правый угол
     */
    public static final int RIGHT = 3;
    
    /**
     * Нижний левый угол
     */
    public static final int BOTTOM_LEFT = 4;
    
    /**
     * Нижний правый угол
     */
    public static final int BOTTOM_RIGHT = 5;
    
    /**
     * Тип расположения от родителя
     */
    private int typeNeighbor;
    
    /**
     * Шестиугольник расположенный рядом
     */
    private Hexagon hex;
    
    /**
     * Родительский шестиугольник
     */
    private Hexagon parent;
    
    /**
     * Линия соседа
     */
    public Line line;
    
    /**
     * @param parent
     * @param hexData
     * @param typeNeighbor
     */
    public Neighbor (Hexagon parent, Hexagon hexData, int typeNeighbor) {
        setHex (hexData);
        // The parent must be set before the type, because setTypeNeighbor computes the line from
        // the parent's position. With the type set first and no parent, calculateLine would throw
        // a NullPointerException.
        setParent (parent);
        setTypeNeighbor (typeNeighbor);
    }
    
    private void calculateLine () {
        
        float x = parent.getPosX ();
        float y = parent.getPosY ();
        
        final float CONST_X1 = 4.5f;
        final float CONST_X2 = 9f;
        final float CONST_X3 = 9.833334f;
        
        final float CONST_Y1 = 1.5625f;
        final float CONST_Y2 = 4.3945312f;
        final float CONST_Y3 = 5.9570312f;
        
        final float CONST_XC = 4.833333f;
        
        // A type outside 0 to 5 matches no case and leaves line as it was, which is null on the
        // first call.
        switch (typeNeighbor) {
            case Neighbor.TOP_LEFT:
                
                line = new Line (x + CONST_X1, y, x, y + CONST_Y1);
                break;
            
            case Neighbor.TOP_RIGHT:
                
                line = new Line (x + CONST_X1, y, x + CONST_X3, y + CONST_Y1);
                break;
            
            case Neighbor.LEFT:
                
                // Both ends of the LEFT and RIGHT segments share x, so Line's constructor adds 0.1
                // to x1. With the parent at (20, 10), LEFT runs from (20.1, 11.5625) to (20,
                // 14.3945312).
                line = new Line (x, y + CONST_Y1, x, y + CONST_Y2);
                break;
            
            case Neighbor.RIGHT:
                
                line = new Line (x + CONST_X2, y + CONST_Y1, x + CONST_X2, y + CONST_Y2);
                break;
            
            case Neighbor.BOTTOM_LEFT:
                
                line = new Line (x + CONST_XC, y + CONST_Y3, x, y + CONST_Y2);
                break;
            
            case Neighbor.BOTTOM_RIGHT:
                
                line = new Line (x + CONST_X1, y + CONST_Y3, x + CONST_X3, y + CONST_Y2);
                break;
        }
        
    }
    
    public boolean isBottom () {
        return typeNeighbor == BOTTOM_LEFT || typeNeighbor == BOTTOM_RIGHT;
    }
    
    public boolean isTop () {
        return typeNeighbor == TOP_LEFT || typeNeighbor == TOP_RIGHT;
    }
    
    public void setHex (Hexagon hex) {
        this.hex = hex;
    }
    
    public Hexagon getHex () {
        return hex;
    }
    
    /**
     * A line set here is replaced the next time setTypeNeighbor runs.
     */
    public void setLine (Line line) {
        this.line = line;
    }
    
    public Line getLine () {
        return line;
    }
    
    public void setTypeNeighbor (int typeNeighbor) {
        this.typeNeighbor = typeNeighbor;
        calculateLine ();
    }
    
    public int getTypeNeighbor () {
        return typeNeighbor;
    }
    
    public void setParent (Hexagon parent) {
        this.parent = parent;
    }
    
    public Hexagon getParent () {
        return parent;
    }
}
