/*
 * Builds Cabri figures from text records, opens them through Host and checks the texts of
 * measures, numbers, formulas and property checks, label positions after drags, and the dialogs
 * shown on load. The record helpers below each return one element's text, and a test joins them
 * after HEAD in element order. handle, text and dragPoint read or move elements by their 1-based
 * number. tearDown runs after every test and calls Host.closeAll, so each test starts from its own
 * applet and its own dialog list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Measures, numbers, formulas, texts, tables and property checks. */
public class MeasuresTest {

    /**
     * The window is 10.5833 by 7.9375 world units; at the 37.795 px per unit used in MacroTest
     * that is 400 by 300 pixels, with world (0, 0) at the centre.
     */
    static final String HEAD = "Figure CabriII vers. MS-Windows 1.0\n\n"
            + "Window center x: 0 y: 0 Window size x: 10.5833333333333 y: 7.9375\n\n";
    /**
     * The font line plus the empty line that ends a record; measure, num and formula end with it.
     */
    static final String FONT = "p: 0, Serif, S: 12 C: 15 Fa: 0\n\n";

    @After
    public void tearDown() {
        Host.closeAll();
    }

    /**
     * A point record whose "Val:" line holds the world coordinates, ended by an empty line.
     */
    static String pt(int n, String xy) {
        return n + ": Pt, 0, CN:0, VN:1\nR, W, t, DS:1 1, GT:1, V, nSt\nVal: " + xy + "\n\n";
    }

    /**
     * CN is the count of space-separated arguments, so "1 2 3" gives CN:3.
     */
    static String obj(int n, String tag, String args) {
        return n + ": " + tag + ", 0, CN:" + args.split(" ").length + ", VN:0\nG, W, t, DS:1 1, GT:0, V, nSt\nConst: " + args + "\n\n";
    }

    /** A live measure (mode 2) of the elements in args, label at (hx, hy) from the centre. */
    static String measure(int n, String tag, String args, String nbd, String unit, String hxy, String flag) {
        // NbD gets the digit count and the unit token follows FD; the label offset hxy and the
        // flag go on the Const line after the arguments.
        return n + ": " + tag + ", 0, CN:" + args.split(" ").length + ", VN:1\nB, W, NbD:" + nbd + ", FD, " + unit
                + ", GT:0, V, nSt\nConst: " + args + ", Val: " + hxy + ", 0, " + flag + ", nP\n" + FONT;
    }

    /** A stored number, shown at world (1, 1). */
    static String num(int n, String value) {
        // The value is written twice: in the Val line and as the text line under it.
        return n + ": Num, 0, CN:0, VN:1\nB, W, NbD:0, FD, WU, GT:0, V, nSt\nVal: 0 0, " + value
                + ", nA, nP, TP: 1 1, TS: 0.5 0.5\n" + value + "\n" + FONT;
    }

    /** A formula over the Handles in args (none when args is empty), shown at world position tp. */
    static String formula(int n, String args, String text, String tp) {
        // "".split(" ") has length 1, so without the isEmpty check a formula with no arguments
        // would get CN:1; the Const part is left out in that case too.
        String cn = args.isEmpty() ? "0" : "" + args.split(" ").length;
        return n + ": Formula, 0, CN:" + cn + ", VN:0\nB, W, NbD:2, FD, WU, GT:0, V, nSt\n"
                + (args.isEmpty() ? "" : "Const: " + args + ", ") + "Val: 0 0, 0, nA, nP, TP: " + tp
                + ", TS: 2 0.5\n" + text + "\n" + FONT;
    }

    static String property(int n, String tag, String args, String y) {
        // Both captions share this position and size line; y puts each check on its own row.
        String caption = "Pos 1, 1 " + y + ", TS 3 0.5\n\"" + tag + " ";
        // The obj record's closing empty line is cut to one newline, and FONT is trimmed after the
        // "yes" caption, so both captions stay in the same record; only the full FONT after "no"
        // ends it.
        return obj(n, tag, args).replace("\n\n", "\n") + caption + "yes\"\n" + FONT.trim() + "\n"
                + caption + "no\"\n" + FONT;
    }

    static Handle handle(CabriJava applet, int n) {
        // Element numbers start at 1, the Vector at 0.
        return (Handle) applet.elements.elementAt(n - 1);
    }

    static String text(CabriJava applet, int n) {
        return handle(applet, n).text;
    }

    /** Presses on the point's pixel and drags it by (dx, dy). */
    static void dragPoint(CabriJava applet, int n, int dx, int dy) {
        Point2 p = (Point2) applet.elements.elementAt(n - 1);
        // The press lands on the rounded pixel of the point, so the hit test finds it.
        int x = (int) Math.round(p.posX), y = (int) Math.round(p.posY);
        Host.drag(applet, x, y, x + dx, y + dy);
    }

    @Test
    public void exampleShowsItsMeasuresAndRecomputesThemWhenAPointIsDragged() throws Exception {
        // ISO-8859-1 maps each byte to one char, so no byte of the file can fail to decode.
        String figure = new String(Files.readAllBytes(Paths.get("examples/measures.fig")), "ISO-8859-1");
        // "en" gives a decimal point; the same values under "fr" show a comma in the precision
        // test.
        CabriJava applet = Host.open(figure, "lang", "en");
        assertEquals("[]", Host.dialogs.toString());
        assertEquals("5.00 cm", text(applet, 8));
        assertEquals("6.00 cm2", text(applet, 9));
        assertEquals("90.0 \u00B0", text(applet, 10));
        assertEquals("0.50 ", text(applet, 13));
        assertEquals("2.50 ", text(applet, 14));
        assertEquals("BC = \u00A3", text(applet, 15));
        assertEquals("y = 0.5x - 2", text(applet, 19));
        assertEquals("-4.00 ", text(applet, 20));
        // elementAt is 0-based here, so this is element 22.
        assertTrue(((GeometricConstraint) applet.elements.elementAt(21)).satisfied);
        assertEquals("5.00\t3.00\n4.00\t5.00", ((ValueElement) applet.elements.elementAt(22)).text);

        // The length is drawn inside the text, after "BC = ", in dark pixels.
        Handle title = handle(applet, 15), value = handle(applet, 8);
        // Offsets are only set once the labels are laid out while painting, so the test waits for
        // the length to sit more than 20 px right of the title's left edge and less than 20 px
        // below its top.
        assertTrue(Host.waitFor(() -> value.offsetX > title.offsetX + 20
                && value.offsetY > title.offsetY && value.offsetY < title.offsetY + 20)); // first baseline
        BufferedImage screen = Host.render(applet);
        int dark = 0;
        for (int x = (int) value.offsetX; x < value.offsetX + value.width; x++) {
            for (int y = (int) title.offsetY; y < title.offsetY + value.height; y++) {
                // Counts pixels whose blue byte is below 128 in the length's box, with rows
                // starting at the title's top.
                dark += (screen.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        assertTrue("dark pixels " + dark, dark > 40);

        // C(-4, 1) dragged 38 px right lands on pixel (86, 111), world (-2.99, 1.01).
        dragPoint(applet, 3, 38, 0);
        // Dragging point 3 changes the side it ends, so the length, angle and derived numbers are
        // recomputed and the property check goes false.
        assertEquals("4.24 cm", text(applet, 8));
        assertEquals("71.4 \u00B0", text(applet, 10));
        assertEquals("2.12 ", text(applet, 14));
        assertEquals("-2.99 ", text(applet, 20));
        assertFalse(((GeometricConstraint) applet.elements.elementAt(21)).satisfied);
    }

    @Test
    public void formulasFollowPrecedenceUnaryMinusVariableOrderAndUnits() throws Exception {
        String[] formulas = {"c-a", "2+3*4^2", "2^3^2", "-2^2", "-(a+b)",
                "3+4*2/(1-5)^2", "min(a,b)*-2", "1m+1", "180\u00B0", "a/(b-10)", "random*0+2", "argsh(-1)"};
        String[] shown = {"8.00 ", "50.00 ", "64.00 ", "-4.00 ", "-12.00 ",
                "3.50 ", "-4.00 ", "101.00 ", "3.14 ", "nonexistent", "2.00 ", "-0.88 "};
        StringBuilder figure = new StringBuilder(HEAD).append(num(1, "2")).append(num(2, "10"));
        for (int i = 0; i < formulas.length; i++) {
            // "random" and "argsh" contain an "a", so they also get the two numbers as arguments.
            boolean vars = formulas[i].matches(".*[abc].*");
            // Formulas are numbered from 3, after the two numbers.
            figure.append(formula(i + 3, vars ? "1 2" : "", formulas[i], "1 1"));
        }
        CabriJava applet = Host.open(figure.toString());
        for (int i = 0; i < formulas.length; i++) {
            assertEquals(formulas[i], shown[i], text(applet, i + 3));
        }
    }

    @Test
    public void aCircleEquationWritesACentreCoordinateOfOne() throws Exception {
        // The circle is centred on point 2 at (1, 2) with radius 1.5, and its equation is written
        // in the axes of element 3.
        String figure = HEAD + pt(1, "0 0") + pt(2, "1 2")
                + "3: Axes, 0, CN:1, VN:0\ndGr, W, t, DS:1 1, GT:0, V, nSt\nConst: 1, Val: 1 0, 0 1\n\n"
                + "4: Cir, 0, CN:1, VN:0\nBl, W, t, DS:1 1, GT:0, V, nSt\nConst: 2, Val: 1.5\n\n"
                + measure(5, "Eq/Co", "4 3", "2", "WU", "0 0", "nA");
        CabriJava applet = Host.open(figure);
        assertEquals("(x - 1)^ + (y - 2)^ = 1.5^", text(applet, 5));
    }

    @Test
    public void aPointLabelSetFarFromItsPointComesBackBesideIt() throws Exception {
        // The point is drawn at pixel (48, 225), 151 px left of and 76 px below the centre; its
        // label is set 60 px to its right.
        CabriJava applet = Host.open(HEAD + "\"A\", NP: -91, 76, NS: 8, 12\n" + pt(1, "-4 -2").trim() + "\n" + FONT);
        Handle label = ((CurveBase) applet.elements.elementAt(0)).labelHandle;
        assertEquals(30, label.offsetX, 1);
        assertEquals(0, label.offsetY, 1);
    }

    @Test
    public void precisionAndUnitsConvertTheValueAndFollowTheLocale() throws Exception {
        // Side 2–3 runs from (0, -2) to (-4, 1), length 5; the triangle has legs 4 and 3, area 6
        // and perimeter 12; the angle at point 1 is 90°, shown as 100 gr; the slope is 3 / -4 =
        // -0.75.
        String figure = HEAD + pt(1, "-4 -2") + pt(2, "0 -2") + pt(3, "-4 1") + obj(4, "Seg", "2 3")
                + obj(5, "Tr", "1 2 3")
                + measure(6, "Lgth", "4", "1", "mm", "0 0", "nA")
                + measure(7, "Lgth", "4", "3", "m", "0 0", "nA")
                + measure(8, "Area", "5", "0", "mm2", "0 0", "nA")
                + measure(9, "AngVal", "2 1 3", "1", "gr", "0 0", "nA")
                + measure(10, "AngVal", "2 1 3", "129", "rd", "0 0", "nA")
                + measure(11, "Slo", "4", "2", "WU", "0 0", "nA")
                + measure(12, "Lgth", "5", "2", "cm", "0 0", "nA");
        CabriJava applet = Host.open(figure, "lang", "fr");
        // Under "fr" every value is written with a comma, and each unit scales it: 5 cm is 50,0 mm
        // with one digit and 0,050 m with three.
        assertEquals("50,0 mm", text(applet, 6));
        assertEquals("0,050 m", text(applet, 7));
        assertEquals("600 mm2", text(applet, 8));
        assertEquals("100,0 gr", text(applet, 9));
        assertEquals("1,6 rd", text(applet, 10));
        assertEquals("-0,75 ", text(applet, 11));
        assertEquals("12,00 cm", text(applet, 12));
    }

    @Test
    public void propertyCaptionsFlipWhenThePointLeavesTheLine() throws Exception {
        // Point 4 (-2, 0) is the midpoint of 2 (0, -2) and 3 (-4, 2), so it is collinear with
        // them, equidistant from both and on segment 5; segment 6 is horizontal and 7 vertical, so
        // they are perpendicular and not parallel.
        String figure = HEAD + pt(1, "-4 -2") + pt(2, "0 -2") + pt(3, "-4 2") + pt(4, "-2 0")
                + obj(5, "Seg", "2 3") + obj(6, "Seg", "1 2") + obj(7, "Seg", "1 3")
                + property(8, "Col?", "2 3 4", "2") + property(9, "Equi?", "4 2 3", "1")
                + property(10, "IsOn?", "4 5", "0") + property(11, "Perp?", "6 7", "-1")
                + property(12, "Par?", "6 7", "-2");
        CabriJava applet = Host.open(figure);
        boolean[] before = {true, true, true, true, false};
        // Moving point 4 off the line breaks the first three checks, while the perpendicular
        // segments do not move.
        boolean[] after = {false, false, false, true, false};
        for (int i = 0; i < 5; i++) {
            assertEquals("before " + i, before[i], ((GeometricConstraint) applet.elements.elementAt(7 + i)).satisfied);
        }
        GeometricConstraint collinear = (GeometricConstraint) applet.elements.elementAt(7);
        // parts[0] is the "yes" caption and parts[1] the "no" one; only the caption that matches
        // satisfied is drawn.
        assertEquals("Col? no", collinear.parts[1].text);
        assertTrue(Host.waitFor(() -> !collinear.parts[0].notDrawn)); // the 'yes' caption is painted ...
        assertTrue(collinear.parts[1].notDrawn);                      // ... the 'no' one is not
        dragPoint(applet, 4, 10, 0);
        for (int i = 0; i < 5; i++) {
            assertEquals("after " + i, after[i], ((GeometricConstraint) applet.elements.elementAt(7 + i)).satisfied);
        }
        assertTrue("the 'no' caption is painted", Host.waitFor(() -> !collinear.parts[1].notDrawn));
    }

    @Test
    public void measureAndFormulaLabelsCanBeDragged() throws Exception {
        // The formula doubles the length 4 of segment 3, giving 8.00.
        String figure = HEAD + pt(1, "-3 -2") + pt(2, "1 -2") + obj(3, "Seg", "1 2")
                + measure(4, "Lgth", "3", "2", "cm", "-150 -100", "A")
                + formula(5, "4", "a*2", "1.27 2.54");
        CabriJava applet = Host.open(figure);
        assertEquals("8.00 ", text(applet, 5));
        assertTrue(Host.waitFor(() -> !handle(applet, 4).notDrawn)); // measured when painted, then hit
        for (int n = 4; n <= 5; n++) {
            Handle label = handle(applet, n);
            double x0 = label.offsetX, y0 = label.offsetY;
            // The press falls 4 px right of and 6 px below the label's corner, inside its box.
            int x = (int) x0 + 4, y = (int) y0 + 6;
            Host.drag(applet, x, y, x + 30, y + 20);
            // The label follows the drag by (30, 20) within one pixel.
            assertEquals("x of " + n, x0 + 30, label.offsetX, 1);
            assertEquals("y of " + n, y0 + 20, label.offsetY, 1);
        }
        assertEquals("4.00 cm", text(applet, 4));
    }

    @Test
    public void aMeasureWithoutNumberStyleIsDroppedAndLoadingGoesOn() throws Exception {
        String figure = HEAD + pt(1, "-3 -2") + pt(2, "1 -2") + obj(3, "Seg", "1 2")
                + measure(4, "Lgth", "3", "2", "cm", "0 0", "nA").replace("NbD:2, FD, cm", "t, DS:1 1")
                + measure(5, "Lgth", "1 2", "1", "cm", "0 0", "nA");
        CabriJava applet = Host.open(figure);
        assertEquals(1, Host.dialogs.size());
        assertTrue(Host.dialogs.get(0), Host.dialogs.get(0).contains("Lgth 4.0 not supported form"));
        // The rejected record leaves no element, so measure 5, the distance 4 between points 1 and
        // 2 with one digit, becomes element 4.
        assertEquals(4, applet.elements.size());
        assertEquals("4.0 cm", text(applet, 4));
    }

    /**
     * The test fails if it runs longer than 20 seconds.
     */
    @Test(timeout = 20000)
    public void aLabelNarrowerThanOneCharacterWrapsItsWordACharacterALine() throws Exception {
        CabriJava applet = Host.open(HEAD + "\"Ab\", NP: 6, -110, NS: 1, 12\n" + pt(1, "0 2.5").trim() + "\n" + FONT);
        Handle label = ((CurveBase) applet.elements.elementAt(0)).labelHandle;
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // A one-cell array lets the lambda hand the height back to the test thread.
        int[] height = {0}; // drawn and read on the event thread, where the applet's frames draw it too
        Host.onEventThread(() -> {
            label.drawText(0, 0, image.getGraphics());
            height[0] = label.height;
        });
        // One line of the 12-point Serif font; a label wrapped onto two lines is taller than this.
        int line = image.getGraphics().getFontMetrics(new java.awt.Font("Serif", 0, 12)).getHeight();
        assertTrue("two lines, height " + height[0], height[0] > line);
    }
}
