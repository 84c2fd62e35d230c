import java.awt.Graphics;

/* Classe vecteur */
class Vector2 extends Segment {
    public Vector2(Point2 p1, Point2 p2) {
        super(p1, p2);
        kind = "vector";
    }

    /* Dessine le vecteur et sa pointe sur le Graphics g. */
    public void draw(Graphics g, boolean showAllLabels) {
        // Arrowhead arms are 3 + thickness pixels long.
        int arrowSpan = 3 + thickness;
        if (startPoint.valid && endPoint.valid) {
            valid = true;
        } else {
            valid = false;
        }
        if (valid) {
            g.setColor(color);
            drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, thickness, true, g);
            int px1 = (int) Math.round(startPoint.x);
            int px2 = (int) Math.round(endPoint.x);
            int py1 = (int) Math.round(startPoint.y);
            int py2 = (int) Math.round(endPoint.y);
            double l = Math.sqrt((px1 - px2) * (px1 - px2) + (py1 - py2) * (py1 - py2));
            // Truncating cast, unlike the rounding in Segment; vx, vy is the direction scaled to
            // the arrow length.
            int vx = (int) (arrowSpan * (px2 - px1) / l);
            int vy = (int) (arrowSpan * (py2 - py1) / l);
            drawLine(px2, py2, (double) px2 - vx - vy, (double) py2 - vy + vx, thickness, true, g);
            drawLine(px2, py2, (double) px2 - vx + vy, (double) py2 - vy - vx, thickness, true, g);
        }
    }
}
