/**
 * One intersection of a ConicCurve with an Arc. branchIndex picks which of up to four quartic
 * roots this point takes.
 */
class IntersectionPoint3 extends Point2
{
    ConicCurve circle = null; // conique ou cercle
    Arc segment;
    long branchIndex; // which of the up to four intersections this point is
    int solutionCount; // nombre de solutions

    public IntersectionPoint3()
    {
        super(0.d, 0.d);
        movable = false;
    }

    public IntersectionPoint3(ConicCurve circle, Arc segment, long fullBranchIndex)
    {
        this();
        this.circle = circle;
        this.segment = segment;
        // % binds before &, and 0x10000 is a multiple of 128, so this equals fullBranchIndex &
        // 0x7F and always lies in 0..127. For example, 0x10083 gives 3.
        branchIndex = fullBranchIndex % 0x10000L & 0x7FL; // I need only the lower 7 bits
        // locate runs first so that position and enabled are set before BranchTracer is built from
        // this point.
        locate(segment);
        solutionCount = (new BranchTracer(this, circle, segment, branchIndex)).trace();
    }

    public void locate(CurveBase curve)
    {
        // Stays disabled unless a root is picked for this branch below.
        enabled = false;
        if (!segment.enabled || !circle.enabled)
            return;
        int firstBranch = 0,
            secondBranch = 0;
        // centerValue is the conic a x² + b y² + c + 2(h xy + f y + g x) evaluated at the arc's
        // center.
        double centerX = segment.center.posX,
                   centerY = segment.center.posY,
                                radius = segment.radius,
                                          xxCoef = circle.fit.coefA,
                                          yyCoef = circle.fit.coefB,
                                          constCoef = circle.fit.coefC,
                                          xyCoef = circle.fit.coefD,
                                          yCoef = circle.fit.coefE,
                                          xCoef = circle.fit.coefF,
                                          centerValue = xxCoef * segment.center.posX * segment.center.posX
                                               + yyCoef * segment.center.posY * segment.center.posY
                                               + constCoef
                                               + 2 * (xyCoef * segment.center.posX * segment.center.posY + yCoef * segment.center.posY
                                                      + xCoef * segment.center.posX);
        // Quartic in t, from substituting the arc's rational parametrization (applied below) into
        // the conic. Here t is the tangent of half the angle from the center.
        QuarticSolver solver = new QuarticSolver(segment.radius * (xxCoef * segment.radius - 2.d * xxCoef * segment.center.posX
                                                -2.d * xyCoef * segment.center.posY
                                                -2.d * xCoef) + centerValue,
                                                4 * segment.radius * (xyCoef * segment.center.posX
                                                                      -xyCoef *segment.radius
                                                                      +yyCoef * segment.center.posY
                                                                      +yCoef),
                                                2 * (2.d * yyCoef * segment.radius * segment.radius
                                                     -xxCoef * segment.radius * segment.radius + centerValue),
                                                4 * segment.radius * (xyCoef * segment.radius
                                                                      +xyCoef * segment.center.posX
                                                                      +yyCoef * segment.center.posY
                                                                      +yCoef),
                                                segment.radius * (xxCoef * segment.radius
                                                                  +2.d * xxCoef *segment.center.posX
                                                                  +2.d * xyCoef * segment.center.posY
                                                                  +2.d * xCoef) + centerValue);
        int rootCount;
        // With two real roots, the dominant axis of the offset from the conic's center to the
        // arc's center decides which pair of branch numbers gets them. Any other count sets both
        // to -1, which no branchIndex matches.
        switch ((rootCount = solver.solve()))
        {
        case 2:
            double dx = segment.center.posX - circle.params.cx,
                   dy = segment.center.posY - circle.params.cy;
            if (Math.abs(dx) >= Math.abs(dy))
            {
                if (dx < 0.d)
                {
                    firstBranch = 1;
                    secondBranch = 2;
                }
                else
                {
                    firstBranch = 0;
                    secondBranch = 3;
                }
            }
            else if (dy < 0.d)
            {
                firstBranch = 0;
                secondBranch = 1;
            }
            else
            {
                firstBranch = 2;
                secondBranch = 3;
            }
            break;
        default:
            firstBranch = -1;
            secondBranch = -1;
            break;
        }

        solver.sortRoots();
        double d1 = 0.d;
        // With four roots branchIndex indexes them directly, and 4..127 stay disabled. Counts
        // other than 2 and 4 always leave the point disabled.
        if (rootCount == 4 && branchIndex < rootCount)
        {
            enabled = true;
            d1 = solver.roots[(int)branchIndex];
        }
        else if (rootCount == 2)
        {
            if (branchIndex == firstBranch
                || branchIndex == secondBranch)
            {
                if (branchIndex == firstBranch)
                    d1 = solver.roots[0];
                else
                    d1 = solver.roots[1];
                enabled = true;
            }
        }

        if (enabled)
        {
            // Maps t back onto the arc's circle: t = 0 gives (centerX + radius, centerY) and t = 1
            // gives (centerX, centerY + radius).
            PointD temp = new PointD(centerX + radius * (1.f - d1 * d1) / (1.f + d1 * d1), centerY
                                     + 2 * radius * d1 / (1.f + d1 * d1));
            posX = temp.x;
            posY = temp.y;
            // If another of branches 0..3 already has an enabled point within 1e-4 on both axes,
            // this one disables itself so a repeated root is not shown twice.
            for (int i = 0; i < 4; i++)
            {
                if (i != branchIndex)
                {
                    BranchTracer bp = new BranchTracer(this, circle, segment, i);
                    int pointIndex;
                    if ((pointIndex = bp.findIndex()) != -1)
                    {
                        Point2 point2;
                        if ((point2 = bp.pointAt(pointIndex)).enabled
                            && Math.abs(posX - point2.posX) < 1.E-4d // this means
                            && Math.abs(posY - point2.posY) < 1.E-4d) // it is already on another branch
                        {
                            enabled = false;
                            return;
                        }
                    }
                }
            }

        }
    }

    public void reset()
    {
        // When either parent is disabled, the point is disabled without recomputing its position.
        if ((segment.enabled)
            && (circle.enabled))
            locate(segment);
        else
            enabled = false;
    }
}
