/**
 * Locates one intersection of a conic with a circular arc. locate writes the circle as center +
 * radius·(1 − t², 2t)/(1 + t²), puts it into the conic A x² + B y² + C + 2(D xy + E y + F x) from
 * conic.fit, and solves the quartic in t. With four roots, branchIndex (the low 7 bits of the
 * constructor value) picks a sorted root; with two, the side of the conic centre the arc centre
 * lies on decides which two branches get the first and second root. The point is disabled when no
 * root fits or another branch already sits within 1e-4, and the constructor registers a
 * BranchTracer.
 */
class IntersectionPoint3 extends Point2
{
    ConicCurve conic = null;
    Arc arc;
    long branchIndex; // which of the up to four intersections this point is
    int tracerIndex;

    public IntersectionPoint3()
    {
        super(0.d, 0.d);
        movable = false;
    }

    public IntersectionPoint3(ConicCurve conic, Arc arc, long fullBranchIndex)
    {
        this();
        this.conic = conic;
        this.arc = arc;
        branchIndex = fullBranchIndex % 0x10000L & 0x7FL; // I need only the lower 7 bits
        locate(arc);
        tracerIndex = (new BranchTracer(this, conic, arc, branchIndex)).register();
    }

    public void locate(CurveBase curve)
    {
        enabled = false;
        if (!arc.enabled || !conic.enabled)
            return;
        int firstBranch = 0,
            secondBranch = 0;
        double centerX = arc.center.posX,
                   centerY = arc.center.posY,
                                radius = arc.radius,
                                          xxCoef = conic.fit.coefA,
                                          yyCoef = conic.fit.coefB,
                                          constCoef = conic.fit.coefC,
                                          xyCoef = conic.fit.coefD,
                                          yCoef = conic.fit.coefE,
                                          xCoef = conic.fit.coefF,
                                          centerValue = xxCoef * arc.center.posX * arc.center.posX
                                               + yyCoef * arc.center.posY * arc.center.posY
                                               + constCoef
                                               + 2 * (xyCoef * arc.center.posX * arc.center.posY + yCoef * arc.center.posY
                                                      + xCoef * arc.center.posX);
        QuarticSolver solver = new QuarticSolver(arc.radius * (xxCoef * arc.radius - 2.d * xxCoef * arc.center.posX
                                                -2.d * xyCoef * arc.center.posY
                                                -2.d * xCoef) + centerValue,
                                                4 * arc.radius * (xyCoef * arc.center.posX
                                                                      -xyCoef *arc.radius
                                                                      +yyCoef * arc.center.posY
                                                                      +yCoef),
                                                2 * (2.d * yyCoef * arc.radius * arc.radius
                                                     -xxCoef * arc.radius * arc.radius + centerValue),
                                                4 * arc.radius * (xyCoef * arc.radius
                                                                      +xyCoef * arc.center.posX
                                                                      +yyCoef * arc.center.posY
                                                                      +yCoef),
                                                arc.radius * (xxCoef * arc.radius
                                                                  +2.d * xxCoef *arc.center.posX
                                                                  +2.d * xyCoef * arc.center.posY
                                                                  +2.d * xCoef) + centerValue);
        int rootCount;
        switch ((rootCount = solver.solve()))
        {
        case 2:
            double dx = arc.center.posX - conic.params.cx,
                   dy = arc.center.posY - conic.params.cy;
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
        double t = 0.d;
        if (rootCount == 4 && branchIndex < rootCount)
        {
            enabled = true;
            t = solver.roots[(int)branchIndex];
        }
        else if (rootCount == 2)
        {
            if (branchIndex == firstBranch
                || branchIndex == secondBranch)
            {
                if (branchIndex == firstBranch)
                    t = solver.roots[0];
                else
                    t = solver.roots[1];
                enabled = true;
            }
        }

        if (enabled)
        {
            PointD temp = new PointD(centerX + radius * (1.f - t * t) / (1.f + t * t), centerY
                                     + 2 * radius * t / (1.f + t * t));
            posX = temp.x;
            posY = temp.y;
            for (int i = 0; i < 4; i++)
            {
                if (i != branchIndex)
                {
                    BranchTracer bp = new BranchTracer(this, conic, arc, i);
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
        if ((arc.enabled)
            && (conic.enabled))
            locate(arc);
        else
            enabled = false;
    }
}
