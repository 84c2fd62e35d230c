import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

/**
 * Points, lines, circles, polygons, constructions and transformations. The figures use
 * an explicit scale of 40 px per unit, so world (x, y) is pixel (199 + 40x, 149 - 40y).
 */
public class DrawingTest {

    /**
     * The trailing 40 sets 40 px per unit, which makes the 10 × 7.5 window 400 × 300 px.
     */
    static final String HEAD = "Figure CabriII vers. MS-Windows 1.0 40\n\nWindow center x: 0 y: 0 Window size x: 10 y: 7.5\n\n";
    /**
     * Plain RGB without alpha, to match values masked with 0xffffff.
     */
    static final int RED = 0xdd0000, BLUE = 0x0000dd, PALE = 0xafeeee;

    @After
    public void tearDown() throws Exception {
        Host.closeAll();
    }

    /** A record: element line, style line, argument line. */
    static String rec(String tag, long ref, int argCount, String style, String args) {
        // Every record is numbered 0, and ref fills the second field of the element line.
        return "0: " + tag + ", " + ref + ", CN:" + argCount + ", VN:0\n" + style + "\n" + args + "\n\n";
    }

    /** A free point drawn in colour c with marker gt. */
    static String pt(double x, double y, String c, int gt) {
        return rec("Pt", 0, 0, c + ", W, t, DS:1 1, GT:" + gt + ", V, nSt", "Val: " + x + " " + y);
    }

    static String pt(double x, double y) {
        return pt(x, y, "R", 1);
    }

    static String line(String tag, long ref, String args) {
        // CN is the count of space-separated arguments, so "1 2 3" gives 3.
        return rec(tag, ref, args.trim().split(" ").length, "Bl, W, t, DS:1 1, GT:0, V, nSt", "Const: " + args);
    }

    static String on(int object, double x, double y) {
        // Val is the point's stored world position on the object, from which its parameter is
        // taken.
        return rec("Pt/", 0, 1, "R, W, t, DS:1 1, GT:1, V, nSt", "Const: " + object + ", Val: " + x + " " + y);
    }

    static CabriJava open(String... records) throws Exception {
        StringBuilder figure = new StringBuilder(HEAD);
        for (String r : records) {
            figure.append(r);
        }
        return Host.open(figure.toString());
    }

    static CurveBase el(CabriJava a, int n) {
        return (CurveBase) a.elements.elementAt(n - 1);
    }

    static int px(double x) {
        // Rounded to the nearest pixel, for example px(1.5) = 259 and py(1) = 109.
        return (int) Math.round(199 + 40 * x);
    }

    static int py(double y) {
        return (int) Math.round(149 - 40 * y);
    }

    /** Asserts that element n is a defined point at world (x, y). */
    static void at(CabriJava a, int n, double x, double y) {
        Point2 p = (Point2) el(a, n);
        assertTrue("element " + n + " defined", p.enabled);
        // A tolerance of 0.03 units is 1.2 px.
        assertEquals("x of element " + n, x, (p.posX - 199) / 40, 0.03);
        assertEquals("y of element " + n, y, (149 - p.posY) / 40, 0.03);
    }

    static int rgb(BufferedImage image, double x, double y) {
        // getRGB puts alpha in the top byte; the mask leaves plain RGB.
        return image.getRGB(px(x), py(y)) & 0xffffff;
    }

    @Test
    public void constructsTransformsAndDrawsAFigureThroughTheHost() throws Exception {
        CabriJava a = open(pt(-4, -2), pt(0, -2), pt(-2, 1), line("Seg", 0, "1 2"),
                rec("Mid", 0, 1, "R, W, t, DS:1 1, GT:1, V, nSt", "Const: 4"),
                line("Line", 0, "1 3"), rec("Refl", 0, 2, "R, W, t, DS:1 1, GT:1, V, nSt", "Const: 2 6"),
                rec("Num", 0, 0, "B, W, NbD:0, FD, WU, GT:0, V, nSt",
                        "Val: 120 -120, 90, nA, nP, TP: 3 3, TS: 0.5 0.5\n90\np: 0, Serif, S: 12 C: 15 Fa: 0"),
                rec("Rot", 0, 3, "R, W, t, DS:1 1, GT:1, V, nSt", "Const: 2 3 8"),
                rec("Cir", 0, 1, "Bl, pat, t, DS:1 1, GT:1, V, nSt", "Const: 3, Val: 1.5"),
                rec("Cir", 0, 2, "Bl, W, t, DS:1 1, GT:0, V, nSt", "Const: 3 1"));
        assertTrue(Host.dialogs.toString(), Host.dialogs.isEmpty());
        assertEquals(11, a.elements.size());
        at(a, 5, -2, -2);                      // midpoint of the segment
        // Across the line through A (−4, −2) and C (−2, 1), with direction (2, 3), B − A = (4, 0)
        // splits into (16/13, 24/13) along the line and (36/13, −24/13) across it.
        at(a, 7, -72.0 / 13, 22.0 / 13);       // B reflected in the line through A and C
        // B − C = (2, −3) turned a quarter gives (3, 2), which is then added to C.
        at(a, 9, 1, 3);                        // B turned 90 degrees counterclockwise about C
        // 1.5 units × 40 px.
        assertEquals(60, ((Arc) el(a, 10)).radius, 1e-9);
        // The circle goes through A, which is √(2² + 3²) = √13 units from C.
        assertEquals(40 * Math.sqrt(13), ((Arc) el(a, 11)).radius, 1e-9);

        BufferedImage image = Host.render(a);
        assertEquals(PALE, rgb(image, -2, 0));     // inside the filled circle
        assertEquals(BLUE, rgb(image, -0.5, 1));   // its outline, drawn over the fill
        assertEquals(RED, rgb(image, -2, -2));     // the midpoint's marker
    }

    @Test
    public void pointsOnObjectsKeepTheirParameterWhenTheObjectMoves() throws Exception {
        CabriJava a = open(pt(-4, -2), pt(0, -2), pt(-2, 1),
                line("Seg", 0, "1 2"), on(4, -1, -2), on(4, -5, -2),
                line("Pol", 0, "1 2 3"), on(7, -1, -0.5),
                line("Cir", 0, "3 2"), on(9, -2 + Math.sqrt(13), 1),
                rec("Cir", 0, 1, "Bl, W, t, DS:1 1, GT:0, V, nSt", "Const: 3, Val: 1"), on(11, -2, 2));
        // (−1 + 4) / 4 of the way from A to B.
        assertEquals(0.75, ((Point2) el(a, 5)).parameter, 1e-9);
        at(a, 6, -4, -2);                       // before the start: snapped to it
        assertEquals(0.0, ((Point2) el(a, 6)).parameter, 1e-9);
        // Side 1 counts as 1 << 10 = 1024, plus the halfway fraction.
        assertEquals((1 << 10) + 0.5, ((Point2) el(a, 8)).parameter, 1e-9);  // side BC, halfway

        Host.drag(a, px(0), py(-2), px(2), py(0));        // B to (2, 0)
        at(a, 2, 2, 0);
        // A + 0.75·((2, 0) − A) = (−4 + 4.5, −2 + 1.5).
        at(a, 5, 0.5, -0.5);                    // still 3/4 of the way from A to B
        assertEquals(0.75, ((Point2) el(a, 5)).parameter, 1e-9);
        at(a, 6, -4, -2);
        at(a, 8, 0, 0.5);                       // still halfway along BC
        // CB turns from (2, −3) to (4, −1), with cos 11/√221 and sin 10/√221, and the radius grows
        // from √13 to √17; the point started at angle 0 from C.
        at(a, 10, -2 + 11 / Math.sqrt(13), 1 + 10 / Math.sqrt(13));  // turns with its through point B
        at(a, 12, -2, 2);                       // the circle by centre and radius has not moved

        Host.drag(a, px(-2), py(1), px(-1), py(1));       // C to (-1, 1)
        at(a, 12, -1, 2);                       // keeps its angle on the circle
    }

    @Test
    public void aPointOnAHalfTickOfTheGridFollowsTheAxes() throws Exception {
        // One axis unit is 3 world units, 120 px, so the painted axes tick every half unit.
        CabriJava a = open(pt(0, 0), rec("Axes", 0, 1, "dGr, W, t, DS:1 1, GT:0, V, nSt", "Const: 1, Val: 3 0, 0 3"),
                rec("Grid", 0, 1, "lGr, W, t, DS:1 1, GT:0, V, nSt", "Const: 2"), on(3, 3, 3));
        Path axes = (Path) el(a, 2);
        // The tick steps are known only once the axes have been painted.
        assertTrue(Host.waitFor(() -> axes.tickSteps[0] == 0.5));
        Host.drag(a, px(3), py(3), px(1.5), py(3));     // to the first half tick
        // Snapped to the first half tick, 1.5 world units from the origin.
        at(a, 4, 1.5, 3);
        Host.drag(a, px(0), py(0), px(1), py(0));       // the origin, and the grid with it
        // The point keeps its grid position, shifted with the origin by (1, 0).
        at(a, 4, 2.5, 3);
    }

    @Test
    public void polygonsAreHitOnTheirEdgesAndDraggedByThem() throws Exception {
        CabriJava a = open(pt(-1, -1), pt(2, -1), pt(2, 2), pt(-1, 2),
                rec("Pol", 0, 4, "R, lBl, t, DS:1 1, GT:1, V, nSt", "Const: 1 2 3 4"));
        Polygon square = (Polygon) el(a, 5);
        // 2 px below the bottom edge, within the 3 px tolerance.
        assertTrue(square.containsPoint(px(0.5), py(-1) + 2, 3));   // beside the bottom edge
        assertTrue(square.containsPoint(px(-1) - 2, py(0.5), 3));   // beside the closing edge
        assertFalse(square.containsPoint(px(0.5), py(0.5), 3));     // inside, far from the edges
        // (3, −1) lies on the bottom edge's line but 40 px past the corner (2, −1).
        assertFalse(square.containsPoint(px(3), py(-1), 3));        // on an edge's extension

        Host.drag(a, px(0.5), py(0.5), px(1.5), py(0.5));           // inside: nothing moves
        at(a, 1, -1, -1);
        Host.drag(a, px(0.5), py(-1), px(1.5), py(-0.5));           // by an edge: all move
        // The drag step is (1, 0.5) units, applied to every vertex.
        at(a, 1, 0, -0.5);
        at(a, 3, 3, 2.5);
        BufferedImage image = Host.render(a);
        // (1.5, 1) is inside the moved square, while (−0.5, 1) is now outside it.
        assertEquals(0x0099ff, rgb(image, 1.5, 1));                  // the fill moved along
        assertEquals(0xffffff, rgb(image, -0.5, 1));
    }

    @Test
    public void regularPolygonCopiesTurnAboutTheCentreAndDragTheirSource() throws Exception {
        // 4 in the high 16 bits and 1 in the low ones, which gives 262145.
        long fourth = (4 << 16) + 1;
        CabriJava a = open(pt(0, 0), pt(2, 0),
                line("PReg", fourth, "1 2"), line("PReg", 1, "3"), line("PReg", 2, "3"),
                rec("PolReg", 0, 4, "B, Y, t, DS:1 1, GT:1, V, nSt", "Const: 2 3 4 5"));
        at(a, 3, 0, -2);                        // a quarter turn, clockwise on the figure
        at(a, 4, -2, 0);                        // copy 1 is two steps from the source
        at(a, 5, 0, 2);
        assertEquals(0xffff00, rgb(Host.render(a), 0.5, 0.5));       // filled square

        Host.drag(a, px(-2), py(0), px(-1), py(0));                  // the second copy
        at(a, 4, -1, 0);
        at(a, 2, 1, 0);                          // the source followed the inverse turn
        at(a, 3, 0, -1);
    }

    @Test
    public void theGtIndexChoosesTheMarkerAndTheFillAndIHidesTheElement() throws Exception {
        CabriJava a = open(pt(-3, 2, "B", 1), pt(-1, 2, "B", 4), pt(1, 2, "B", 6),
                pt(3, 2, "B", 2),
                rec("Cir", 0, 1, "Bl, lBl, t, DS:1 1, GT:0, V, nSt", "Const: 1, Val: 1"),
                rec("Pt", 0, 0, "R, W, t, DS:1 1, GT:1, I, nSt", "Val: 1 -1"),
                rec("Mid", 0, 2, "R, W, t, DS:1 1, GT:1, V, nSt", "Const: 6 4"));
        BufferedImage image = Host.render(a);
        // The markers are told apart by pixels 1 or 2 px from each point.
        int x = px(-3), y = py(2);
        assertEquals(0, image.getRGB(x + 1, y + 1) & 0xffffff);       // GT 1: filled square
        assertEquals(0xffffff, image.getRGB(x + 2, y) & 0xffffff);
        x = px(-1);
        assertEquals(0, image.getRGB(x + 2, y + 2) & 0xffffff);       // GT 4: a cross
        assertEquals(0xffffff, image.getRGB(x + 1, y) & 0xffffff);
        assertEquals(0xffffff, rgb(image, 1, 2));                     // GT 6: no marker
        x = px(3);
        assertEquals(0, image.getRGB(x, y - 2) & 0xffffff);           // GT 2: bold plus
        assertEquals(0xffffff, image.getRGB(x + 2, y + 2) & 0xffffff);

        // Inside the circle of radius 1 about (−3, 2), which has an lBl colour but GT 0.
        assertEquals(0xffffff, rgb(image, -3, 1.5));                  // GT 0: no fill
        assertEquals(0xffffff, rgb(image, 1, -1));                    // I: not drawn...
        at(a, 7, 2, 0.5);                                             // ...yet used
        // The midpoint of the hidden (1, −1) and (3, 2).
        assertEquals(RED, rgb(image, 2, 0.5));
    }

    @Test
    public void unusableInputsDropTheRecordOrLeaveThePointUndefined() throws Exception {
        CabriJava a = open(pt(0, 0), pt(3, 0), line("Line", 0, "1 2"),
                rec("Inv", 0, 2, "R, W, t, DS:1 1, GT:1, V, nSt", "Const: 2 3"),     // not a circle
                rec("Cir", 0, 1, "Bl, W, t, DS:1 1, GT:0, V, nSt", "Const: 1, Val: 2"),
                rec("Inv", 0, 2, "R, W, t, DS:1 1, GT:1, V, nSt", "Const: 2 4"),
                rec("Inv", 0, 2, "R, W, t, DS:1 1, GT:1, V, nSt", "Const: 1 4"));    // the centre
        // References count only the elements that were built: after the dropped record the circle
        // is element 4, which the next two Inv records name.
        assertEquals(6, a.elements.size());      // the first Inv added nothing, later numbers shift
        assertTrue(Host.dialogs.toString(), Host.dialogs.isEmpty());
        // Inversion in the circle of radius 2 about O takes B at 3 to 2² / 3 = 4/3.
        at(a, 5, 4.0 / 3, 0);
        // The centre has no inverse.
        assertFalse(el(a, 6).enabled);

        Host.drag(a, px(3), py(0), px(0), py(-1));
        // B at (0, −1) is 1 from O, so its inverse lies 4 / 1 = 4 along the same ray.
        at(a, 5, 0, -4);                        // follows its point
    }
}
