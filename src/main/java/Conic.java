/**
 * Reads the six ConicFitter coefficients as the curve coefA x² + 2·coefD xy + coefB y² + 2·coefF x
 * + 2·coefE y + coefC = 0 and sorts it into one of the type constants. classify first settles
 * near-zero and purely linear input, then scales a copy of the coefficients. It uses D² − AB to
 * split the rest into degenerate, definite (point, ellipse, nothing) and indefinite (crossing
 * lines, hyperbola) cases. Only the public fields written by the chosen branch hold results; the
 * others keep whatever an earlier call left.
 */
public class Conic
{
    /**
     * Values for type, set by classify. Which of the other fields hold results depends on
     * the value.
     */
    public static final int EMPTY = 0;
    public static final int CROSSING_LINES = 1;
    public static final int PARALLEL_LINES = 2;
    public static final int LINE = 3;
    public static final int CONSTANT = 4;
    public static final int DOUBLE_LINE = 5;
    public static final int NO_REAL_POINTS = 6;
    public static final int POINT = 7;
    public static final int ELLIPSE = 8;
    public static final int HYPERBOLA = 9;
    public static final int PARABOLA = 10;

    /**
     * Holds one of the constants above, and stays EMPTY until classify has run.
     */
    public int type;
    /**
     * Set only for ELLIPSE, when xxCoef equals yyCoef and xyCoef is near zero, and for HYPERBOLA,
     * when the vectors a and b are perpendicular within tolerance.
     */
    public boolean isSpecial;
    /**
     * Center where the gradient of the equation vanishes, written for the non-degenerate cases.
     * PARABOLA writes a different point into the same pair.
     */
    public double cx = 0;
    public double cy = 0;
    /**
     * For ELLIPSE and HYPERBOLA these are the scaled quadratic coefficients divided by the
     * constant term at the center, so the curve around (cx, cy) reads xxCoef u² + 2·xyCoef·uv +
     * yyCoef v² = −1.
     */
    public double xxCoef;
    public double xyCoef;
    public double yyCoef;
    /**
     * D² − AB of the scaled coefficients. ELLIPSE divides it by the centered constant squared and
     * keeps it negative. HYPERBOLA takes its absolute value before dividing, so it is positive.
     */
    public double determinant;
    /**
     * a = (ax, ay) and b = (bx, by) are two vectors. For ELLIPSE they are conjugate half-diameters
     * ending on the curve. For CROSSING_LINES and HYPERBOLA they lie along the two lines or
     * asymptotes. In the degenerate cases a is the common line direction.
     */
    public double ax;
    public double ay;
    public double bx;
    public double by;
    /**
     * Written only for PARABOLA.
     */
    public double scale;
    /**
     * Each line is stored as (a, b, c) for a x + b y + c = 0. LINE, DOUBLE_LINE, PARALLEL_LINES
     * and CROSSING_LINES fill firstLine, and only the last two fill secondLine.
     */
    public double[] firstLine = new double[3];
    public double[] secondLine = new double[3];

    public Conic()
    {
        type = EMPTY;
    }

    protected void finalize()
            throws Throwable
    {
        firstLine = null;
        secondLine = null;
        super.finalize();
    }

    /**
     * Classifies the conic given by the coefficients of conicfitter, using tolerance as the
     * tolerance, and fills in the matching center, axes or lines.
     */
    public void classify(ConicFitter conicfitter, double tolerance)
    {
        // This sum serves as both the zero test and the scale for normalization.
        double quadSum = Math.abs(conicfitter.coefA) + Math.abs(conicfitter.coefB) + Math.abs(conicfitter.coefD);
        if(quadSum + Math.abs(conicfitter.coefC) + Math.abs(conicfitter.coefE) + Math.abs(conicfitter.coefF) < tolerance)
        {
            type = EMPTY;
            return;
        }
        // With no quadratic part within tolerance, only C, E and F remain. The result is then a
        // constant (CONSTANT) or the line 2F x + 2E y + C = 0 stored in firstLine.
        if(quadSum < tolerance)
        {
            if(Math.abs(conicfitter.coefF) < tolerance && Math.abs(conicfitter.coefE) < tolerance)
            {
                type = CONSTANT;
            } else
            {
                type = LINE;
                firstLine[0] = 2D * conicfitter.coefF;
                firstLine[1] = 2D * conicfitter.coefE;
                firstLine[2] = conicfitter.coefC;
            }
            return;
        }
        // normalize so that the quadratic coefficients sum to 3 in absolute value, with coefA >= 0
        double normFactor = 3D / quadSum;
        // Example: for A = −1, B = −2, D = 0 the sum is 3, so the factor 1 becomes −1 and the
        // scaled values are A = 1, B = 2.
        if(conicfitter.coefA < 0.0D)
        {
            normFactor = -normFactor;
        }
        // Only this scaled copy is modified, so the caller's coefficients are only read.
        ConicFitter normalized = new ConicFitter();
        normalized.coefA = conicfitter.coefA * normFactor;
        normalized.coefB = conicfitter.coefB * normFactor;
        normalized.coefC = conicfitter.coefC * normFactor;
        normalized.coefD = conicfitter.coefD * normFactor;
        normalized.coefE = conicfitter.coefE * normFactor;
        normalized.coefF = conicfitter.coefF * normFactor;
        // D² − AB is near zero for a degenerate quadratic part, negative for a definite one and
        // positive for an indefinite one.
        determinant = normalized.coefD * normalized.coefD - normalized.coefA * normalized.coefB;
        if(Math.abs(determinant) < tolerance)
        {
            // The code divides by whichever of coefA and coefB is larger in magnitude. With D² ≈
            // AB and |A| + |B| + |D| = 3, |D| is at most about |A|, so |A| is at least about 1.
            if(Math.abs(normalized.coefA) > Math.abs(normalized.coefB))
            {
                ax = normalized.coefD;
                ay = -normalized.coefA;
                bx = normalized.coefA;
                by = normalized.coefD;
                double trace = normalized.coefA + normalized.coefB;
                double traceSq = trace * trace;
                double dotTerm = normalized.coefA * normalized.coefF + normalized.coefD * normalized.coefE;
                double quadTerm = normalized.coefA * normalized.coefF * normalized.coefF - normalized.coefB * normalized.coefE * normalized.coefE;
                double denom = 2D * (normalized.coefA * normalized.coefE - normalized.coefD * normalized.coefF);
                // With denom near zero the parabola formulas would divide by about zero. disc
                // instead chooses NO_REAL_POINTS, DOUBLE_LINE or PARALLEL_LINES, and all these
                // lines share the normal (ay, −ax).
                if(Math.abs(denom) < tolerance)
                {
                    double disc = dotTerm * dotTerm - normalized.coefA * normalized.coefC * traceSq;
                    if(disc < -tolerance)
                    {
                        type = NO_REAL_POINTS;
                    } else
                    {
                        double dirLenSq = ax * ax + ay * ay;
                        if(disc < tolerance)
                        {
                            double offset = dotTerm / normalized.coefA / traceSq;
                            firstLine[0] = ay;
                            firstLine[1] = -ax;
                            firstLine[2] = -dirLenSq * offset;
                            type = DOUBLE_LINE;
                        } else
                        {
                            double root = Math.sqrt(disc);
                            double offset1 = (dotTerm - root) / normalized.coefA / traceSq;
                            firstLine[0] = ay;
                            firstLine[1] = -ax;
                            firstLine[2] = -dirLenSq * offset1;
                            double offset2 = (dotTerm + root) / normalized.coefA / traceSq;
                            secondLine[0] = ay;
                            secondLine[1] = -ax;
                            secondLine[2] = -dirLenSq * offset2;
                            type = PARALLEL_LINES;
                        }
                    }
                } else
                {
                    // denom is not near zero here, so cx, cy and scale are finite.
                    cx = (normalized.coefD * normalized.coefC * traceSq - 2D * normalized.coefA * normalized.coefE * dotTerm + normalized.coefD * quadTerm) / traceSq / denom;
                    cy = (-normalized.coefA * normalized.coefC * traceSq + 2D * normalized.coefF * normalized.coefB * dotTerm + normalized.coefA * quadTerm) / traceSq / denom;
                    this.scale = (normalized.coefA * traceSq) / denom;
                    type = PARABOLA;
                }
            } else
            {
                // This branch mirrors the one above with coefA and coefB exchanged, and ties
                // between their magnitudes come here.
                ax = -normalized.coefB;
                ay = normalized.coefD;
                bx = -normalized.coefD;
                by = -normalized.coefB;
                double trace = normalized.coefA + normalized.coefB;
                double traceSq = trace * trace;
                double dotTerm = normalized.coefB * normalized.coefE + normalized.coefD * normalized.coefF;
                double quadTerm = normalized.coefB * normalized.coefE * normalized.coefE - normalized.coefA * normalized.coefF * normalized.coefF;
                double denom = 2D * (normalized.coefB * normalized.coefF - normalized.coefD * normalized.coefE);
                if(Math.abs(denom) < tolerance)
                {
                    double disc = dotTerm * dotTerm - normalized.coefB * normalized.coefC * traceSq;
                    if(disc < -tolerance)
                    {
                        type = NO_REAL_POINTS;
                    } else
                    {
                        double dirLenSq = ax * ax + ay * ay;
                        if(disc < tolerance)
                        {
                            double offset = dotTerm / normalized.coefB / traceSq;
                            firstLine[0] = ay;
                            firstLine[1] = -ax;
                            firstLine[2] = dirLenSq * offset;
                            type = DOUBLE_LINE;
                        } else
                        {
                            double root = Math.sqrt(disc);
                            double offset1 = (dotTerm - root) / normalized.coefB / traceSq;
                            firstLine[0] = ay;
                            firstLine[1] = -ax;
                            firstLine[2] = dirLenSq * offset1;
                            double offset2 = (dotTerm + root) / normalized.coefB / traceSq;
                            secondLine[0] = ay;
                            secondLine[1] = -ax;
                            secondLine[2] = dirLenSq * offset2;
                            type = PARALLEL_LINES;
                        }
                    }
                } else
                {
                    cx = (-normalized.coefB * normalized.coefC * traceSq + 2D * normalized.coefE * normalized.coefA * dotTerm + normalized.coefB * quadTerm) / traceSq / denom;
                    cy = (normalized.coefD * normalized.coefC * traceSq - 2D * normalized.coefB * normalized.coefF * dotTerm + normalized.coefD * quadTerm) / traceSq / denom;
                    this.scale = (normalized.coefB * traceSq) / denom;
                    type = PARABOLA;
                }
            }
            // Every degenerate case returns here, so the center step below only runs when
            // determinant is away from zero.
            return;
        }
        // Solves A x + D y = −F and D x + B y = −E by Cramer's rule.
        cx = (normalized.coefB * normalized.coefF - normalized.coefD * normalized.coefE) / determinant;
        cy = (normalized.coefA * normalized.coefE - normalized.coefD * normalized.coefF) / determinant;
        // coefC becomes the value of the equation at the center, which is the constant term once
        // the curve is shifted there.
        normalized.coefC -= normalized.coefA * cx * cx + 2D * normalized.coefD * cx * cy + normalized.coefB * cy * cy;
        if(determinant < 0.0D)
        {
            // Negating every term keeps the same curve and makes A + B positive, so the sign of
            // coefC alone decides among POINT, NO_REAL_POINTS and ELLIPSE.
            if(normalized.coefA + normalized.coefB < 0.0D)
            {
                normalized.coefA = -normalized.coefA;
                normalized.coefB = -normalized.coefB;
                normalized.coefD = -normalized.coefD;
                normalized.coefC = -normalized.coefC;
            }
            if(Math.abs(normalized.coefC) < tolerance)
            {
                type = POINT;
                return;
            }
            if(normalized.coefC > 0.0D)
            {
                type = NO_REAL_POINTS;
                return;
            }
            type = ELLIPSE;
            // Dividing by coefC, which is negative here, gives xxCoef x² + 2·xyCoef·xy + yyCoef y² =
            // −1 around the center, with xxCoef and yyCoef negative. determinant becomes xyCoef² −
            // xxCoef·yyCoef, which is still negative, so every square root below has a positive
            // argument.
            xxCoef = normalized.coefA / normalized.coefC;
            yyCoef = normalized.coefB / normalized.coefC;
            xyCoef = normalized.coefD / normalized.coefC;
            determinant = determinant / normalized.coefC / normalized.coefC;
            ax = 0.0D;
            // Example: for x² + y² − 4 = 0 the scaled values are A = B = 1.5 and C = −6. That
            // gives xxCoef = yyCoef = −0.25 and determinant = −0.0625, so a = (0, 2) and b = (2,
            // 0).
            ay = Math.sqrt(-1D / yyCoef);
            bx = Math.sqrt(yyCoef / determinant);
            by = xyCoef * Math.sqrt(1.0D / determinant / yyCoef);
            // The swap leaves ax·by − ay·bx non-negative. In the example a becomes (2, 0) and b
            // becomes (0, 2).
            if(ax * by - ay * bx < 0.0D)
            {
                double tmpX = ax;
                ax = bx;
                bx = tmpX;
                double tmpY = ay;
                ay = by;
                by = tmpY;
            }
            // In the example the diagonal terms are equal and xyCoef is zero, so the flag is set.
            if(Math.abs(xxCoef - yyCoef) < tolerance && Math.abs(xyCoef) < tolerance)
            {
                isSpecial = true;
            } else
            {
                isSpecial = false;
            }
            type = ELLIPSE;
            return;
        }
        // determinant is positive here, so the root is real.
        double rootDet = Math.sqrt(determinant);
        double maxAbs = Math.abs(normalized.coefA);
        // pivot picks the largest magnitude among A, B, A + B + 2D and A + B − 2D, which are the
        // quadratic form's values at (1, 0), (0, 1), (1, 1) and (1, −1). pivotValue, used as a
        // divisor later, is that value.
        byte pivot = 0;
        double pivotValue = 0.0D;
        double absB = Math.abs(normalized.coefB);
        if(absB > maxAbs)
        {
            maxAbs = absB;
            pivot = 1;
        }
        double absSum = Math.abs(normalized.coefA + normalized.coefB + 2D * normalized.coefD);
        if(absSum > maxAbs)
        {
            maxAbs = absSum;
            pivot = 2;
        }
        double absDiff = Math.abs(normalized.coefA + normalized.coefB - 2D * normalized.coefD);
        if(absDiff > maxAbs)
        {
            pivot = 3;
        }
        switch(pivot)
        {
            default:
                break;

            case 0:
                ax = -normalized.coefD + rootDet;
                ay = normalized.coefA;
                bx = normalized.coefD + rootDet;
                by = -normalized.coefA;
                pivotValue = normalized.coefA;
                break;

            case 1:
                ax = normalized.coefB;
                ay = -normalized.coefD + rootDet;
                bx = -normalized.coefB;
                by = normalized.coefD + rootDet;
                pivotValue = normalized.coefB;
                break;

            case 2:
                ax = normalized.coefD + normalized.coefB + rootDet;
                ay = -normalized.coefA - normalized.coefD + rootDet;
                bx = -normalized.coefD - normalized.coefB + rootDet;
                by = normalized.coefA + normalized.coefD + rootDet;
                pivotValue = normalized.coefA + normalized.coefB + 2D * normalized.coefD;
                break;

            case 3:
                ax = normalized.coefD - normalized.coefB - rootDet;
                ay = -normalized.coefA + normalized.coefD + rootDet;
                bx = -normalized.coefD + normalized.coefB - rootDet;
                by = normalized.coefA - normalized.coefD + rootDet;
                pivotValue = normalized.coefA + normalized.coefB - 2D * normalized.coefD;
                break;
        }
        // Example: for x² − y² = 0, A = 1.5, B = −1.5, D = 0, rootDet = 1.5 and pivot is 0. So a =
        // (1.5, 1.5) and b = (1.5, −1.5), and the lines are 1.5x − 1.5y = 0 and −1.5x − 1.5y = 0.
        if(Math.abs(normalized.coefC) < tolerance)
        {
            type = CROSSING_LINES;
            firstLine[0] = ay;
            firstLine[1] = -ax;
            // (ay, −ax) is a normal to a, and this constant makes the line pass through (cx, cy).
            firstLine[2] = -firstLine[0] * cx - firstLine[1] * cy;
            secondLine[0] = by;
            secondLine[1] = -bx;
            secondLine[2] = -secondLine[0] * cx - secondLine[1] * cy;
            return;
        }
        // The directions a and b found above lie along the asymptotes and are rescaled below.
        type = HYPERBOLA;
        xxCoef = normalized.coefA / normalized.coefC;
        yyCoef = normalized.coefB / normalized.coefC;
        xyCoef = normalized.coefD / normalized.coefC;
        determinant = Math.abs(determinant) / normalized.coefC / normalized.coefC;
        double lenA = Math.sqrt(ax * ax + ay * ay);
        double lenB = Math.sqrt(bx * bx + by * by);
        double factor = 0.25D / determinant / pivotValue / normalized.coefC;
        // Scaling a by sqrt(|factor|·|b|/|a|) and b by sqrt(|factor|·|a|/|b|) gives both the same
        // length, sqrt(|factor|·|a|·|b|).
        double axisScale = Math.sqrt((Math.abs(factor) * lenB) / lenA);
        ax = ax * axisScale;
        ay = ay * axisScale;
        axisScale = Math.sqrt((Math.abs(factor) * lenA) / lenB);
        // The sign of factor decides whether b is negated.
        if(factor > 0.0D)
        {
            axisScale = -axisScale;
        }
        bx = bx * axisScale;
        by = by * axisScale;
        // Negating both vectors makes ax + bx non-negative, and the swap that follows makes ax·by
        // − ay·bx non-negative.
        if(ax + bx < 0.0D)
        {
            ax = -ax;
            ay = -ay;
            bx = -bx;
            by = -by;
        }
        if(ax * by - ay * bx < 0.0D)
        {
            double tmpX = ax;
            ax = bx;
            bx = tmpX;
            double tmpY = ay;
            ay = by;
            by = tmpY;
        }
        // Perpendicular a and b mean the asymptotes meet at a right angle.
        if(Math.abs(ax * bx + ay * by) < tolerance)
        {
            isSpecial = true;
        } else
        {
            isSpecial = false;
        }
    }
}
