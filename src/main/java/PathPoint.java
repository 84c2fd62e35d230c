class PathPoint extends Point2 {
    Line segment;
    Arc circle;
    boolean reversed;
    long parameter3;

    Point2 avoid = null;
    Polygon polygon = null;
    int solutionIndex;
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
        parameter3 = code % 65536L;
        // For example, code 4660 gives 4660 >> 8 = 18, masked to 18; reversed holds only when this
        // is 0.
        parameter3 >>= 8;
        parameter3 &= 127L;
        reversed = (parameter3 == 0L);
        skipCheck = skip;
        if (line instanceof Segment) {
            reversed = !reversed;
            // For segments the lowest bit is flipped, as in the other constructors: 0 and 1 swap.
            parameter3 ^= 1L;
        }
        placeOnPath(arc);
        if (!skipCheck)
            solutionIndex = (new BranchTracer(this, arc, line, parameter3)).trace();
    }

    public PathPoint(Arc arc, Polygon shape, int side, long code, boolean skip) {
        this();
        circle = arc;
        segment = new Segment(shape.vertices[side], shape.vertices[(side + 1) % shape.vertices.length]);
        parameter3 = code % 65536L;
        parameter3 >>= 8;
        parameter3 &= 127L;
        reversed = (parameter3 == 0L);
        // The side index goes into bits 8 and up, so every polygon side gets its own seed; side 2
        // with branch 1 gives 513, which the lowest-bit flip below turns into 512.
        parameter3 += (side << 8);
        skipCheck = skip;
        if (parameter3 % 2L == 0L) {
            parameter3 += 1L;
        } else {
            parameter3 -= 1L;
        }
        polygon = shape;
        reversed = !reversed;
        placeOnPath(arc);
        if (!skipCheck)
            solutionIndex = (new BranchTracer(this, arc, shape, parameter3)).trace();
    }

    public PathPoint(Line line, Arc arc, long code, Point2 excluded, boolean skip) {
        this();
        segment = line;
        circle = arc;
        parameter3 = code % 65536L;
        parameter3 >>= 8;
        parameter3 &= 127L;
        reversed = (parameter3 == 0L);
        avoid = excluded;
        skipCheck = skip;
        if (line instanceof Segment) {
            reversed = !reversed;
            if (parameter3 % 2L == 0L) {
                parameter3 += 1L;
            } else {
                parameter3 -= 1L;
            }
        }
        placeOnPath(arc);
        if (!skipCheck)
            solutionIndex = (new BranchTracer(this, arc, line, parameter3)).trace();
    }

    public void placeOnPath(CurveBase host) {
        // Cleared first, so every path that sets nothing leaves the point disabled.
        enabled = false;
        if (circle.enabled && ((polygon == null && segment.enabled) || (polygon != null && polygon.enabled))) {
            double d1 = segment.startPoint.posY - segment.endPoint.posY;
            double d2 = segment.endPoint.posX - segment.startPoint.posX;
            double d3 = circle.radius;
            Line line = new Line(segment.startPoint, segment.endPoint);
            double d4 = line.distance(circle.center.posX, circle.center.posY);
            if (Math.abs(d4 - d3) <= EPSILON) {
                // tangent: the only candidate is the foot of the perpendicular
                Point2 foot = line.perpendicularFoot(circle.center.posX, circle.center.posY);
                posX = foot.posX;
                posY = foot.posY;
                if (segment.within(posX, posY) && (!(host instanceof Circle) || ((Circle) host).isOnArc(posX, posY)))
                    enabled = true;
            } else if (d4 - d3 < -EPSILON) {
                boolean flipped = false;
                // (d1, d2) is the segment's unnormalised normal, d5 its dot product with start
                // minus center, d6 the squared length. d7/sqrt(d6) is the half chord.
                double d5 = d1 * (segment.startPoint.posX - circle.center.posX) + d2 * (segment.startPoint.posY - circle.center.posY);
                double d6 = (segment.endPoint.posX - segment.startPoint.posX) * (segment.endPoint.posX - segment.startPoint.posX) + (segment.endPoint.posY - segment.startPoint.posY) * (segment.endPoint.posY - segment.startPoint.posY);
                double d7 = Math.sqrt(d3 * d3 * d6 - d5 * d5);
                double d8 = d1 / d6;
                double d9 = d2 / d6;
                // Foot of the perpendicular. For segment (0,0)-(2,0) and circle (1,1) with r =
                // sqrt 2: d5 = -2, d6 = 4, foot (1,0), d7 = 2.
                posX = circle.center.posX + d5 * d8;
                posY = circle.center.posY + d5 * d9;
                // Half-chord step along the segment's direction; in the example d10 = 1 and d11 =
                // 0, giving (2,0) or (0,0).
                double d10 = d7 * d9;
                double d11 = d7 * d8;
                double d12 = reversed ? -1.0D : 1.0D;
                // If the preferred root is the excluded point, the opposite root is taken instead.
                if (avoid != null && avoid.distanceTo(posX + d12 * d10, posY - d12 * d11) < EPSILON) {
                    flipped = true;
                    posX -= d12 * d10;
                    posY += d12 * d11;
                } else {
                    flipped = false;
                    posX += d12 * d10;
                    posY -= d12 * d11;
                }
                enabled = true;
                long l = 0L;
                if (parameter3 % 2L == 0L) {
                    l = parameter3 + 1L;
                } else {
                    l = parameter3 - 1L;
                }
                BranchTracer branchTracer = null;
                if (polygon == null) {
                    branchTracer = new BranchTracer(this, host, segment, l);
                } else {
                    branchTracer = new BranchTracer(this, host, polygon, l);
                }
                int m = branchTracer.findIndex();
                // The point from the sibling seed is disabled if it sits on this one (within
                // 1e-4).
                if (m != -1 && !skipCheck) {
                    Point2 other = branchTracer.pointAt(m);
                    if (other.enabled && Math.abs(other.posX - posX) < 1.0E-4D && Math.abs(other.posY - posY) < 1.0E-4D)
                        other.enabled = false;
                }
                // The chosen root is off the segment or off the host arc. The other root is tried,
                // but it is refused if a sibling-seed point already exists and checks are on.
                if (!segment.within(posX, posY) || (host instanceof Circle && !((Circle) host).isOnArc(posX, posY))) {
                    // try the other intersection instead
                    double d = posX;
                    double d13 = posY;
                    if (flipped) {
                        // Two half-chord steps jump from one root to the other.
                        d += 2.0D * d12 * d10;
                        d13 -= 2.0D * d12 * d11;
                    } else {
                        d -= 2.0D * d12 * d10;
                        d13 += 2.0D * d12 * d11;
                    }
                    if (segment.within(d, d13) && (!(host instanceof Circle) || ((Circle) host).isOnArc(d, d13))) {
                        if (polygon == null) {
                            branchTracer = new BranchTracer(new Point2(d, d13), host, segment, l);
                        } else {
                            branchTracer = new BranchTracer(new Point2(d, d13), host, polygon, l);
                        }
                        if (branchTracer.findIndex() != -1 && !skipCheck) {
                            enabled = false;
                        } else {
                            posX = d;
                            posY = d13;
                        }
                    } else {
                        enabled = false;
                    }
                }
            }
        }
    }

    public void reset() {
        if (circle.enabled && ((polygon == null && segment.enabled) || (polygon != null && polygon.enabled))) {
            // Recomputes with the stored circle as host.
            placeOnPath(circle);
        } else {
            enabled = false;
        }
    }
}
