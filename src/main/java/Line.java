import java.awt.Graphics;

/**
 * An infinite line through two points; deltaX and deltaY cache end minus start.
 */
class Line extends CurveBase {
    Point2 startPoint;
    Point2 endPoint;
    double deltaX, deltaY;

    public Line(Point2 p1, Point2 p2) {
        startPoint = p1;
        endPoint = p2;
        deltaX = endPoint.x - startPoint.x;
        deltaY = endPoint.y - startPoint.y;
        kind = "line";
        thickness = 1;
        if (!p1.valid || !p2.valid) {
            valid = false;
        }
        // Only a line whose two points are movable and not fixed may be dragged as a whole.
        if (p1.movable && p2.movable && !p1.fixed && !p2.fixed) {
            movable = true;
        } else {
            movable = false;
        }
    }

    /* Dessine la droite sur le Graphics g, avec son etiquette si showAllLabels. */
    public void draw(Graphics g, boolean showAllLabels) {
        if (valid) {
            g.setColor(color);
            drawSegment(startPoint.x, startPoint.y, endPoint.x, endPoint.y, thickness, g);
            if (label != null && showAllLabels) {
                label.labelX = (int) Math.round(startPoint.x);
                label.labelY = (int) Math.round(startPoint.y);
                label.draw(g, true);
            }
        }
    }

    /* Perpendicular foot */
    public Point2 perpendicularFoot(double x, double y) {
        double deltax = startPoint.x - endPoint.x;
        double deltay = startPoint.y - endPoint.y;
        // Overwrites the cached deltas with start minus end; Ray and Segment read these signs
        // right after this call.
        deltaX = deltax;
        deltaY = deltay;
        Point2 pied;

        // The general formula is used only when neither direction component is near zero;
        // otherwise the line is treated as vertical or horizontal.
        if (Math.abs(deltax) > 0.01 && Math.abs(deltay) > 0.01) {
            double detcramer = endPoint.x * deltay - endPoint.y * deltax;
            double detcramer1 = x * deltax + y * deltay;
            double detcramer2 = deltay * deltay + deltax * deltax; // toujours positif
            // Example: start (0,0), end (2,2), point (2,0) gives deltas (-2,-2), detcramer 0,
            // detcramer1 -4, detcramer2 8, so the foot is (1,1).
            pied = new Point2((detcramer * deltay + detcramer1 * deltax) / detcramer2,
                    (detcramer1 * deltay - detcramer * deltax) / detcramer2);
        } else {
            if (Math.abs(deltay) > 0.01) {
            	// droite || Oy
                pied = new Point2(startPoint.x, y);
            } else {
                pied = new Point2(x, startPoint.y);
            }
        }
        if (pied == null) {
            System.out.println("Probleme dans Droite  deltax =" + deltax + " deltay =" + deltay);
        } else {
            if (Double.isNaN(pied.x) || Double.isNaN(pied.y)) {
                System.out.println("NaN dans piedPerpendiculaire  deltax =" + deltax + " deltay =" + deltay);
            }
        }
        return pied;
    }

    double distance(double x, double y) {
        return Math.abs(signedDistance(x, y));
    }

    double signedDistance(double x, double y) {
        double deltax = startPoint.x - endPoint.x, deltay = startPoint.y - endPoint.y;
        // A degenerate line has no distance; infinity keeps isNear false for it.
        if (Math.abs(deltax) < 0.0000001 && Math.abs(deltay) < 0.0000001) {
            return Double.POSITIVE_INFINITY;
        } else {
            // Sign tells the side of the line; magnitude is the Euclidean distance.
            return (deltay * x - deltax * y - deltay * startPoint.x + deltax * startPoint.y) / Math.sqrt(deltax * deltax + deltay * deltay);
        }
    }

    public boolean isNear(int x, int y, double near) {
        if (valid) {
            return distance(x, y) < near;
        } else {
            return false;
        }
    }

    public void shift(int startX, int startY, double nxo, double nyo) {
        double deltax = nxo - startX;
        double deltay = nyo - startY;
        // Both ends move by the same offset so the direction is kept.
        startPoint.moveTo(startX, startY, startPoint.x + deltax, startPoint.y + deltay);
        endPoint.moveTo(startX, startY, endPoint.x + deltax, endPoint.y + deltay);
    }

    /**
     * A full line contains every point on it; subclasses narrow this.
     */
    public boolean within(double x, double y) {
        return true;
    }

    public boolean placeAlong(Point2 p) {
        if (valid) {
            p.valid = true;
            if (startPoint == endPoint) {
                p.x = startPoint.x;
                p.y = startPoint.y;
                return true;
            }
            double x1 = startPoint.x;
            double y1 = startPoint.y;
            double x2 = endPoint.x;
            double y2 = endPoint.y;
            double len = startPoint.distance(x2, y2);
            // The parameter scales the start-to-end length, so 0 is the start, 1 the end, and
            // values outside 0..1 lie beyond the points.
            len *= p.getParam();
            double deltax = x1 - x2;
            double deltay = y1 - y2;
            double a = 0.0;
            double b = 0.0;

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
                // Slope form: b is the x step and a the y step of length len; b is flipped so the
                // step points toward the end point.
                a = deltay / deltax;
                b = len / Math.sqrt(1.0 + a * a);
                if (deltax > 0.0) {
                    b = -b;
                }
                a = b * a;
            }
            p.x = x1 + b;
            p.y = y1 + a;
        }
        return true;
    }

    public void projectPoint(double x1, double y1, Point2 op) {
        if (valid) {
            double x = 0.0, y = 0.0;
            Point2 pp = perpendicularFoot(x1, y1);
            if (pp != null && !Double.isNaN(pp.x) && !Double.isNaN(pp.y)) {
                x = op.x = pp.x;
                y = op.y = pp.y;
            }
            Ray r = new Ray(startPoint, endPoint);
            double len = op.distance(startPoint.x, startPoint.y);
            double tr;
            tr = startPoint.distance(endPoint.x, endPoint.y);
            // Points behind the start get a negative parameter, matching placeAlong.
            if (!r.within(x1, y1)) {
                len = -len;
            }
            op.setParam(len / tr);
        }
    }

    public void update() {
        if (startPoint.valid && endPoint.valid) {
            deltaX = endPoint.x - startPoint.x;
            deltaY = endPoint.y - startPoint.y;
            valid = true;
            if (label != null) {
                // Angle of the line against the horizontal keeps the label perpendicular to the
                // line at a fixed offset.
                double angle = startPoint.angleTo(startPoint.x + 1000, startPoint.y, endPoint.x, endPoint.y);
                label.offsetX = label.labelRadius * Math.cos(angle) + label.labelOffset * Math.sin(angle);
                label.offsetY = label.labelRadius * Math.sin(angle) - label.labelOffset * Math.cos(angle);
            }
        } else {
            valid = false;
        }
    }
}
