class IntersectionPoint4 extends Point2 {
    Arc firstCircle;
    Arc secondCircle;
    Point2 avoid = null;
    long key;
    boolean evenChoice;
    int tracerIndex;

    public IntersectionPoint4() {
        super(0.0, 0.0);
        movable = false;
    }

    public IntersectionPoint4(Arc firstCircle, Arc secondCircle, long key) {
        this();
        this.firstCircle = firstCircle;
        this.secondCircle = secondCircle;
        // Keeps bits 0 to 6 of the key, for example 300 gives 44. The parity matches that of the
        // raw key, so evenChoice agrees with it.
        this.key = ((key & 0x7fff) % 256) & 127;  // in [0, 127]
        evenChoice = (key % 2) == 0;
        computeIntersection();
    }

    public IntersectionPoint4(Arc firstCircle, Arc secondCircle, long key, Point2 avoid) {
        this();
        this.firstCircle = firstCircle;
        this.secondCircle = secondCircle;
        this.key = ((key & 0x7fff) % 256) & 127;  // in [0, 127]
        evenChoice = (key % 2) == 0;
        this.avoid = avoid;
        computeIntersection();
    }

    public void computeIntersection() {
        Arc circleA = firstCircle;
        Arc circleB = secondCircle;
        double radius1 = circleA.radius;
        double radius2 = circleB.radius;
        double dx = circleA.center.posX - circleB.center.posX;
        double dy = circleA.center.posY - circleB.center.posY;
        double d2 = dx * dx + dy * dy;
        double da = radius1 + radius2;
        double delta = radius1 - radius2;
        double d = Math.sqrt(d2);
        double epsilon = 1E-7;  // tolerance for limit cases

        // Centers closer than epsilon give no defined point and would make 2 * d2 a near-zero
        // divisor.
        if (!firstCircle.enabled || !secondCircle.enabled || d < epsilon) {
            enabled = false;
            return;
        }

        // Each limit test passes on either an absolute or a relative tolerance, so near-tangent
        // circles still count as touching.
        if (!(da * da - d2 > -epsilon) && !((da * da - d2) / (2 * Math.abs(2 * da - d)) > -epsilon)) {
            // circles apart: only an outer tangency gives a point
            if (!(d - da < epsilon) && !((d - da) / (10 * (d + da)) < epsilon)) {
                enabled = false;
            } else {
                // The point is A + x(A - B), at the foot of the common chord. For A=(0,0),
                // B=(10,0) and both radii 5, x is -0.5, which gives (5,0).
                double x = (-da * delta) / (2 * d2) - 0.5;
                posX = circleA.center.posX + x * dx;
                posY = circleA.center.posY + x * dy;
                enabled = true;
            }
        } else if (!(d2 - delta * delta > -epsilon) && !((d2 - delta * delta) / (2 * Math.abs(d - 2 * delta)) > -epsilon)) {
            // one circle inside the other: only an inner tangency gives a point
            if (!(Math.abs(d - Math.abs(delta)) < epsilon) && !((Math.abs(d - Math.abs(delta))) / (10 * (d + Math.abs(delta))) < epsilon)) {
                enabled = false;
            } else {
                double x = (-da * delta) / (2 * d2) - 0.5;
                posX = circleA.center.posX + x * dx;
                posY = circleA.center.posY + x * dy;
                enabled = true;
            }
        } else {
            // two intersection points: pick one by the point to avoid or the key
            double x = (-da * delta) / (2 * d2) - 0.5;
            // y is half the chord length divided by d, and (dy, -dx) is perpendicular to the
            // center line. For A=(0,0), B=(6,0) and both radii 5 this gives (3,4) and (3,-4).
            double y = Math.sqrt(radius1 * radius1 / d2 - x * x);
            posX = circleA.center.posX + x * dx;
            posY = circleA.center.posY + x * dy;
            // avoid marks the intersection to avoid: if the first candidate lies within 0.01 of
            // it, the other candidate is taken.
            if (avoid != null) {
                if (Math.abs(posX + y * dy - avoid.posX) < 0.01 &&
                        Math.abs(posY - y * dx - avoid.posY) < 0.01) {
                    posX -= y * dy;
                    posY += y * dx;
                } else {
                    posX += y * dy;
                    posY -= y * dx;
                }
            } else if (evenChoice) {
                posX += y * dy;
                posY -= y * dx;
            } else {
                posX -= y * dy;
                posY += y * dx;
            }
            enabled = true;
        }
    }

    public void reset() {
        if (firstCircle.enabled == false || secondCircle.enabled == false) enabled = false;
        else {
            enabled = true;
            computeIntersection();
        }
    }
}
