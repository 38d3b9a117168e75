/*
 * An ImageView for one piece on a hexagonal field, holding its position in percent and pixels, its
 * row (posFieldX) and place in the row (posFieldY), its piece type and its Neighbor links. Setting
 * the type also swaps the shown drawable via HexagonType.getHexRes, and type NONE marks an empty
 * cell. Neighbor lists are filtered on demand for the top directions or for free cells, while the
 * drop and alone flags are plain state kept for callers.
 */
package ixviza.game.patefon;

import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.util.ArrayList;

import ixviza.activity.patefon.PatefonGameAct;
import ixviza.utils.Resizer;

/**
 * Шестиугольник
 */
public class Hexagon extends ImageView {
    
    /**
     * Ширина фишки
     */
    public static final float WIDTH = Resizer.getScaledYInProc (54, 29, 29);
    
    /**
     * Высота фишки
     */
    public static final float HEIGHT = Resizer.getScaledXInProc (59, 33, 33);
    
    /**
     * The percent position is turned into pixels at once: x goes through Resizer.getYFromProcent
     * and y through Resizer.getXFromProcent, and the pixel values stay as set until a setter or
     * setPosFieldY changes them.
     */
    public Hexagon (PatefonGameAct context, float x, float y) {
        super (context);
        
        this.posX = x;
        this.posY = y;
        
        posXPix = Resizer.getYFromProcent (x);
        posYPix = Resizer.getXFromProcent (y);
    }
    
    /**
     * Соседи шестиугольника
     */
    private ArrayList <Neighbor> neighbors = new ArrayList <Neighbor> ();
    
    /**
     * Позиция шестиугольника на поле (x - номер ряда)
     */
    private int posFieldX;
    
    /**
     * Позиция шестиугольника на поле (y - позиция в ряду)
     */
    private int posFieldY;
    
    /**
     * Позиция шестиугольника в пикселях
     */
    private int posXPix, posYPix;
    
    /**
     * x позиция (проценты)
     */
    private float posX;
    
    /**
     * y позиция (проценты)
     */
    private float posY;
    
    /**
     * Тип фишки
     */
    private int hexagonType;
    
    /**
     * Проверяем, возможно ли уронить текущую фишку
     */
    private boolean isDrop = false;
    
    private boolean isAlone = true;
    
    /**
     * Получаем все верхние подсоединения шестиугольника
     *
     * @return ArrayList<Neighbor>
     */
    public ArrayList<Neighbor> getTopNeighbors () {
        // Builds a new list on each call, in the order of the neighbor list, so callers can change
        // it without touching that list.
        ArrayList<Neighbor> neighborIds = new ArrayList<Neighbor> ();
        
        for (Neighbor neighbor : neighbors) {
            if (neighbor.isTop ())
                neighborIds.add (neighbor);
        }
        
        return neighborIds;
    }
    
    public boolean isNechet () {
        return posFieldX % 2 != 0;
    }
    
    public boolean isNone () {
        return getHexagonType () == HexagonType.NONE;
    }
    
    public boolean checkTypeHex(Hexagon hex) {
        return getHexagonType() == hex.getHexagonType();
    }
    
    /**
     * Counts a neighbor as free when its cell exists with type NONE, or when it has no cell, is
     * bottom-left or bottom-right, and its parent is in row 8. Top, left and right slots with no
     * cell are skipped. The two checks split on null, so no neighbor is added twice.
     */
    public ArrayList<Neighbor> getFreeNeighbors () {
        
        ArrayList<Neighbor> freeNeighbors = new ArrayList<Neighbor> ();
        
        for (Neighbor neighbor : neighbors) {
            
            Hexagon hexNeighbor = neighbor.getHex();
            
            if (hexNeighbor != null && hexNeighbor.isNone ()) {
                freeNeighbors.add (neighbor);
            }
            
            if (hexNeighbor == null && neighbor.isBottom () && neighbor.getParent ().getPosFieldX () == 8)
                freeNeighbors.add (neighbor);
        }
        
        return freeNeighbors;
    }
    
    
    public void setPosX (float posX) {
        this.posX = posX;
    }
    
    public float getPosX () {
        return posX;
    }
    
    public void setPosY (float posY) {
        this.posY = posY;
    }
    
    public float getPosY () {
        return posY;
    }
    
    public void setPosFieldX (int posFieldX) {
        this.posFieldX = posFieldX;
    }
    
    public int getPosFieldX () {
        return posFieldX;
    }
    
    public void setPosFieldY (int posFieldY) {
        this.posFieldY = posFieldY;
        
        // On medium-density screens, position 8 in a row is moved left by 2 in Resizer's Y-percent
        // units and its pixel x is recomputed. The shift starts from the current posX, so every
        // such call moves it again.
        if (Resizer.getDensityDpi () == DisplayMetrics.DENSITY_MEDIUM && posFieldY == 8) {
            posX -= Resizer.getYInProcent (2);
            posXPix = Resizer.getYFromProcent (posX);
        }
    }
    
    public int getPosFieldY () {
        return posFieldY;
    }
    
    public void setPosYPix (int posYPix) {
        this.posYPix = posYPix;
    }
    
    public int getPosYPix () {
        return posYPix;
    }
    
    public void setPosXPix (int posXPix) {
        this.posXPix = posXPix;
    }
    
    public int getPosXPix () {
        return posXPix;
    }
    
    public void setHexagonType (int hexagonType) {
        // The drawable changes before the type is stored, and codes outside 0 to 9 get resource id
        // 0.
        setImageResource (HexagonType.getHexRes (hexagonType));
        this.hexagonType = hexagonType;
    }
    
    public int getHexagonType () {
        return hexagonType;
    }
    
    public void setNeighbors (ArrayList<Neighbor> neighbors) {
        // Keeps the caller's list itself, and getNeighbors returns that same list, so a change
        // made through either one shows in both.
        this.neighbors = neighbors;
    }
    
    public ArrayList<Neighbor> getNeighbors () {
        return neighbors;
    }
    
    public void setDrop (boolean isDrop) {
        this.isDrop = isDrop;
    }
    
    public boolean isDrop () {
        return isDrop;
    }
    
    public void setAlone (boolean isAlone) {
        this.isAlone = isAlone;
    }
    
    public boolean isAlone () {
        return isAlone;
    }
    
}
