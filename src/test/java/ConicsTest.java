import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Conics through five points, intersections of every pair kind, and the loci of points, lines and circles. */
public class ConicsTest {

    /**
     * The window size times S is 400 by 300 pixels: 10.5833*37.795 and 7.9375*37.795.
     */
    static final String HEAD = "Figure CabriII vers. MS-Windows 1.0\n\nWindow center x: 0 y: 0 Window size x: 10.5833333333333 y: 7.9375\n\n";
    static final double S = 37.795275590551; // pixels per unit of an MS-Windows figure

    @After
    public void close() {
        Host.closeAll();
    }

    static CabriJava example() throws Exception {
        return Host.open(new String(Files.readAllBytes(Paths.get("examples/conics.fig")), "ISO-8859-1"));
    }

    static CurveBase el(CabriJava a, int n) {
        return (CurveBase) a.elements.elementAt(n - 1);
    }

    /** World coordinates of element n (1-based record number); the applet is 400x300. */
    static double[] at(CabriJava a, int n) {
        Point2 p = (Point2) el(a, n);
        assertTrue("element " + n + " defined", p.enabled);
        // World (0,0) is pixel (199,149), and y grows upward.
        return new double[] {(p.posX - 199) / S, (149 - p.posY) / S};
    }

    static void assertAt(CabriJava a, int n, double x, double y) {
        assertArrayEquals("element " + n, new double[] {x, y}, at(a, n), 0.02);
    }

    /** Whether a pixel within one of world (x, y) has that colour. */
    static boolean drawn(CabriJava a, double x, double y, int rgb) throws Exception {
        Host.render(a);
        // The box starts one pixel left of and above the centre pixel (199,149) plus the point's
        // offset, so it spans one pixel either side.
        return Host.count(a, 198 + (int) Math.round(x * S), 148 - (int) Math.round(y * S), 3, 3, rgb) > 0;
    }

    static String pt(int n, double x, double y) {
        // A free point record n, with its world coordinates in Val.
        return n + ": Pt, 0, CN:0, VN:1\nR, W, t, DS:1 1, GT:1, V, nSt\nVal: " + x + " " + y + "\n\n";
    }

    static String conic(int n) {
        // A conic built on the five records just before it, n-5 to n-1.
        return n + ": Con, 0, CN:5, VN:6\nBl, W, t, DS:1 1, GT:0, V, nSt\nConst: " + (n - 5) + " " + (n - 4) + " " + (n - 3) + " " + (n - 2) + " " + (n - 1) + "\n\n";
    }

    @Test
    public void exampleFigureComputesEveryIntersectionAndTheLocus() throws Exception {
        CabriJava a = example();
        double r3 = Math.sqrt(3);
        assertAt(a, 6, -r3, 1);        // line y=1 x circle x²+y²=4, both branches
        assertAt(a, 7, r3, 1);
        assertAt(a, 10, 1, -r3);       // the circles about (0,0) and (2,0), radius 2
        assertAt(a, 11, 1, r3);
        assertEquals("ellipse", el(a, 17).typeName); // through five points of x²/9+y²/4=1
        assertAt(a, 18, -1.5 * r3, 1); // line x ellipse
        assertAt(a, 19, 1.5 * r3, 1);
        assertAt(a, 20, 1.2, Math.sqrt(3.36)); // circle x ellipse
        double c = 6 / Math.sqrt(13);  // x²/9+y²/4=1 meets x²/4+y²/9=1 at (±c, ±c)
        assertAt(a, 27, -c, c);
        assertAt(a, 31, 2, 1);         // line x line
        assertAt(a, 36, -10.0 / 3, 1); // line x the second side of the triangle
        assertAt(a, 44, 3 - Math.sqrt(0.75), -1.5); // line x three-point arc
        Locus locus = (Locus) el(a, 47);  // midpoint of (2,0) and a point of x²+y²=4
        assertEquals(40, locus.vertexCount);
        for (int i = 0; i < locus.vertexCount; i++) {
            assertTrue(locus.packed[i] < 65536);
            // The midpoints lie on the unit circle about (1,0), so x is shifted by 1 before the
            // radius is checked.
            double x = (locus.packed[i] - 199) / S - 1, y = (149 - locus.ys[i]) / S;
            // The tolerance allows for vertices rounded to whole pixels.
            assertEquals(1, Math.sqrt(x * x + y * y), 0.03);
        }
        assertTrue(drawn(a, 1 + Math.sqrt(0.5), -Math.sqrt(0.5), 0xdd0000)); // the locus, drawn in red
    }

    @Test
    public void draggedPointsKeepTheirBranchAndMissingIntersectionsAreUndefined() throws Exception {
        CabriJava a = example();
        // Pixel 275 is 76/S, about 2.01 units; pixel 294 is 95/S, about 2.51 units.
        Host.drag(a, 275, 149, 294, 149); // the centre (2,0) of the second circle, half a unit right
        // Radius-2 circles about (0,0) and (cx,0) meet at x=cx/2.
        double cx = at(a, 8)[0], x = cx / 2, y = Math.sqrt(4 - x * x);
        assertEquals(2.5, cx, 0.05);
        assertAt(a, 10, x, -y);
        assertAt(a, 11, x, y);
        double ex = 0.6 * cx; // circle x ellipse: 5x²/9 - 2cx·x + cx² = 0, the root inside the ellipse
        assertAt(a, 20, ex, Math.sqrt(4 - 4 * ex * ex / 9));
        Locus locus = (Locus) el(a, 47); // now the circle of radius 1 about (cx/2, 0)
        // Vertex 7 must be one unit from the new centre (cx/2, 0).
        assertEquals(1, Math.hypot((locus.packed[7] - 199) / S - x, (149 - locus.ys[7]) / S), 0.03);
        // Pixel 389 is about 5.03 units out, beyond the 4 that two radius-2 circles can span.
        Host.drag(a, 294, 149, 389, 149); // five units from the first circle: no common point
        assertFalse(el(a, 10).enabled);
        assertFalse(el(a, 11).enabled);
        // Dragging back must give both meets back on their original sides.
        Host.drag(a, 389, 149, 275, 149);
        assertAt(a, 10, 1, -Math.sqrt(3));
        assertAt(a, 11, 1, Math.sqrt(3));
    }

    @Test
    public void aLocusLiftsThePenWhereItsPointIsUndefinedAndStaysDrawnWhenItIsNow() throws Exception {
        CabriJava a = example();
        // 51: the midpoint of M (on x²+y²=4) and the meet of y=1 with the unit circle about M,
        // which exists only while M is in the upper half; M itself is now at (0,-2).
        assertFalse(el(a, 50).enabled);
        Locus locus = (Locus) el(a, 51);
        assertTrue(locus.enabled);
        int breaks = 0;
        for (int i = 0; i < locus.vertexCount; i++) {
            // Each vertex that carries the break mark counts as one lifted pen.
            breaks += locus.packed[i] > 65535 ? 1 : 0;
        }
        assertEquals(1, breaks);
        assertTrue(drawn(a, 0.27, 1.47, 0xdd0000));
        assertFalse(drawn(a, -0.13, 0.54, 0xdd0000)); // the gap between (-2.28,0.58) and (2,0.5)
    }

    @Test
    public void conicsThroughFivePointsAreClassified() throws Exception {
        double[][] conics = {
            {0, 0, 2, 1, -2, 1, 1, 0.25, -3, 2.25},                 // parabola y = x²/4
            {1, 0, -1, 0, 2, 3.4641016151377544, 2, -3.4641016151377544, -2, 3.4641016151377544}, // x² - y²/4 = 1
            {1, 1, 2, 0.5, 0.5, 2, -1, -1, -2, -0.5},               // xy = 1
            {1, 0, 0, 1, -1, 0, 0, -1, 0.6, 0.8},                   // x² + y² = 1
            {1, 1, 2, 2, -1, 1, -2, 2, 3, -3},                      // y = x and y = -x
        };
        StringBuilder f = new StringBuilder(HEAD);
        int n = 0;
        for (double[] c : conics) {
            // Each conic takes six records, five points and then itself, so conic i is record
            // 6i+6.
            for (int i = 0; i < 10; i += 2) {
                f.append(pt(++n, c[i], c[i + 1]));
            }
            f.append(conic(++n));
        }
        CabriJava a = Host.open(f.toString());
        String[] kinds = {"parabola", "hyperbola", "rectangular_hyperbola", "circular_ellipse", "conic"};
        for (int i = 0; i < kinds.length; i++) {
            assertTrue(el(a, 6 * i + 6).enabled);
            assertEquals(kinds[i], el(a, 6 * i + 6).typeName);
        }
        // No error dialog was raised while classifying.
        assertEquals("[]", Host.dialogs.toString());
    }

    @Test
    public void theLocusOfALineOrACircleIsTheCurveItsPositionsTouch() throws Exception {
        // P runs along y = -3; 7 traces the perpendicular bisector of F and P, 9 the circle of radius 1 about P.
        CabriJava a = Host.open(HEAD + pt(1, -5, -3) + pt(2, 5, -3)
                + "3: Line, 0, CN:2, VN:2\nV, W, t, DS:1 1, GT:0, V, nSt\nConst: 1 2\n\n"
                + "4: Pt/, 0, CN:1, VN:3\nR, W, t, DS:1 1, GT:1, V, nSt\nConst: 3, Val: 1 -3\n\n" + pt(5, 0, -1)
                + "6: PBiss, 0, CN:2, VN:0\nV, W, t, DS:1 1, GT:0, V, nSt\nConst: 5 4\n\n"
                + "7: Locus, 0, CN:2, VN:200\nR, W, t, DS:1 1, GT:0, V, nSt\nConst: 4 6\n\n"
                + "8: Cir, 0, CN:1, VN:2\nBl, W, t, DS:1 1, GT:0, V, nSt\nConst: 4, Val: 1\n\n"
                + "9: Locus, 0, CN:2, VN:200\nBl, W, t, DS:1 1, GT:0, V, nSt\nConst: 4 8\n\n");
        // The pixel row of y=-3.
        double directrix = 149 + 3 * S;
        Locus circles = (Locus) el(a, 9); // the parallels y = -2 and y = -4, a break between them
        assertTrue(circles.vertexCount > 40);
        int sides = 0;
        for (int i = 0; i < circles.vertexCount; i++) {
            // Every tangent point lies one unit, S pixels, above or below the directrix.
            assertEquals(S, Math.abs(circles.ys[i] - directrix), 2);
            // Joined vertices never cross the directrix, so the two parallels are separated by a
            // break.
            assertTrue(i == 0 || circles.packed[i] > 65535 || circles.ys[i] < directrix == circles.ys[i - 1] < directrix);
            sides |= circles.ys[i] < directrix ? 1 : 2;
        }
        // Bit 1 records a vertex above the directrix, bit 2 one below; 3 means both parallels were
        // traced.
        assertEquals(3, sides);
        for (int k = 0; k < 2; k++) {
            if (k == 1) {
                // Pixel (199,187) is (0,-1), and (237,149) is (1,0).
                Host.drag(a, 199, 187, 237, 149); // F from (0,-1) to (1,0)
                assertAt(a, 5, 1, 0);
            }
            // The parabola of focus F and directrix y = -3: each vertex as far from one as from the other
            Point2 f = (Point2) el(a, 5);
            Locus parabola = (Locus) el(a, 7);
            assertTrue(parabola.vertexCount > 20);
            for (int i = 0; i < parabola.vertexCount; i++) {
                // Distance to the directrix equals distance to F, both in pixels, within 2.
                assertEquals(directrix - parabola.ys[i], Math.hypot(parabola.packed[i] % 65536 - f.posX, parabola.ys[i] - f.posY), 2);
            }
        }
    }

    @Test
    public void degenerateConicsAreDrawnHitAndCarryTheirPoints() throws Exception {
        // 6: the line y = -3 and the line through the centre and the applet's top left corner,
        // the origin of the figure's pixels. 13 is put on y = x, a line of 12. 19 is the single
        // point through five points 0.0008 px around (10, 10).
        double a = 99.5 / S, b = 74.5 / S, r = 0.0008 / S, cx = -189 / S, cy = 139 / S;
        CabriJava f = Host.open(HEAD + pt(1, 0, 0) + pt(2, -a, b) + pt(3, a, -b) + pt(4, -3, -3) + pt(5, 1, -3)
                + conic(6) + pt(7, 1, 1) + pt(8, 2, 2) + pt(9, -1, 1) + pt(10, -2, 2) + pt(11, 3, -3) + conic(12)
                + "13: Pt/, 0, CN:1, VN:3\nR, W, t, DS:1 1, GT:1, V, nSt\nConst: 12, Val: 1.5 1.5\n\n"
                + pt(14, cx - r, cy) + pt(15, cx + r, cy) + pt(16, cx, cy + r) + pt(17, cx, cy - r)
                + pt(18, cx + r * Math.sqrt(0.5), cy + r * Math.sqrt(0.5)) + conic(19));
        assertTrue(drawn(f, -4, -3, 0x0000dd));
        // Pixel (50, 37.44) lies on that line, since 50*149/199 is 37.44.
        assertTrue(drawn(f, -149 / S, 111.56 / S, 0x0000dd));
        assertAt(f, 13, 1.5, 1.5);
        assertTrue(el(f, 19).enabled);
        // Hovering over the single-point conic must not raise a dialog.
        Host.mouse(f, java.awt.event.MouseEvent.MOUSE_MOVED, 10, 10, 0, 0);
        assertEquals("[]", Host.dialogs.toString());
        // A line beside the view, x = -50 or y = 350, gives no piece to draw.
        CurveSubdivider clip = new CurveSubdivider();
        clip.setBounds(0, 0, 398, 298);
        // Coefficients {a, b, c} of ax+by+c=0: x=-50 here, and y=350 below.
        clip.addClippedLine(new double[] {1, 0, 50});
        clip.addClippedLine(new double[] {0, 1, -350});
        assertEquals(0, clip.getSegmentCount());
    }

    @Test
    public void aMissingMeetOfCirclesLeavesItsMirrorImageUndefined() throws Exception {
        // The circles of radius 0.635 about (-1.27,0) and (1.27,0) lie twice their radii apart;
        // 5 is their meet and 8 its image in the first side of the triangle 1 3 6.
        CabriJava a = Host.open(HEAD + pt(1, -1.27, 0) + "2: Cir, 0, CN:1, VN:1\nBl, W, t, DS:1 1, GT:0, V, nSt\nConst: 1, Val: 0.635\n\n"
                + pt(3, 1.27, 0) + "4: Cir, 0, CN:1, VN:1\nBl, W, t, DS:1 1, GT:0, V, nSt\nConst: 3, Val: 0.635\n\n"
                + "5: Int, 0, CN:2, VN:0\nR, W, t, DS:1 1, GT:1, V, nSt\nConst: 2 4\n\n" + pt(6, 0, 2.54)
                + "7: Pol, 0, CN:3, VN:0\nBl, W, t, DS:1 1, GT:0, V, nSt\nConst: 1 3 6\n\n"
                + "8: Refl, 0, CN:2, VN:0\nR, W, t, DS:1 1, GT:1, V, nSt\nConst: 5 7\n\n");
        assertFalse(el(a, 5).enabled);
        // The image of an undefined point is undefined too.
        assertFalse(el(a, 8).enabled);
    }
}
