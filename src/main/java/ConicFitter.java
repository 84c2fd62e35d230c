/**
 * Fits a conic through up to five points by solving a homogeneous 5x6 linear system; the result is
 * defined only up to a common scale factor.
 */
public class ConicFitter {
    public double coefA = 0.0;  //x*x coefficient
    public double coefB = 0.0;  //y*y coefficient
    public double coefC = 0.0;  //constant coefficient
    public double coefD = 0.0;  //half of the x*y coefficient
    public double coefE = 0.0;  //half of the y coefficient
    public double coefF = 0.0;  //half of the x coefficient

    public boolean fit(PointD[] points, double tolerance) {
        // Each row holds the terms of
        // (x^2) * A + (y^2) * B + (1) * C + (2xy) * D + (2y) * E + (2x) * F = 0
        // normalized by their absolute sum; rows whose sum is below tolerance are dropped.

        int i, j, k, n, ij, c;
        double ei, fi;
        // Only the first five entries of points are read; fewer than five throws, extra ones are
        // ignored.
        int npt = 5;  //number of points that we have
        double[] a = new double[30];
        int[] Q = new int[6];
        int[] P = new int[npt];
        double[] A = new double[6];

        for (i = n = 0; i < npt; i++) {
            int row = 6 * n;
            a[row] = points[i].x * points[i].x;
            a[row + 1] = points[i].y * points[i].y;
            a[row + 2] = 1.0 * 1.0;
            a[row + 3] = 2.0 * points[i].x * points[i].y;
            a[row + 4] = 2.0 * points[i].y * 1.0;
            a[row + 5] = 2.0 * 1.0 * points[i].x;
            for (ei = j = 0; j < 6; j++) {
                ei += Math.abs(a[6 * n + j]);
            }
            // A row whose absolute sum is under tolerance is overwritten by the next point, since
            // n is decremented and then restored.
            if (ei < tolerance) {
                n--;
            } else {
                for (j = 0; j < 6; j++) {
                    a[6 * n + j] /= ei;
                }
            }
            n++;
        }

        for (i = 0; i < n; i++) {
            P[i] = i;
        }
        for (i = 0; i < 6; i++) {
            Q[i] = i;
        }

        // Gaussian elimination with full pivoting (P permutes rows, Q permutes columns)
        for (k = 0; k < n; k++) {
            int r = 0;
            c = -1;
            fi = 0.0;
            for (i = k; i < n; i++) {
                for (j = k; j < 6; j++) {
                    // Entries are reached through P and Q, so rows and columns are never
                    // physically swapped.
                    ei = Math.abs(a[Q[j] + 6 * P[i]]);
                    if (ei > fi) {
                        fi = ei;
                        c = j;
                        r = i;
                    }
                }
            }
            // A zero best pivot means the remaining rows are all zero; k then counts the
            // independent rows found.
            if (fi <= Double.MIN_VALUE) {
                break;
            }
            ij = Q[k];
            Q[k] = Q[c];
            Q[c] = ij;
            ij = P[k];
            P[k] = P[r];
            P[r] = ij;
            i = P[k];
            j = Q[k];
            ei = a[j + 6 * i];
            for (i = k + 1; i < n; i++) {
                c = 6 * P[i];
                // Pivot is the largest remaining entry, so ei is nonzero and the division cannot
                // be by zero.
                fi = a[j + c] / ei;
                for (r = k + 1; r < 6; r++) {
                    ij = Q[r];
                    a[ij + c] -= a[ij + 6 * P[k]] * fi;
                }
                a[j + c] = 0.0;
            }
        }
        // No usable point at all: fall back to x*x + y*y + 1 = 0 and report failure.
        if (k == 0) {
            coefC = 1.0;
            coefB = 1.0;
            coefA = 1.0;
            coefF = 0.0;
            coefE = 0.0;
            coefD = 0.0;
            return false;
        }

        // Back substitution: the remaining unknowns are set to 0, the first free one to 1
        for (i = k + 1; i < 6; i++) {
            A[Q[i]] = 0.0;
        }
        A[Q[k]] = 1.0;
        while (k > 0) {
            --k;
            int pk = P[k];
            ei = 0.0;
            for (i = k + 1; i < 6; i++) {
                ei += a[Q[i] + pk * 6] * A[Q[i]];
            }
            // Divides by the pivot chosen during elimination, so it is nonzero.
            A[Q[k]] = -ei / a[pk * 6 + Q[k]];
        }
        coefA = A[0];
        coefB = A[1];
        coefC = A[2];
        coefD = A[3];
        coefE = A[4];
        coefF = A[5];

        return true;
    }
}
