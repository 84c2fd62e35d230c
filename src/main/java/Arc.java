/*
 * Models a circle from a center point and a radius, with the center as its only child, so it is
 * disabled whenever the center is. Besides filling, outlining and hit-testing, it resizes from a
 * dragged position and stores a point's place on it as a fraction of a full turn, which placePoint
 * turns back into a position.
 */
import java.awt.Color;
import java.awt.Graphics;

class Arc extends CurveBase {
    Point2 center;
    double radius;


    public Arc(Point2 center, double r) {
        this.center = center;
        this.radius = r;
        childCount = 1;
        // The children array is sized by childCount, and its single slot holds the center.
        children = new CurveBase[childCount];
        children[0] = center;
        typeName = "circle";
        color = Color.black;
        if (!center.enabled) enabled = false;
    }

    public Arc(Point2 center, Point2 through) {
        this(center, 0.0);
        // For example, center (0,0) and through point (3,4) give radius 5.
        radius = center.distanceTo(through.posX, through.posY);
    }


    public void draw(Graphics out2D) {
        if (enabled && fillSet) {
            int diam = (int) Math.round(2 * radius);
            out2D.setColor(fillColor);
            fillOval((int) Math.round(center.posX - radius), (int) Math.round(center.posY - radius), diam, diam, out2D);
        }
    }


    public void paintSelected(Graphics out2D, boolean showAllLabels) {
        if (enabled) {
            int diam = (int) Math.round(2 * radius);
            out2D.setColor(color);
            drawThick((int) Math.round(center.posX - radius), (int) Math.round(center.posY - radius), diam, diam, thickness, out2D);
            // The label's originX and originY receive the rounded center before it paints.
            if (labelHandle != null && showAllLabels) {
                labelHandle.originX = (int) Math.round(center.posX);
                labelHandle.originY = (int) Math.round(center.posY);
                labelHandle.paintSelected(out2D, true);
            }
        }
    }


    public boolean containsPoint(int x, int y, double s) {
        double d = center.distanceTo(x, y);
        // Hits form a band around the rim: with radius 20 and s 3, distances 17 to 23 from the
        // center hit, and the inside of the disk misses.
        return d <= radius + s && d >= radius - s;
    }


    public void moveTo(int oldX, int oldY, double newX, double newY, boolean snapping) {
        if (snapping) {
            // Rounds to a whole number of units, at least one: with unitScale 10, distance 37
            // gives 40 and distance 3 gives 10.
            radius = Math.max(1, Math.round(center.distanceTo(newX, newY) / CabriJava.unitScale)) * CabriJava.unitScale;
        } else {
            radius = center.distanceTo(newX, newY);
        }
        if (labelHandle != null) {
            labelHandle.offsetX = (labelHandle.normalOffset + radius) * Math.cos(labelHandle.tangentOffset);
            labelHandle.offsetY = (labelHandle.normalOffset + radius) * Math.sin(labelHandle.tangentOffset);
        }
    }


    public void drag(int oldX, int oldY, double newX, double newY) {
        moveTo(oldX, oldY, newX, newY, false);
    }


    public void dragSnapped(int oldX, int oldY, double newX, double newY) {
        moveTo(oldX, oldY, newX, newY, true);
    }


    public void projectOntoCircle(Point2 p) {
        double hx = 0, hy = 0;
        double dx = center.posX - p.posX;
        double dy = center.posY - p.posY;
        double ratio = dy / dx;

        if (radius > 1E-5) {
            // The axis cases avoid dividing by zero; a p sitting on the center has dx and dy zero
            // and lands on the point right of the center.
            if (dy == 0) {
                if (dx <= 0) {
                    hx = radius;
                } else {
                    hx = -radius;
                }
                hy = 0;

            } else if (dx == 0) {
                hx = 0;
                if (dy < 0) {
                    hy = radius;
                } else {
                    hy = -radius;
                }
            } else {
                // Scales to length radius along slope ratio, with hx signed toward p: center
                // (0,0), p (3,4) and radius 10 give delta 36 and put p at (6,8).
                double delta = radius * radius;
                delta = delta / (1 + ratio * ratio);
                hx = Math.sqrt(delta);
                if (dx > 0) hx = -hx;
                hy = ratio * hx;
            }
        }
        p.posX = center.posX + hx;
        p.posY = center.posY + hy;
    }


    public void projectPoint(double x, double y, Point2 p) {
        if (!enabled) return;
        projectOntoCircle(p);
        double t = center.signedAngle(p.posX, p.posY, x, y);
        double c = Math.cos(t);
        double s = Math.sin(t);
        p.rotateAround(center, c, s);
        // The angle to a point right of the center, divided by 2π, gives a fraction of a full
        // turn.
        t = center.positiveAngle(p.posX, p.posY, center.posX + 1000, center.posY) / (2 * Math.PI);
        p.setParameter(t);
    }


    public boolean placePoint(Point2 p) {
        if (p.enabled && enabled) {
            // Starts p at the point right of the center and rotates it by minus the parameter in
            // radians; the method returns true either way.
            double t = -p.getParameter() * 2 * Math.PI;
            p.posX = center.posX + radius;
            p.posY = center.posY;
            p.rotateAround(center, Math.cos(t), Math.sin(t));
        }
        return true;
    }


    public void reset() {
        enabled = center.enabled;
    }
}
