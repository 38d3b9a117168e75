package ixviza.game.patefon;

import android.graphics.PointF;

/**
 * Линии клетки поля
 */
public class Line {
    
    /**
     * Левая часть поля
     */
    public static final float FIELD_X1 = 12f;
    
    /**
     * Правая часть поля
     */
    public static final float FIELD_X2 = 88f;
    
    public static final float FIELD_Y1 = 0;
    
    public static final float FIELD_Y2 = 44.9F;
    
    public Line (float x1, float y1, float x2, float y2) {
        
        this.x1 = x1;
        this.y1 = y1;
        
        this.x2 = x2;
        this.y2 = y2;
        
        if (x1 == x2)
            this.x1 += .1f;
    }
    
    /**
     * Начало линии (x1, y1)
     */
    public float x1, y1;
    
    /**
     * Конец линии (x2, y2)
     */
    public float x2, y2;
    
    /**
     * Частица продолжения линии
     */
    public float x3 = 0, y3 = 0;
    
    /**
     * Начальные координаты
     */
    public float startX, startY;
    
    /**
     * Пересечение отрезков
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return true если линии пересекаются
     */
    public boolean isIntersection (float x1, float y1, float x2, float y2) {
        
        // v1 and v2 tell which side of this segment each end of the other lies on, and v3 and v4
        // the reverse. The strict < 0 means touching ends or collinear segments do not count as
        // crossing.
        float v1 = (this.x2 - this.x1) * (y1 - this.y1) - (this.y2 - this.y1) * (x1 - this.x1);
        float v2 = (this.x2 - this.x1) * (y2 - this.y1) - (this.y2 - this.y1) * (x2 - this.x1);
        float v3 = (x2 - x1) * (this.y1 - y1) - (y2 - y1) * (this.x1 - x1);
        float v4 = (x2 - x1) * (this.y2 - y1) - (y2 - y1) * (this.x2 - x1);
        
        return ((v1 * v2 < 0) && (v3 * v4 < 0));
    }
    
    /**
     * Продолжение луча от 2-х точек до стен поля
     */
    public void extensionLine () {
        
        // Stretches the ray to a side wall. If the hit is below the top (y2 > 0), a bounce is
        // added by mirroring the start y around y2. Example: from (50, 40) hitting (12, 30), the
        // mirror start is (50, 20) and the bounce ends at (88, 10).
        PointF p = extLine (x1, y1, x2, y2);
        if (p != null) {
            x2 = p.x;
            y2 = p.y;
            
            if (y2 > 0) {
                p = extLine (x1, y1 + (y2 - y1) * 2, x2, y2);
                if (p != null) {
                    x3 = p.x;
                    y3 = p.y;
                }
            }
        }
        
    }
    
    /**
     * Продолжение луча от 2-х точек до стен поля
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public PointF extLine (float x1, float y1, float x2, float y2) {
        
        PointF p = null;
        // Tries the left wall, then the right. A wall the segment already ends on is skipped, so
        // the bounce reaches the opposite side. Returns null when neither hit lies above FIELD_Y2.
        float y = y1 + (FIELD_X1 - x1) * (y2 - y1) / (x2 - x1);
        
        if (y < FIELD_Y2 && x2 != FIELD_X1) {
            p = new PointF (FIELD_X1, y);
        } else {
            y = y1 + (FIELD_X2 - x1) * (y2 - y1) / (x2 - x1);
            if (y < FIELD_Y2 && x2 != FIELD_X2)
                p = new PointF (FIELD_X2, y);
        }
        
        return p;
    }
    
    public boolean isDoubleLine () {
        // x3 stays 0 unless a bounce point was found.
        return x3 != 0;
    }
    
    public float getLineY (float x) {
        return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
    }
    
}
