/*
 * Bounds Ray at endPoint as well, so hit tests, feet and projections stay between the two end
 * points, and draws tick marks chosen by styleIndex. enabled follows the two end points and is
 * refreshed in both paintSelected and reset. placePoint also accepts the larger parameters that
 * carry a polygon edge index, so a point on a polygon side can be placed through this class.
 */
import java.awt.Color;
import java.awt.Graphics;

/* Classe segment */
class Segment extends Ray {
    public Segment(Point2 p1, Point2 p2) {
        super(p1, p2);
        childCount = 2;
        children[1] = p2;
        typeName = "segment";
    }

    /* Dessine le segment sur le Graphics g, avec ses marques s'il en a. */
    public void paintSelected(Graphics g, boolean showAllLabels) {
        if (startPoint.enabled && endPoint.enabled) {
            enabled = true;
        } else {
            enabled = false;
        }

        if (enabled) {
            g.setColor(color);
            drawClipped(startPoint.posX, startPoint.posY, endPoint.posX, endPoint.posY, thickness, true, g);
            // Draws styleIndex ticks across the segment, each 2 * tickSpan long and tickSpan
            // apart, grouped about the midpoint; (vx, vy) is the direction scaled to tickSpan.
            if (styleIndex != 0) {
                int tickSpan = 2 + thickness;
                int px1 = (int) Math.round(startPoint.posX);
                int px2 = (int) Math.round(endPoint.posX);
                int py1 = (int) Math.round(startPoint.posY);
                int py2 = (int) Math.round(endPoint.posY);
                double l = Math.sqrt((px1 - px2) * (px1 - px2) + (py1 - py2) * (py1 - py2));
                int vx = (int) Math.round(tickSpan * (px2 - px1) / l);
                int vy = (int) Math.round(tickSpan * (py2 - py1) / l);
                g.setColor(Color.black);
                // Starting (styleIndex + 1) / 2 steps past the midpoint and stepping back before
                // each tick centres the group; e.g. from (0,0) to (100,0) with thickness 1 and two
                // ticks, x starts at 54 and the ticks sit at 51 and 48.
                int x = (px1 + px2 + vx * (styleIndex + 1)) / 2;
                int y = (py1 + py2 + vy * (styleIndex + 1)) / 2;
                int i = styleIndex;
                while (i > 0) {
                    // Each tick runs from (x - vx, y - vy) shifted by (-vy, vx) to the same centre
                    // shifted by (vy, -vx).
                    drawClipped((double) x - vx - vy, (double) y - vy + vx, (double) x - vx + vy, (double) y - vy - vx, 1, true, g);
                    x -= vx;
                    y -= vy;
                    i--;
                }
            }
        }
    }

    /* Renvoie le pied de la perpendiculaire abaissee du point sur le segment */
    public Point2 perpendicularFoot(double x, double y) {
        Point2 pied = super.perpendicularFoot(x, y);
        if (pied != null) {
            // deltaX and deltaY hold start minus end from Line.perpendicularFoot; after Ray's
            // start check, the foot is dropped if it lies more than 0.01 past endPoint.
            if (deltaX < -0.01) {
                if ((pied.posX - endPoint.posX) < 0.01) {
                    return pied;
                }
                return null;
            } else if (Math.abs(deltaX) > 0.01) {
                if ((endPoint.posX - pied.posX) < 0.01) {
                    return pied;
                }
                return null;
            } else if (deltaY < -0.01) {
                if ((pied.posY - endPoint.posY) < 0.01) {
                    return pied;
                }
                return null;
            } else if (Math.abs(deltaY) > 0.01) {
                if ((endPoint.posY - pied.posY) < 0.01) {
                    return pied;
                }
                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean within(double x, double y) {
        boolean result = super.within(x, y);
        if (result) {
            double deltax = startPoint.posX - endPoint.posX, deltay = startPoint.posY - endPoint.posY;
            // This mirrors the Ray test from endPoint: (start - end) dot (end - P) above 0.01
            // means P lies past the end; e.g. (0,0) to (4,0) with P (5,0) gives 4, so the result
            // is false.
            if ((deltax == 0f && deltay == 0f) || (deltax * (endPoint.posX - x) + deltay * (endPoint.posY - y)) > 0.01) {
                result = false;
            }
        }
        return result;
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
                // Outside the segment, the point snaps to the nearer end with parameter 0 or 1;
                // equal distances pick endPoint.
                if (startPoint.distanceTo(x1, y1) >= endPoint.distanceTo(x1, y1)) {
                    op.posX = endPoint.posX;
                    op.posY = endPoint.posY;
                    op.setParameter(1.0);
                } else {
                    op.posX = startPoint.posX;
                    op.posY = startPoint.posY;
                    op.setParameter(0.0);
                }
            } else {
                super.projectPoint(x1, y1, op);
            }
        }
    }

    /**
     * A parameter of exactly 1.0 takes the plain branch and lands on endPoint.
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
            if (p.getParameter() > 1.0) {
                int edgeBits;
                // Parameters above 1 come from a polygon and carry the edge index in their high
                // bits; clearing them leaves the fraction along this side, e.g. 1024.25 gives
                // 0.25.
                edgeBits = ((int) p.getParameter()) >> Construction.SHIFT_BITS << Construction.SHIFT_BITS;
                len *= p.getParameter() - edgeBits;
            } else {
                len *= p.getParameter();
            }
            // The step toward endPoint is computed as in Line.placePoint.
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

    /**
     * Only enabled is refreshed; unlike Line.reset, deltaX, deltaY and the label offsets are left
     * as they were.
     */
    public void reset() {
        if (startPoint.enabled && endPoint.enabled) {
            enabled = true;
        } else {
            enabled = false;
        }
    }
}
