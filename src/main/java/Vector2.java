/*
 * A Segment drawn with an arrowhead at endPoint; all of its geometry is inherited from Segment.
 */
import java.awt.Graphics;

/* Classe vecteur */
class Vector2 extends Segment {
    public Vector2(Point2 p1, Point2 p2) {
        super(p1, p2);
        typeName = "vector";
    }

    /* Dessine le vecteur et sa pointe sur le Graphics g. */
    public void paintSelected(Graphics g, boolean showAllLabels) {
        int arrowSpan = 3 + thickness;
        if (startPoint.enabled && endPoint.enabled) {
            enabled = true;
        } else {
            enabled = false;
        }
        if (enabled) {
            g.setColor(color);
            drawClipped(startPoint.posX, startPoint.posY, endPoint.posX, endPoint.posY, thickness, true, g);
            int px1 = (int) Math.round(startPoint.posX);
            int px2 = (int) Math.round(endPoint.posX);
            int py1 = (int) Math.round(startPoint.posY);
            int py2 = (int) Math.round(endPoint.posY);
            double l = Math.sqrt((px1 - px2) * (px1 - px2) + (py1 - py2) * (py1 - py2));
            // (vx, vy) is the direction scaled to arrowSpan, truncated rather than rounded.
            int vx = (int) (arrowSpan * (px2 - px1) / l);
            int vy = (int) (arrowSpan * (py2 - py1) / l);
            // Each barb goes back from the tip by (vx, vy) and sideways by a perpendicular of the
            // same length, giving 45 degrees; with thickness 1 pointing right, the barbs end at
            // (px2-4, py2+4) and (px2-4, py2-4).
            drawClipped(px2, py2, (double) px2 - vx - vy, (double) py2 - vy + vx, thickness, true, g);
            drawClipped(px2, py2, (double) px2 - vx + vy, (double) py2 - vy - vx, thickness, true, g);
        }
    }
}
