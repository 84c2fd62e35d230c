/*
 * Bounds Line at startPoint: within keeps only points on the endPoint side, and containsPoint,
 * perpendicularFoot and projectPoint filter or clamp Line's results with it, while paintSelected
 * draws through drawInfiniteLine.
 */
import java.awt.Graphics;

/**
 * Half-line from startPoint through endPoint; children[0] holds its origin.
 */
class Ray extends Line {
    public Ray(Point2 p1, Point2 p2) {
        super(p1, p2);
        childCount = 1;
        // The array is sized childCount + 1 so that Segment can store its end point at index 1.
        children = new CurveBase[childCount + 1];
        children[0] = p1;
        typeName = "ray";
    }

    /* Dessine le rayon sur le Graphics g. */
    public void paintSelected(Graphics g, boolean showAllLabels) {
        if (enabled) {
            g.setColor(color);
            drawInfiniteLine(startPoint.posX, startPoint.posY, endPoint.posX, endPoint.posY, thickness, g);
        }
    }

    public boolean within(double x, double y) {
        double deltax = endPoint.posX - startPoint.posX, deltay = endPoint.posY - startPoint.posY;
        // A point is behind startPoint when (end - start) dot (start - P) exceeds 0.01; e.g. start
        // (0,0), end (1,0) and P (-1,0) give 1, so the result is false. A zero-length ray contains
        // nothing.
        if ((deltax == 0.0 && deltay == 0.0) || (deltax * (startPoint.posX - x) + deltay * (startPoint.posY - y)) > 0.01) {
            return false;
        }
        return true;
    }

    public Point2 perpendicularFoot(double x, double y) {
        Point2 pied = super.perpendicularFoot(x, y);
        // deltaX and deltaY hold start minus end, set by the call above; the foot is kept if it
        // lies no more than 0.01 behind startPoint along x, or along y for a near-vertical line,
        // and a near-zero direction gives null.
        if (deltaX < -0.01) {
            if ((startPoint.posX - pied.posX) < 0.01) {
                return pied;
            }
            return null;
        } else if (Math.abs(deltaX) > 0.01) {
            if ((pied.posX - startPoint.posX) < 0.01) {
                return pied;
            }
            return null;
        } else if (deltaY < -0.01) {
            if ((startPoint.posY - pied.posY) < 0.01) {
                return pied;
            }
            return null;
        } else if (Math.abs(deltaY) > 0.01) {
            if ((pied.posY - startPoint.posY) < 0.01) {
                return pied;
            }
            return null;
        } else {
            return null;
        }
    }

    public boolean containsPoint(int x, int y, double near) {
        boolean result = super.containsPoint(x, y, near);
        if (result) {
            result = within(x, y);
        }
        return result;
    }

    public void projectPoint(double x1, double y1, Point2 op) {
        if (enabled) {
            if (!within(x1, y1)) {
                op.posX = startPoint.posX;
                op.posY = startPoint.posY;
                op.setParameter(0.0);
            } else {
                super.projectPoint(x1, y1, op);
            }
        }
    }
}
