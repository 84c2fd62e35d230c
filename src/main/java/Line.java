/*
 * Models an unbounded straight line through two points and supplies the geometry that points on
 * curves rely on: signed distance for hit tests, the perpendicular foot, and conversion between
 * positions and a parameter measured in start-to-end lengths. placePoint turns a parameter into
 * coordinates and projectPoint recovers it from a position. within accepts every point here; Ray
 * and Segment override it and perpendicularFoot to bound the line, and the methods here reach
 * those overrides through dynamic dispatch.
 */
import java.awt.Graphics;

class Line extends CurveBase {
    Point2 startPoint;
    Point2 endPoint;
    /**
     * The constructor and reset store end minus start, but perpendicularFoot overwrites these with
     * start minus end, and Ray and Segment read them right after calling it.
     */
    double deltaX, deltaY;

    public Line(Point2 p1, Point2 p2) {
        startPoint = p1;
        endPoint = p2;
        deltaX = endPoint.posX - startPoint.posX;
        deltaY = endPoint.posY - startPoint.posY;
        typeName = "line";
        thickness = 1;
        if (!p1.enabled || !p2.enabled) {
            enabled = false;
        }
        // Only a line whose two points are movable and not attached may be dragged as a whole.
        if (p1.movable && p2.movable && !p1.attached && !p2.attached) {
            movable = true;
        } else {
            movable = false;
        }
    }

    /* Dessine la droite sur le Graphics g, avec son etiquette si showAllLabels. */
    public void paintSelected(Graphics g, boolean showAllLabels) {
        if (enabled) {
            g.setColor(color);
            drawFullLine(startPoint.posX, startPoint.posY, endPoint.posX, endPoint.posY, thickness, g);
            if (labelHandle != null && showAllLabels) {
                labelHandle.originX = (int) Math.round(startPoint.posX);
                labelHandle.originY = (int) Math.round(startPoint.posY);
                labelHandle.paintSelected(g, true);
            }
        }
    }

    /* Perpendicular foot */
    public Point2 perpendicularFoot(double x, double y) {
        double deltax = startPoint.posX - endPoint.posX;
        double deltay = startPoint.posY - endPoint.posY;
        deltaX = deltax;
        deltaY = deltay;
        Point2 pied;

        // When both components exceed 0.01, Cramer's rule solves the line through endPoint
        // together with the perpendicular through (x, y); e.g. start (2,2), end (0,0) and point
        // (2,0) give (1,1).
        if (Math.abs(deltax) > 0.01 && Math.abs(deltay) > 0.01) {
            double detcramer = endPoint.posX * deltay - endPoint.posY * deltax;
            double detcramer1 = x * deltax + y * deltay;
            double detcramer2 = deltay * deltay + deltax * deltax; // toujours positif
            pied = new Point2((detcramer * deltay + detcramer1 * deltax) / detcramer2,
                    (detcramer1 * deltay - detcramer * deltax) / detcramer2);
        } else {
            // For a nearly vertical or horizontal line, one coordinate of the point is kept; when
            // both components are tiny, the horizontal case is used.
            if (Math.abs(deltay) > 0.01) {
            	// droite || Oy
                pied = new Point2(startPoint.posX, y);
            } else {
                pied = new Point2(x, startPoint.posY);
            }
        }
        if (pied == null) {
            System.out.println("Probleme dans Droite  deltax =" + deltax + " deltay =" + deltay);
        } else {
            if (Double.isNaN(pied.posX) || Double.isNaN(pied.posY)) {
                System.out.println("NaN dans piedPerpendiculaire  deltax =" + deltax + " deltay =" + deltay);
            }
        }
        return pied;
    }

    double distance(double x, double y) {
        return Math.abs(linearValue(x, y));
    }

    /**
     * The result is a signed distance whose sign tells which side of the start-to-end direction
     * (x, y) lies on.
     */
    double linearValue(double x, double y) {
        double deltax = startPoint.posX - endPoint.posX, deltay = startPoint.posY - endPoint.posY;
        // A degenerate line has no distance; infinity keeps containsPoint false for it.
        if (Math.abs(deltax) < 0.0000001 && Math.abs(deltay) < 0.0000001) {
            return Double.POSITIVE_INFINITY;
        } else {
            return (deltay * x - deltax * y - deltay * startPoint.posX + deltax * startPoint.posY) / Math.sqrt(deltax * deltax + deltay * deltay);
        }
    }

    public boolean containsPoint(int x, int y, double near) {
        if (enabled) {
            return distance(x, y) < near;
        } else {
            return false;
        }
    }

    /**
     * Both end points get the same offset through their own drag, so the line moves without
     * turning.
     */
    public void drag(int oldX, int oldY, double newX, double newY) {
        double deltax = newX - oldX;
        double deltay = newY - oldY;
        startPoint.drag(oldX, oldY, startPoint.posX + deltax, startPoint.posY + deltay);
        endPoint.drag(oldX, oldY, endPoint.posX + deltax, endPoint.posY + deltay);
    }

    /**
     * An unbounded line contains every point; Ray and Segment override this to bound it for
     * IntersectionPoint2 and projectPoint.
     */
    public boolean within(double x, double y) {
        return true;
    }

    /**
     * Puts p at getParameter() times the start-to-end length from startPoint toward endPoint; e.g.
     * start (0,0), end (3,4) and parameter 0.5 give len 2.5, slope 4/3, b 1.5, a 2 and p at (1.5,
     * 2). A disabled line leaves p untouched, and the result is always true.
     */
    public boolean placePoint(Point2 p) {
        if (enabled) {
            p.enabled = true;
            if (startPoint == endPoint) {
                p.posX = startPoint.posX;
                p.posY = startPoint.posY;
                return true;
            }
            double x1 = startPoint.posX;
            double y1 = startPoint.posY;
            double x2 = endPoint.posX;
            double y2 = endPoint.posY;
            double len = startPoint.distanceTo(x2, y2);
            len *= p.getParameter();
            double deltax = x1 - x2;
            double deltay = y1 - y2;
            double a = 0.0;
            double b = 0.0;

            // Horizontal and vertical lines are handled separately so that deltax is never a zero
            // divisor; the sign tests point the step toward endPoint.
            if (deltay == 0.0) {
                if (deltax <= 0.0) {
                    b = len;
                } else {
                    b = -len;
                }
            } else if (deltax == 0.0) {
                if (deltay < 0.0) {
                    a = len;
                } else {
                    a = -len;
                }
            } else {
                a = deltay / deltax;
                b = len / Math.sqrt(1.0 + a * a);
                if (deltax > 0.0) {
                    b = -b;
                }
                a = b * a;
            }
            p.posX = x1 + b;
            p.posY = y1 + a;
        }
        return true;
    }

    public void projectPoint(double x1, double y1, Point2 op) {
        if (enabled) {
            // perpendicularFoot resolves to the subclass version, which may return null; in that
            // case op keeps its previous position.
            Point2 pp = perpendicularFoot(x1, y1);
            if (pp != null && !Double.isNaN(pp.posX) && !Double.isNaN(pp.posY)) {
                op.posX = pp.posX;
                op.posY = pp.posY;
            }
            Ray r = new Ray(startPoint, endPoint);
            double len = op.distanceTo(startPoint.posX, startPoint.posY);
            double length;
            length = startPoint.distanceTo(endPoint.posX, endPoint.posY);
            // Points behind the start get a negative parameter, matching placePoint.
            if (!r.within(x1, y1)) {
                len = -len;
            }
            op.setParameter(len / length);
        }
    }

    /**
     * Refreshes the cached direction and turns the label offsets by the line's angle to the
     * horizontal, so the label keeps its place beside the line; at angle 0 the offsets are
     * normalOffset and -tangentOffset.
     */
    public void reset() {
        if (startPoint.enabled && endPoint.enabled) {
            deltaX = endPoint.posX - startPoint.posX;
            deltaY = endPoint.posY - startPoint.posY;
            enabled = true;
            if (labelHandle != null) {
                double angle = startPoint.signedAngle(startPoint.posX + 1000, startPoint.posY, endPoint.posX, endPoint.posY);
                labelHandle.offsetX = labelHandle.normalOffset * Math.cos(angle) + labelHandle.tangentOffset * Math.sin(angle);
                labelHandle.offsetY = labelHandle.normalOffset * Math.sin(angle) - labelHandle.tangentOffset * Math.cos(angle);
            }
        } else {
            enabled = false;
        }
    }
}
