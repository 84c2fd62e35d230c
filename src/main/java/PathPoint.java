/**
 * Places a point where a line or segment crosses an arc, with the crossing chosen by the branch
 * bits of the code. placeOnPath finds the perpendicular foot from the circle center and a
 * half-chord step. It takes one of the two crossings according to reversed and avoid, and disables
 * a sibling registered at the same spot. It falls back to the other crossing when the first lies
 * outside the segment or off a Circle host's arc. reset reruns placeOnPath with circle as host.
 */
class PathPoint extends Point2 {
    Line segment;
    Arc circle;
    boolean reversed;
    long branch;

    Point2 avoid = null;
    Polygon polygon = null;
    int tracerIndex;
    /**
     * Tolerance for detecting tangency and for matching avoid.
     */
    static double EPSILON = 1.0E-7D;
    boolean skipCheck;

    public PathPoint() {
        super(0.0D, 0.0D);
        movable = false;
    }

    public PathPoint(Line line, Arc arc, long code, boolean skip) {
        this();
        segment = line;
        circle = arc;
        // bits 8..14 of the code select the branch
        branch = code % 65536L;
        branch >>= 8;
        branch &= 127L;
        // Example: code 300 gives branch 1, so reversed is false; for a Segment, reversed becomes
        // true and branch becomes 0.
        reversed = (branch == 0L);
        skipCheck = skip;
        if (line instanceof Segment) {
            reversed = !reversed;
            // For segments the lowest bit is flipped, as in the other constructors: 0 and 1 swap.
            branch ^= 1L;
        }
        placeOnPath(arc);
        // Unless skipCheck is set, registers a BranchTracer and keeps its index.
        if (!skipCheck)
            tracerIndex = (new BranchTracer(this, arc, line, branch)).register();
    }

    public PathPoint(Arc arc, Polygon shape, int side, long code, boolean skip) {
        this();
        circle = arc;
        // The side is wrapped in a new Segment, and the last side joins the last vertex to
        // vertices[0].
        segment = new Segment(shape.vertices[side], shape.vertices[(side + 1) % shape.vertices.length]);
        branch = code % 65536L;
        branch >>= 8;
        branch &= 127L;
        reversed = (branch == 0L);
        // The side number is placed above bit 8 so each side gets distinct branches: side 2 with
        // branch 1 gives 513, and the low-bit flip below turns it into 512.
        branch += (side << 8);
        skipCheck = skip;
        if (branch % 2L == 0L) {
            branch += 1L;
        } else {
            branch -= 1L;
        }
        polygon = shape;
        // Polygon sides always invert reversed, as segments do in the line constructors.
        reversed = !reversed;
        placeOnPath(arc);
        if (!skipCheck)
            tracerIndex = (new BranchTracer(this, arc, shape, branch)).register();
    }

    public PathPoint(Line line, Arc arc, long code, Point2 excluded, boolean skip) {
        this();
        segment = line;
        circle = arc;
        branch = code % 65536L;
        branch >>= 8;
        branch &= 127L;
        reversed = (branch == 0L);
        avoid = excluded;
        skipCheck = skip;
        if (line instanceof Segment) {
            reversed = !reversed;
            // The lowest bit is flipped as add or subtract one, with the same effect as the xor in
            // the first constructor.
            if (branch % 2L == 0L) {
                branch += 1L;
            } else {
                branch -= 1L;
            }
        }
        placeOnPath(arc);
        if (!skipCheck)
            tracerIndex = (new BranchTracer(this, arc, line, branch)).register();
    }

    public void placeOnPath(CurveBase host) {
        // Starts disabled; only the tangent and two-crossing cases below can enable it, so a line
        // that misses the circle leaves it off.
        enabled = false;
        if (circle.enabled && ((polygon == null && segment.enabled) || (polygon != null && polygon.enabled))) {
            double normalX = segment.startPoint.posY - segment.endPoint.posY;
            double normalY = segment.endPoint.posX - segment.startPoint.posX;
            double radius = circle.radius;
            Line line = new Line(segment.startPoint, segment.endPoint);
            double centerDistance = line.distance(circle.center.posX, circle.center.posY);
            // A center distance within EPSILON of the radius counts as tangent.
            if (Math.abs(centerDistance - radius) <= EPSILON) {
                // tangent: the only candidate is the foot of the perpendicular
                Point2 foot = line.perpendicularFoot(circle.center.posX, circle.center.posY);
                posX = foot.posX;
                posY = foot.posY;
                // The foot is kept only if segment.within accepts it and, for a Circle host,
                // isOnArc does too.
                if (segment.within(posX, posY) && (!(host instanceof Circle) || ((Circle) host).isOnArc(posX, posY)))
                    enabled = true;
            } else if (centerDistance - radius < -EPSILON) {
                boolean flipped = false;
                // (normalX, normalY) is the segment's unnormalised normal, dot its dot product with
                // start minus center. halfChord/sqrt(lengthSquared) is the half chord.
                double dot = normalX * (segment.startPoint.posX - circle.center.posX) + normalY * (segment.startPoint.posY - circle.center.posY);
                double lengthSquared = (segment.endPoint.posX - segment.startPoint.posX) * (segment.endPoint.posX - segment.startPoint.posX) + (segment.endPoint.posY - segment.startPoint.posY) * (segment.endPoint.posY - segment.startPoint.posY);
                double halfChord = Math.sqrt(radius * radius * lengthSquared - dot * dot);
                double footStepX = normalX / lengthSquared;
                double footStepY = normalY / lengthSquared;
                // Foot of the perpendicular. For segment (0,0)-(2,0) and circle (1,1) with r =
                // sqrt 2: dot = -2, lengthSquared = 4, foot (1,0), halfChord = 2.
                posX = circle.center.posX + dot * footStepX;
                posY = circle.center.posY + dot * footStepY;
                // Half-chord step along the segment's direction; in the example stepX = 1 and stepY =
                // 0, giving (2,0) or (0,0).
                double stepX = halfChord * footStepY;
                double stepY = halfChord * footStepX;
                // reversed picks the preferred crossing. With sign +1 the point moves by (+stepX,
                // -stepY) from the foot; in the example, not reversed gives (2,0) and reversed
                // gives (0,0).
                double sign = reversed ? -1.0D : 1.0D;
                // If the preferred crossing is within EPSILON of avoid, the opposite crossing is
                // taken and flipped records this.
                if (avoid != null && avoid.distanceTo(posX + sign * stepX, posY - sign * stepY) < EPSILON) {
                    flipped = true;
                    posX -= sign * stepX;
                    posY += sign * stepY;
                } else {
                    flipped = false;
                    posX += sign * stepX;
                    posY -= sign * stepY;
                }
                enabled = true;
                // The sibling branch differs only in the lowest bit; a sibling registered within
                // 1e-4 in both coordinates is disabled so a point is not shown twice.
                long siblingBranch = 0L;
                if (branch % 2L == 0L) {
                    siblingBranch = branch + 1L;
                } else {
                    siblingBranch = branch - 1L;
                }
                BranchTracer branchTracer = null;
                // Polygon points are traced against the polygon, and all others against the
                // segment.
                if (polygon == null) {
                    branchTracer = new BranchTracer(this, host, segment, siblingBranch);
                } else {
                    branchTracer = new BranchTracer(this, host, polygon, siblingBranch);
                }
                int siblingIndex = branchTracer.findIndex();
                if (siblingIndex != -1 && !skipCheck) {
                    Point2 other = branchTracer.pointAt(siblingIndex);
                    if (other.enabled && Math.abs(other.posX - posX) < 1.0E-4D && Math.abs(other.posY - posY) < 1.0E-4D)
                        other.enabled = false;
                }
                // The chosen crossing is rejected if it lies outside the segment or off a Circle
                // host's arc.
                if (!segment.within(posX, posY) || (host instanceof Circle && !((Circle) host).isOnArc(posX, posY))) {
                    // try the other intersection instead
                    double otherX = posX;
                    double otherY = posY;
                    // The other crossing lies two half-chord steps away, across the foot and
                    // opposite to the chosen one.
                    if (flipped) {
                        otherX += 2.0D * sign * stepX;
                        otherY -= 2.0D * sign * stepY;
                    } else {
                        otherX -= 2.0D * sign * stepX;
                        otherY += 2.0D * sign * stepY;
                    }
                    if (segment.within(otherX, otherY) && (!(host instanceof Circle) || ((Circle) host).isOnArc(otherX, otherY))) {
                        if (polygon == null) {
                            branchTracer = new BranchTracer(new Point2(otherX, otherY), host, segment, siblingBranch);
                        } else {
                            branchTracer = new BranchTracer(new Point2(otherX, otherY), host, polygon, siblingBranch);
                        }
                        // If the sibling's tracer finds an index at the fallback spot and checks
                        // are on, this point is disabled instead of taking that spot; otherwise it
                        // moves there.
                        if (branchTracer.findIndex() != -1 && !skipCheck) {
                            enabled = false;
                        } else {
                            posX = otherX;
                            posY = otherY;
                        }
                    } else {
                        // Neither crossing fits, so the point is turned off.
                        enabled = false;
                    }
                }
            }
        }
    }

    public void reset() {
        // Uses the same enabled test as placeOnPath; passing circle as host applies the arc test
        // when circle is a Circle.
        if (circle.enabled && ((polygon == null && segment.enabled) || (polygon != null && polygon.enabled))) {
            placeOnPath(circle);
        } else {
            enabled = false;
        }
    }
}
