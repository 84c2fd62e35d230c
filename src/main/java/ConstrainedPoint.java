class ConstrainedPoint extends IntersectionPoint4 {
    Circle figure;
    boolean skipAdjust;

    public ConstrainedPoint(Circle source, Arc other, long code, boolean skip) {
        // The circle is copied into a new Arc for the superclass, so reset has to copy center and
        // radius back into firstCircle before recomputing.
        super(new Arc(source.center, source.radius), other, code);
        figure = source;
        skipAdjust = skip;
        // The computed intersection only counts if it lies on the drawn part of the circle.
        if (figure.isOnArc(posX, posY))
            enabled = true;
        else
            enabled = false;
        if (!skipAdjust)
            level = new BranchTracer(this, figure, other, seed).trace();
    }

    public ConstrainedPoint(Circle source, Arc other, long code, Point2 hint, boolean skip) {
        super(new Arc(source.center, source.radius), other, code, hint);
        figure = source;
        skipAdjust = skip;
        if (figure.isOnArc(posX, posY))
            enabled = true;
        else
            enabled = false;
        if (!skipAdjust)
            level = new BranchTracer(this, figure, other, seed).trace();
    }

    public void reset() {
        Point2 p = null;
        long l = 0L;
        if (figure.enabled && secondCircle.enabled) {
            firstCircle.center = figure.center;
            firstCircle.radius = figure.radius;
            computeIntersection();
            // the other intersection uses the sibling seed (flip the lowest bit)
            if (seed % 2L == 0L)
                l = seed + 1L;
            else
                l = seed - 1L;
            // If the intersection on the arc is unchanged, a point built with the sibling seed at
            // the same spot (within 1e-4) is disabled, so two points never coincide.
            if (enabled && figure.isOnArc(posX, posY)) {
                enabled = true;
                BranchTracer branchTracer = new BranchTracer(this, figure, secondCircle, l);
                int m = branchTracer.findIndex();
                if (m != -1 && !skipAdjust) {
                    p = branchTracer.pointAt(m);
                    if (p.enabled && Math.abs(p.posX - posX) < 1.0E-4D && Math.abs(p.posY - posY) < 1.0E-4D)
                        p.enabled = false;
                }
            } else {
                // evenChoice is flipped only for this trial and restored below, so the stored
                // choice never changes.
                boolean savedChoice = evenChoice;
                evenChoice = !evenChoice;
                BranchTracer branchTracer = new BranchTracer(this, figure, secondCircle, l);
                int m = branchTracer.findIndex();
                if (m == -1 || skipAdjust) {
                    // hintPoint is cleared so the recomputation runs without the hint, then put
                    // back.
                    p = this.hintPoint;
                    this.hintPoint = null;
                    computeIntersection();
                    this.hintPoint = p;
                }
                this.evenChoice = savedChoice;
                if ((m != -1 && !skipAdjust) || !enabled || !figure.isOnArc(posX, posY))
                    enabled = false;
                else
                    enabled = true;
            }
        } else {
            enabled = false;
        }
    }
}
