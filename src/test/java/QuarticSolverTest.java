/*
 * Checks that QuarticSolver's real roots are right for polynomials of degree four down to two,
 * including leading zero coefficients, double roots, rounding noise and a very large coefficient.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuarticSolverTest {

    static double[] sortedRoots(QuarticSolver solver) {
        // solve() returns the number of real roots, and only that many leading entries of roots
        // are valid. Sorting lets the tests ignore the order the solver finds them in.
        double[] found = new double[solver.solve()];
        System.arraycopy(solver.roots, 0, found, 0, found.length);
        java.util.Arrays.sort(found);
        return found;
    }

    @Test
    public void quarticWithFourKnownRoots() {
        // (x - 1)(x - 2)(x + 1)(x + 3)
        assertArrayEquals(new double[] {-3, -1, 1, 2}, sortedRoots(new QuarticSolver(1, 1, -7, -1, 6)), 1e-9);
    }

    @Test
    public void zeroLeadingCoefficientsDropTheDegree() {
        // The first two coefficients are zero, leaving x² - 3x + 2 = (x - 1)(x - 2).
        assertArrayEquals(new double[] {1, 2}, sortedRoots(new QuarticSolver(0, 0, 1, -3, 2)), 1e-9);
        assertArrayEquals(new double[] {-2, 0, 2}, sortedRoots(new QuarticSolver(0, 2, 0, -8, 0)), 1e-9);
        // x² + 1 has no real root, so the count is 0.
        assertEquals(0, new QuarticSolver(0, 0, 1, 0, 1).solve());
    }

    @Test
    public void nearlyEvenQuarticKeepsItsRoots() {
        // (x² + 6)(x² - 1) with rounding noise in the odd coefficients, as a symmetric figure gives
        assertArrayEquals(new double[] {-1, 1}, sortedRoots(new QuarticSolver(1, 1e-15, 5, 1e-15, -6)), 1e-9);
    }

    @Test
    public void doubleRootsAndAHugeLinearTermKeepTheirRealRoots() {
        assertArrayEquals(new double[] {1, 1}, sortedRoots(new QuarticSolver(0, 0, 1, -2, 1)), 1e-9); // (x - 1)^2
        assertArrayEquals(new double[] {-2, 1, 1}, sortedRoots(new QuarticSolver(0, 1, 0, -3, 2)), 1e-9); // (x - 1)^2 (x + 2)
        // x^3 + 1e103 x + 1: one real root, about -1e-103
        assertArrayEquals(new double[] {-1e-103}, sortedRoots(new QuarticSolver(0, 1, 0, 1e103, 1)), 1e-110);
    }
}
