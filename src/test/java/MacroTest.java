import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Macros: the "Used" section, Ma calls and the built-in Compass and Vector Sum. */
public class MacroTest {

    // MS-Windows figures: 37.795 px per unit, world (0, 0) at pixel (199, 149) in 400x300
    static final double S = 37.795275590551;
    /**
     * Figures built here carry no "Window center" line, unlike those in MeasuresTest.
     */
    static final String HEAD = "Figure CabriII vers. MS-Windows 1.0\n\n";
    static final String STYLE = "R, W, t, DS:1 1, GT:1, V, nSt\n";

    @After
    public void close() throws Exception {
        Host.closeAll();
    }

    /**
     * VN:1 marks one value line: the point's world coordinates.
     */
    static String pt(int n, double x, double y) {
        return n + ": Pt, 0, CN:0, VN:1\n" + STYLE + "Val: " + x + " " + y + "\n\n";
    }

    static String rec(int n, String tag, String args) {
        // CN is the number of space-separated constituents in args.
        return n + ": " + tag + ", 0, CN:" + args.split(" ").length + ", VN:0\n" + STYLE + "Const: " + args + "\n\n";
    }

    /** A call of the macro and its output records O#i for each index given. */
    static String call(String name, String args, int... outputs) {
        StringBuilder s = new StringBuilder("Ma: " + name + ", Const:");
        for (String a : args.split(" ")) {
            // Each argument becomes three numbers. "7" becomes "7 0 0" and "6/130" becomes "6 0
            // 130", which sets the code of a polygon side.
            s.append(" ").append(a.contains("/") ? a.replace("/", " 0 ") : a + " 0 0").append(",");
        }
        // Removes the comma after the last argument.
        s.setLength(s.length() - 1);
        s.append("\n");
        for (int i : outputs) {
            // Each output record names the macro output it keeps by its index i.
            s.append("99: Ma, 0, out, O#").append(i).append(", VN:1\n").append(STYLE).append("\n");
        }
        return s.append("\n").toString();
    }

    static CurveBase el(CabriJava a, int n) {
        return (CurveBase) a.elements.elementAt(n - 1);
    }

    /** Asserts that element n is a point at world (x, y). */
    static void at(CabriJava a, int n, double x, double y) {
        Point2 p = (Point2) el(a, n);
        // World y grows upwards and pixel y downwards. World (1, 1), for example, is pixel
        // (236.795..., 111.204...).
        assertEquals("x of " + n, 199 + x * S, p.posX, 1e-6);
        assertEquals("y of " + n, 149 - y * S, p.posY, 1e-6);
    }

    static double dist(Point2 p, Point2 q) {
        return Math.hypot(p.posX - q.posX, p.posY - q.posY);
    }

    @Test
    public void exampleBuildsEveryOutput() throws Exception {
        CabriJava a = Host.open(new String(Files.readAllBytes(Paths.get("examples/macros.fig")), "ISO-8859-1"));
        // Every macro row creates an element, hidden or shown, so outputs sit at fixed indices in
        // the figure.
        assertEquals(23, a.elements.size());
        at(a, 5, -2, 2.5);   // Parallelogram, method 1 (three points): A + C - B
        at(a, 9, -4, 3);     // Parallelogram, method 2 (segment AB, point E): A + E - B
        Arc c1 = (Arc) el(a, 12), c2 = (Arc) el(a, 15);
        assertSame(el(a, 3), c1.center);   // Compass from three points: centre C, radius |AB|
        assertSame(el(a, 7), c2.center);   // Compass from segment AB and point E
        assertEquals(Math.sqrt(17) * S, c1.radius, 1e-6);
        assertEquals(Math.sqrt(17) * S, c2.radius, 1e-6);
        at(a, 22, 0, -3);    // Vector Sum: P + AB + CE
        Vector2 v = (Vector2) el(a, 23);
        assertSame(el(a, 18), v.startPoint);
        assertSame(el(a, 22), v.endPoint);
        assertFalse(el(a, 4).shown);   // intermediate rows are hidden, outputs shown
        assertTrue(el(a, 5).shown && el(a, 12).shown && el(a, 23).shown);
        assertTrue(Host.dialogs.isEmpty());
    }

    @Test
    public void outputsFollowADragAndAreDrawn() throws Exception {
        CabriJava a = Host.open(new String(Files.readAllBytes(Paths.get("examples/macros.fig")), "ISO-8859-1"));
        Point2 pa = (Point2) el(a, 1), pb = (Point2) el(a, 2), pc = (Point2) el(a, 3);
        Host.drag(a, 86, 187, 120, 200);
        assertEquals(120, pa.posX, 1e-6);
        Point2 d = (Point2) el(a, 5);
        assertEquals(pa.posX + pc.posX - pb.posX, d.posX, 1e-6);
        assertEquals(pa.posY + pc.posY - pb.posY, d.posY, 1e-6);
        Arc c1 = (Arc) el(a, 12);
        assertEquals(dist(pa, pb), c1.radius, 1e-6);
        assertEquals(dist(pa, pb), ((Arc) el(a, 15)).radius, 1e-6);
        // the Compass circle is painted at its new size: its lowest point is blue (Bl)
        int x = (int) Math.round(pc.posX), y = (int) Math.round(pc.posY + c1.radius);
        assertTrue(Host.waitFor(() -> Host.count(a, x, y - 1, 1, 3, 0x0000dd) > 0));
    }

    @Test
    public void macroLookupErrorsAreReportedAndStopLoading() throws Exception {
        String used = "Used macros\n\nTwice, no name\n\nMth: 1\nIn: 1, Cmd: 1, Out: 1, Rows: 1\n\npoint, n: 0\nConst:\n"
                + "Sym, f: 1 1 0, CN:2, VN:1, Const: 1 1\n\nFigure\n\n";
        String points = pt(1, -3, -1) + pt(2, 1, -2);
        // a name found neither among the built-ins nor in the Used section
        CabriJava a = Host.open(HEAD + used + points + call("Kite", "1 2", 1) + pt(4, 0, 0));
        // A dialog is recorded as its title and then its labels, joined by '|'.
        assertEquals("Illegal macro|Unknown Macro Kite", Host.dialogs.get(0));
        // Loading stops at the failing call, so point 4 after it is never read.
        assertEquals(2, a.elements.size());
        Host.closeAll();
        // a figure macro name in a figure without a Used section
        a = Host.open(HEAD + points + call("Twice", "1", 1) + pt(4, 0, 0));
        // Only the start of the message is fixed; the rest names the macro.
        assertTrue(Host.dialogs.get(0), Host.dialogs.get(0).startsWith("Illegal macro|Macro"));
        assertEquals(2, a.elements.size());
        Host.closeAll();
        // a known name whose methods take other inputs (Compass with two points)
        a = Host.open(HEAD + points + call("Compass", "1 2", 1) + pt(4, 0, 0));
        assertTrue(Host.dialogs.get(0), Host.dialogs.get(0).startsWith("Illegal macro|Macro"));
        assertEquals(2, a.elements.size());
    }

    @Test
    public void methodIsChosenByInputTypes() throws Exception {
        String fig = HEAD + pt(1, -3, -1) + pt(2, 1, -2) + pt(3, 2, 1.5) + pt(4, -2, 2)
                + rec(5, "Seg", "1 2") + rec(6, "Pol", "1 2 3 4") + pt(7, 0, 0)
                // point first, segment second: the arguments are put in the method's order
                + call("Compass", "7 5", 1)
                // a polygon side as the segment: code 130 folds to 3, which starts at vertex 3
                + call("Compass", "6/130 7", 1);
        CabriJava a = Host.open(fig);
        // Each Compass call adds three elements, with its output circle last: 10 and 13.
        assertEquals(13, a.elements.size());
        Arc c1 = (Arc) el(a, 10), c2 = (Arc) el(a, 13);
        assertSame(el(a, 7), c1.center);
        assertEquals(Math.sqrt(17) * S, c1.radius, 1e-6);        // |AB|
        assertSame(el(a, 7), c2.center);
        assertEquals(Math.hypot(4, 0.5) * S, c2.radius, 1e-6);   // side from vertex 3 (2, 1.5) to vertex 4 (-2, 2)
        assertTrue(Host.dialogs.isEmpty());
    }

    @Test
    public void skippedRowsAreBuiltOrReusedWhenAnOutputNeedsThem() throws Exception {
        String used = "Used macros\n\nQuarter, no name\n\nMth: 1\nIn: 2, Cmd: 2, Out: 2, Rows: 2\n\npoint, n: 0\npoint, n: 0\nConst:\n"
                + "Mid, f: 1 1 0, CN:2, VN:1, Const: 1 2\nMid, f: 1 1 0, CN:2, VN:1, Const: 1 3\n\nFigure\n\n";
        String fig = HEAD + used + pt(1, -4, -2) + pt(2, 4, 2) + rec(3, "Mid", "1 2")
                + rec(4, "Vec", "1 2") + rec(5, "Vec", "2 3") + pt(6, 1, -3)
                // only the second output is recorded: the first (the midpoint) is already element 3
                + call("Quarter", "1 2", 2)
                // only the vector of Vector Sum is recorded: its point row is built, hidden
                + call("Vector Sum", "4 5 6", 2);
        CabriJava a = Host.open(fig);
        // The midpoint of the first row, (0, 0), is reused as element 3, so the recorded output is
        // the midpoint of (-4, -2) and (0, 0), which is (-2, -1).
        at(a, 7, -2, -1);
        assertSame(el(a, 3), ((Midpoint) el(a, 7)).second);
        assertEquals(12, a.elements.size());
        at(a, 11, 1 + 8 - 4, -3 + 4 - 2);   // P + AB + BM
        assertFalse(el(a, 11).shown);
        Vector2 v = (Vector2) el(a, 12);
        assertSame(el(a, 6), v.startPoint);
        assertSame(el(a, 11), v.endPoint);
        assertTrue(Host.dialogs.isEmpty());
    }

    @Test
    public void definitionWithIconHelpAndMethodsEndedEitherWay() throws Exception {
        StringBuilder icon = new StringBuilder("Icon\n");
        // The icon is sixteen rows of four numbers.
        for (int i = 0; i < 16; i++) {
            icon.append("0 0 0 0\n");
        }
        String used = "Used macros\n\nMirror, no name\n" + icon + "Help: the mirror image\nof a point\n"
                + "Mth: 1\nIn: 2, Cmd: 1, Out: 1, Rows: 1\n\npoint, n: 0\npoint, n: 0\nConst:\n"
                + "Sym, f: 1 1 0, CN:2, VN:1, Const: 1 2\n\n"   // ended by an empty line
                + "Mth: 2\nIn: 1, Cmd: 1, Out: 1, Rows: 1\n\nsegment, n: 2\nConst:\n"
                + "Sym, f: 1 1 0, CN:2, VN:1, Const: 2 1\n\nFigure\n\n";
        CabriJava a = Host.open(HEAD + used + pt(1, -3, -1) + pt(2, 1, -2) + rec(3, "Seg", "1 2")
                + call("Mirror", "1 2", 1) + call("Mirror", "3", 1));
        assertEquals(5, a.elements.size());
        // The mirror of A(-3, -1) about B(1, -2) is 2B - A = (5, -3).
        at(a, 4, 5, -3);    // A about B
        // The segment hands over its end points in the order 2 1, so this is 2A - B = (-7, 0).
        at(a, 5, -7, 0);    // B about A, from the segment's end points
        assertTrue(Host.dialogs.isEmpty());
    }
}
