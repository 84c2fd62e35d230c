import java.awt.Graphics;

/**
 * Half-line from startPoint through endPoint; points[0] holds its origin.
 */
class Ray extends Line {
    public Ray(Point2 p1, Point2 p2) {
        super(p1, p2);
        pointCount = 1;
        points = new CurveBase[pointCount + 1];
        points[0] = p1;
        kind = "ray";
    }

    /* Dessine le rayon sur le Graphics g. */
    public void draw(Graphics g, boolean showAllLabels) {
        if (valid) {
            g.setColor(color);
            drawRay(startPoint.x, startPoint.y, endPoint.x, endPoint.y, thickness, g);
        }
    }

    public boolean within(double x, double y) {
        double deltax = endPoint.x - startPoint.x, deltay = endPoint.y - startPoint.y;
        // A positive dot product of the direction with start minus point means the point lies
        // behind the origin; 0.01 absorbs rounding.
        if ((deltax == 0.0 && deltay == 0.0) || (deltax * (startPoint.x - x) + deltay * (startPoint.y - y)) > 0.01) {
            return false;
        }
        return true;
    }

    public Point2 perpendicularFoot(double x, double y) {
        Point2 pied = super.perpendicularFoot(x, y);
        // deltaX here is start minus end, set by Line.perpendicularFoot, so negative means the ray
        // runs toward +x.
        if (deltaX < -0.01) {
            if ((startPoint.x - pied.x) < 0.01) {
                return pied;
            }
            return null;
        } else if (Math.abs(deltaX) > 0.01) {
            if ((pied.x - startPoint.x) < 0.01) {
                return pied;
            }
            return null;
        } else if (deltaY < -0.01) {
            if ((startPoint.y - pied.y) < 0.01) {
                return pied;
            }
            return null;
        } else if (Math.abs(deltaY) > 0.01) {
            if ((pied.y - startPoint.y) < 0.01) {
                return pied;
            }
            return null;
        } else {
            return null;
        }
    }

    public boolean isNear(int x, int y, double near) {
        boolean result = super.isNear(x, y, near);
        if (result) {
            result = within(x, y);
        }
        return result;
    }

    public void projectPoint(double x1, double y1, Point2 op) {
        if (valid) {
            // A point behind the origin snaps to the origin with parameter 0.
            if (!within(x1, y1)) {
                op.x = startPoint.x;
                op.y = startPoint.y;
                op.setParam(0.0);
            } else {
                super.projectPoint(x1, y1, op);
            }
        }
    }
}
