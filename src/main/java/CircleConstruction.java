/**
 * Passes the conic and an Arc built from source's center and radius to the base class, and keeps
 * the point enabled only while its position lies on source's arc. reset recopies that center and
 * radius before locate runs, and disables the point when source or the conic is disabled.
 */
class CircleConstruction extends IntersectionPoint3 {
    Circle source;


    public CircleConstruction(ConicCurve circle, Circle source, long seed) {
        super(circle, new Arc(source.center, source.radius), seed);
        this.conic = circle;
        this.source = source;
        if (source.isOnArc(posX, posY)) enabled = true;
        else enabled = false;
        tracerIndex = (new BranchTracer(this, circle, source, branchIndex)).register();
    }


    public void reset() {
        if (!source.enabled || !conic.enabled) {
            enabled = false;
        } else {
            // Update the arc parameters
            arc.center = source.center;
            arc.radius = source.radius;

            // Locate the point on the source.
            locate(source);
            if (enabled && !source.isOnArc(posX, posY)) enabled = false;
        }
    }
}
