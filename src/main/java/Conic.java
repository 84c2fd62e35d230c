public class Conic
{
    /**
     * Values for resultType, set by classify. Which of the other fields hold results depends on
     * the value.
     */
    public static final int EMPTY = 0;
    public static final int ONE_LINE = 1;
    public static final int TWO_POINTS = 2;
    public static final int LINE = 3;
    public static final int POINT = 4;
    public static final int PARABOLA = 5;
    public static final int NO_REAL_POINTS = 6;
    public static final int DOUBLE_LINE = 7;
    public static final int CIRCLE = 8;
    public static final int ELLIPSE_CASE = 9;
    public static final int HYPERBOLA_CASE = 10;

    public int type;
    public boolean isSpecial;
    public double cx = 0;
    public double cy = 0;
    public double axisA;
    public double shift;
    public double axisB;
    public double determinant;
    public double semiA;
    public double semiB;
    public double bx;
    public double by;
    public double scale;
    public double[] linePoints = new double[3];
    public double[] secondPoints = new double[3];

    public Conic()
    {
        type = EMPTY;
    }

    protected void finalize()
            throws Throwable
    {
        linePoints = null;
        secondPoints = null;
        super.finalize();
    }

    /**
     * Classifies the conic given by the coefficients of conicfitter, using d as the
     * tolerance, and fills in the matching center, axes or lines.
     */
    public void classify(ConicFitter conicfitter, double d)
    {
        // The center formulas below treat the coefficients as A x² + 2D xy + B y² + 2F x + 2E y +
        // C = 0, where A = coefA, D = coefD and so on. A branch leaves every field it does not
        // assign at its value from an earlier call.
        double quadSum = Math.abs(conicfitter.coefA) + Math.abs(conicfitter.coefB) + Math.abs(conicfitter.coefD);
        if(quadSum + Math.abs(conicfitter.coefC) + Math.abs(conicfitter.coefE) + Math.abs(conicfitter.coefF) < d)
        {
            type = EMPTY;
            return;
        }
        // With no quadratic part within tolerance, only C, E and F remain. The result is then a
        // constant (POINT) or the line 2F x + 2E y + C = 0 stored in linePoints.
        if(quadSum < d)
        {
            if(Math.abs(conicfitter.coefF) < d && Math.abs(conicfitter.coefE) < d)
            {
                type = POINT;
            } else
            {
                type = LINE;
                linePoints[0] = 2D * conicfitter.coefF;
                linePoints[1] = 2D * conicfitter.coefE;
                linePoints[2] = conicfitter.coefC;
            }
            return;
        }
        // normalize so that the quadratic coefficients sum to 3 in absolute value, with coefA >= 0
        double scale = 3D / quadSum;
        if(conicfitter.coefA < 0.0D)
        {
            scale = -scale;
        }
        ConicFitter normalized = new ConicFitter();
        normalized.coefA = conicfitter.coefA * scale;
        normalized.coefB = conicfitter.coefB * scale;
        normalized.coefC = conicfitter.coefC * scale;
        normalized.coefD = conicfitter.coefD * scale;
        normalized.coefE = conicfitter.coefE * scale;
        normalized.coefF = conicfitter.coefF * scale;
        // determinant = D² − AB. It is negative when the quadratic part is definite, positive when
        // it is indefinite, and near zero when it is degenerate.
        determinant = normalized.coefD * normalized.coefD - normalized.coefA * normalized.coefB;
        if(Math.abs(determinant) < d)
        {
            // With D² ≈ AB, |A| > |B| makes |A| the largest of the three and at least about 1,
            // which bounds the divisions by coefA below. (ax, ay) = (D, −A) is the direction where
            // the quadratic part vanishes, and (bx, by) is perpendicular to it.
            if(Math.abs(normalized.coefA) > Math.abs(normalized.coefB))
            {
                semiA = normalized.coefD;
                semiB = -normalized.coefA;
                bx = normalized.coefA;
                by = normalized.coefD;
                // Because A ≥ 0 and D² ≈ AB, the trace A + B is at least about 2 here, so traceSq
                // is at least about 4.
                double trace = normalized.coefA + normalized.coefB;
                double traceSq = trace * trace;
                double dotTerm = normalized.coefA * normalized.coefF + normalized.coefD * normalized.coefE;
                double quadTerm = normalized.coefA * normalized.coefF * normalized.coefF - normalized.coefB * normalized.coefE * normalized.coefE;
                double denom = 2D * (normalized.coefA * normalized.coefE - normalized.coefD * normalized.coefF);
                // When denom is near zero, the solutions are lines parallel to (ax, ay) that share
                // the normal (ay, −ax). The sign of disc selects none, one or two of them.
                if(Math.abs(denom) < d)
                {
                    double disc = dotTerm * dotTerm - normalized.coefA * normalized.coefC * traceSq;
                    if(disc < -d)
                    {
                        type = NO_REAL_POINTS;
                    } else
                    {
                        double dirLenSq = semiA * semiA + semiB * semiB;
                        if(disc < d)
                        {
                            double offset = dotTerm / normalized.coefA / traceSq;
                            linePoints[0] = semiB;
                            linePoints[1] = -semiA;
                            linePoints[2] = -dirLenSq * offset;
                            type = PARABOLA;
                        } else
                        {
                            // The two lines differ only in their constant term, which comes from
                            // the roots dotTerm − root and dotTerm + root.
                            double root = Math.sqrt(disc);
                            double offset1 = (dotTerm - root) / normalized.coefA / traceSq;
                            linePoints[0] = semiB;
                            linePoints[1] = -semiA;
                            linePoints[2] = -dirLenSq * offset1;
                            double offset2 = (dotTerm + root) / normalized.coefA / traceSq;
                            secondPoints[0] = semiB;
                            secondPoints[1] = -semiA;
                            secondPoints[2] = -dirLenSq * offset2;
                            type = TWO_POINTS;
                        }
                    }
                } else
                {
                    // denom is not near zero here, so centerX, centerY and weight are finite.
                    cx = (normalized.coefD * normalized.coefC * traceSq - 2D * normalized.coefA * normalized.coefE * dotTerm + normalized.coefD * quadTerm) / traceSq / denom;
                    cy = (-normalized.coefA * normalized.coefC * traceSq + 2D * normalized.coefF * normalized.coefB * dotTerm + normalized.coefA * quadTerm) / traceSq / denom;
                    this.scale = (normalized.coefA * traceSq) / denom;
                    type = HYPERBOLA_CASE;
                }
            } else
            {
                // This mirrors the branch above with B as the pivot. (−B, D) is the vanishing
                // direction and (−D, −B) is perpendicular to it.
                semiA = -normalized.coefB;
                semiB = normalized.coefD;
                bx = -normalized.coefD;
                by = -normalized.coefB;
                double trace = normalized.coefA + normalized.coefB;
                double traceSq = trace * trace;
                double dotTerm = normalized.coefB * normalized.coefE + normalized.coefD * normalized.coefF;
                double quadTerm = normalized.coefB * normalized.coefE * normalized.coefE - normalized.coefA * normalized.coefF * normalized.coefF;
                double denom = 2D * (normalized.coefB * normalized.coefF - normalized.coefD * normalized.coefE);
                if(Math.abs(denom) < d)
                {
                    double disc = dotTerm * dotTerm - normalized.coefB * normalized.coefC * traceSq;
                    if(disc < -d)
                    {
                        type = NO_REAL_POINTS;
                    } else
                    {
                        double dirLenSq = semiA * semiA + semiB * semiB;
                        if(disc < d)
                        {
                            double offset = dotTerm / normalized.coefB / traceSq;
                            linePoints[0] = semiB;
                            linePoints[1] = -semiA;
                            linePoints[2] = dirLenSq * offset;
                            type = PARABOLA;
                        } else
                        {
                            double root = Math.sqrt(disc);
                            double offset1 = (dotTerm - root) / normalized.coefB / traceSq;
                            linePoints[0] = semiB;
                            linePoints[1] = -semiA;
                            linePoints[2] = dirLenSq * offset1;
                            double offset2 = (dotTerm + root) / normalized.coefB / traceSq;
                            secondPoints[0] = semiB;
                            secondPoints[1] = -semiA;
                            secondPoints[2] = dirLenSq * offset2;
                            type = TWO_POINTS;
                        }
                    }
                } else
                {
                    cx = (-normalized.coefB * normalized.coefC * traceSq + 2D * normalized.coefE * normalized.coefA * dotTerm + normalized.coefB * quadTerm) / traceSq / denom;
                    cy = (normalized.coefD * normalized.coefC * traceSq - 2D * normalized.coefB * normalized.coefF * dotTerm + normalized.coefD * quadTerm) / traceSq / denom;
                    this.scale = (normalized.coefB * traceSq) / denom;
                    type = HYPERBOLA_CASE;
                }
            }
            return;
        }
        // This solves the gradient equations A x + D y = −F and D x + B y = −E. determinant is not
        // near zero here.
        cx = (normalized.coefB * normalized.coefF - normalized.coefD * normalized.coefE) / determinant;
        cy = (normalized.coefA * normalized.coefE - normalized.coefD * normalized.coefF) / determinant;
        // coefC becomes the value of the equation at the center, so the centered equation has no
        // linear terms.
        normalized.coefC -= normalized.coefA * cx * cx + 2D * normalized.coefD * cx * cy + normalized.coefB * cy * cy;
        // A negative determinant means AB > D², so the quadratic part is definite.
        if(determinant < 0.0D)
        {
            if(normalized.coefA + normalized.coefB < 0.0D)
            {
                // Negating the quadratic part and the constant together leaves the solution set
                // unchanged and makes the trace positive, which the sign tests on coefC rely on.
                normalized.coefA = -normalized.coefA;
                normalized.coefB = -normalized.coefB;
                normalized.coefD = -normalized.coefD;
                normalized.coefC = -normalized.coefC;
            }
            // A definite form plus a positive constant has no zeros, and a near-zero constant
            // leaves only the center.
            if(Math.abs(normalized.coefC) < d)
            {
                type = DOUBLE_LINE;
                return;
            }
            if(normalized.coefC > 0.0D)
            {
                type = NO_REAL_POINTS;
                return;
            }
            type = CIRCLE;
            // Dividing by coefC, which is negative here, gives axisA x² + 2·shift·xy + axisB y² =
            // −1 around the center, with axisA and axisB negative. determinant becomes shift² −
            // axisA·axisB, which is still negative, so every square root below has a positive
            // argument.
            axisA = normalized.coefA / normalized.coefC;
            axisB = normalized.coefB / normalized.coefC;
            shift = normalized.coefD / normalized.coefC;
            determinant = determinant / normalized.coefC / normalized.coefC;
            // (ax, ay) and (bx, by) are conjugate semi-diameters: both satisfy the centered
            // equation and their bilinear product is zero. Example: x² + y² − 4 = 0 gives a = (0,
            // 2) and b = (2, 0), swapped to a = (2, 0) and b = (0, 2), with isSpecial true.
            semiA = 0.0D;
            semiB = Math.sqrt(-1D / axisB);
            bx = Math.sqrt(axisB / determinant);
            by = shift * Math.sqrt(1.0D / determinant / axisB);
            // The swap keeps ax·by − ay·bx non-negative, so the pair is counterclockwise.
            if(semiA * by - semiB * bx < 0.0D)
            {
                double tmpX = semiA;
                semiA = bx;
                bx = tmpX;
                double tmpY = semiB;
                semiB = by;
                by = tmpY;
            }
            if(Math.abs(axisA - axisB) < d && Math.abs(shift) < d)
            {
                isSpecial = true;
            } else
            {
                isSpecial = false;
            }
            type = CIRCLE;
            return;
        }
        // A positive determinant means the quadratic part is indefinite and vanishes along two
        // directions.
        double rootDet = Math.sqrt(determinant);
        // This picks the largest of Q(1,0) = A, Q(0,1) = B, Q(1,1) and Q(1,−1), where Q is the
        // quadratic part, so the vectors built from it keep a usable length. pivotValue holds that
        // Q value for the scaling further down.
        double maxAbs = Math.abs(normalized.coefA);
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
            double largest = absDiff;
            pivot = 3;
        }
        switch(pivot)
        {
            default:
                break;

            case 0:
                // Each case yields the two vanishing directions. With r = rootDet, both (−D + r,
                // A) and (−D − r, A) satisfy A x² + 2D xy + B y² = 0.
                semiA = -normalized.coefD + rootDet;
                semiB = normalized.coefA;
                bx = normalized.coefD + rootDet;
                by = -normalized.coefA;
                pivotValue = normalized.coefA;
                break;

            case 1:
                semiA = normalized.coefB;
                semiB = -normalized.coefD + rootDet;
                bx = -normalized.coefB;
                by = normalized.coefD + rootDet;
                pivotValue = normalized.coefB;
                break;

            case 2:
                semiA = normalized.coefD + normalized.coefB + rootDet;
                semiB = -normalized.coefA - normalized.coefD + rootDet;
                bx = -normalized.coefD - normalized.coefB + rootDet;
                by = normalized.coefA + normalized.coefD + rootDet;
                pivotValue = normalized.coefA + normalized.coefB + 2D * normalized.coefD;
                break;

            case 3:
                semiA = normalized.coefD - normalized.coefB - rootDet;
                semiB = -normalized.coefA + normalized.coefD + rootDet;
                bx = -normalized.coefD + normalized.coefB - rootDet;
                by = normalized.coefA - normalized.coefD + rootDet;
                pivotValue = normalized.coefA + normalized.coefB - 2D * normalized.coefD;
                break;
        }
        // A zero constant gives two lines through the center, one along each vanishing direction,
        // with normals (ay, −ax) and (by, −bx).
        if(Math.abs(normalized.coefC) < d)
        {
            type = ONE_LINE;
            linePoints[0] = semiB;
            linePoints[1] = -semiA;
            linePoints[2] = -linePoints[0] * cx - linePoints[1] * cy;
            secondPoints[0] = by;
            secondPoints[1] = -bx;
            secondPoints[2] = -secondPoints[0] * cx - secondPoints[1] * cy;
            return;
        }
        type = ELLIPSE_CASE;
        axisA = normalized.coefA / normalized.coefC;
        axisB = normalized.coefB / normalized.coefC;
        shift = normalized.coefD / normalized.coefC;
        determinant = Math.abs(determinant) / normalized.coefC / normalized.coefC;
        // After the rescaling both vectors have length √(|factor|·lenA·lenB), and b is negated
        // when factor is positive.
        double lenA = Math.sqrt(semiA * semiA + semiB * semiB);
        double lenB = Math.sqrt(bx * bx + by * by);
        double factor = 0.25D / determinant / pivotValue / normalized.coefC;
        double axisScale = Math.sqrt((Math.abs(factor) * lenB) / lenA);
        semiA = semiA * axisScale;
        semiB = semiB * axisScale;
        axisScale = Math.sqrt((Math.abs(factor) * lenA) / lenB);
        if(factor > 0.0D)
        {
            axisScale = -axisScale;
        }
        bx = bx * axisScale;
        by = by * axisScale;
        // Both vectors are flipped so that ax + bx ≥ 0, then swapped if needed so that ax·by −
        // ay·bx ≥ 0.
        if(semiA + bx < 0.0D)
        {
            semiA = -semiA;
            semiB = -semiB;
            bx = -bx;
            by = -by;
        }
        if(semiA * by - semiB * bx < 0.0D)
        {
            double tmpX = semiA;
            semiA = bx;
            bx = tmpX;
            double tmpY = semiB;
            semiB = by;
            by = tmpY;
        }
        if(Math.abs(semiA * bx + semiB * by) < d)
        {
            isSpecial = true;
        } else
        {
            isSpecial = false;
        }
    }
}
