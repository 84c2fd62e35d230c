/**
 * Keeps one intersection of a circle with another arc, and only where that intersection lies on
 * the circle's own arc. Each constructor passes the superclass a full Arc with the circle's center
 * and radius, and the superclass computes a position. The point is then enabled only if isOnArc
 * accepts that position. Unless skipTrace is set, each constructor also registers a BranchTracer
 * and keeps its index. reset copies the circle into firstCircle and recomputes. It then works with
 * the sibling intersection, whose key differs only in the lowest bit.
 */
class ConstrainedPoint extends IntersectionPoint4 {
    Circle arc;
    boolean skipTrace;

    public ConstrainedPoint(Circle source, Arc other, long code, boolean skip) {
        // The full Arc ignores the circle's arc limits, so the on-arc test just below decides
        // whether the point is enabled.
        super(new Arc(source.center, source.radius), other, code);
        arc = source;
        skipTrace = skip;
        if (arc.isOnArc(posX, posY))
            enabled = true;
        else
            enabled = false;
        if (!skipTrace)
            tracerIndex = new BranchTracer(this, arc, other, key).register();
    }

    public ConstrainedPoint(Circle source, Arc other, long code, Point2 avoid, boolean skip) {
        super(new Arc(source.center, source.radius), other, code, avoid);
        arc = source;
        skipTrace = skip;
        if (arc.isOnArc(posX, posY))
            enabled = true;
        else
            enabled = false;
        if (!skipTrace)
            tracerIndex = new BranchTracer(this, arc, other, key).register();
    }

    public void reset() {
        Point2 p = null;
        long siblingKey = 0L;
        if (arc.enabled && secondCircle.enabled) {
            firstCircle.center = arc.center;
            firstCircle.radius = arc.radius;
            computeIntersection();
            // the other intersection uses the sibling seed (flip the lowest bit)
            if (key % 2L == 0L)
                siblingKey = key + 1L;
            else
                siblingKey = key - 1L;
            // This point is valid; a registered sibling within 1e-4 of it in both coordinates is
            // disabled, so the same spot is not shown twice.
            if (enabled && arc.isOnArc(posX, posY)) {
                enabled = true;
                BranchTracer branchTracer = new BranchTracer(this, arc, secondCircle, siblingKey);
                int siblingIndex = branchTracer.findIndex();
                if (siblingIndex != -1 && !skipTrace) {
                    p = branchTracer.pointAt(siblingIndex);
                    if (p.enabled && Math.abs(p.posX - posX) < 1.0E-4D && Math.abs(p.posY - posY) < 1.0E-4D)
                        p.enabled = false;
                }
            } else {
                // Not on the arc: evenChoice is flipped for the lookup. When no sibling is
                // registered or tracing is skipped, the intersection is recomputed with the
                // flipped choice before the choice is restored.
                boolean savedChoice = evenChoice;
                evenChoice = !evenChoice;
                BranchTracer branchTracer = new BranchTracer(this, arc, secondCircle, siblingKey);
                int siblingIndex = branchTracer.findIndex();
                if (siblingIndex == -1 || skipTrace) {
                    // avoid is cleared so the recomputation runs without the hint, then put
                    // back.
                    p = this.avoid;
                    this.avoid = null;
                    computeIntersection();
                    this.avoid = p;
                }
                this.evenChoice = savedChoice;
                // If a registered sibling exists, this point stays off and that spot is left to
                // the sibling.
                if ((siblingIndex != -1 && !skipTrace) || !enabled || !arc.isOnArc(posX, posY))
                    enabled = false;
                else
                    enabled = true;
            }
        } else {
            // If either input circle is disabled, the point is turned off without recomputing.
            enabled = false;
        }
    }
}
