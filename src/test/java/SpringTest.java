import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Springs (controller button 7): animation of the figure, spring mode and the spring parameter. */
public class SpringTest {

    // examples/springs.fig: 1 free point A, 2 centre, 3 circle, 4 point B on the circle, 5 segment AB,
    // 6 midpoint of AB. At 400x300 the unit is 37.795 px; A is at (85.6, 111.2), B at (331.3, 149).
    static final double AX = 85.614, AY = 111.205, BX = 331.283, BY = 149.0;

    // the spring button of the controller bar: mode 3 + (x - border - toolbarStart) / 16 = 7
    static final int BUTTON7_X = 371, BAR_Y = 290;

    @After
    public void close() throws Exception {
        Host.closeAll();
    }

    static CabriJava open(String... params) throws Exception {
        String figure = new String(Files.readAllBytes(Paths.get("examples/springs.fig")), "ISO-8859-1");
        return Host.open(figure, params);
    }

    static Point2 point(CabriJava a, int n) {
        // Figure numbers start at 1, while the elements Vector starts at 0.
        return (Point2) a.elements.elementAt(n - 1);
    }

    static void click(CabriJava a, int x, int y, int modifiers, int clicks, boolean popup) throws Exception {
        Host.onEventThread(() -> {
            Host.mouse(a, MouseEvent.MOUSE_MOVED, x, y, 0, 0);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                // The event is dispatched directly so the click count and popup flag can be set. A
                // count of 2 gives the second click of a double click, and popup gives a right
                // click with BUTTON3.
                a.dispatchEvent(new MouseEvent(a, id, System.currentTimeMillis(), modifiers, x, y, clicks, popup,
                        popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
            }
        });
    }

    static void click(CabriJava a, int x, int y) throws Exception {
        click(a, x, y, InputEvent.BUTTON1_MASK, 1, false);
    }

    /** A drag at a user's pace: the applet paints frames between the moves, as on screen. */
    static void drag(CabriJava a, int x0, int y0, int x1, int y1) throws Exception {
        Host.mouse(a, MouseEvent.MOUSE_MOVED, x0, y0, 0, 0);
        Host.mouse(a, MouseEvent.MOUSE_PRESSED, x0, y0, InputEvent.BUTTON1_MASK, 1);
        for (int i = 1; i <= 4; i++) {
            // Quarter steps use integer arithmetic: from 86 to 146 the moves go to 101, 116, 131
            // and 146.
            int x = x0 + (x1 - x0) * i / 4, y = y0 + (y1 - y0) * i / 4;
            Host.mouse(a, MouseEvent.MOUSE_DRAGGED, x, y, InputEvent.BUTTON1_MASK, 1);
            // The pause gives the applet time to paint a frame between moves.
            Thread.sleep(40);
        }
        Host.mouse(a, MouseEvent.MOUSE_RELEASED, x1, y1, InputEvent.BUTTON1_MASK, 1);
    }

    /** x, y of points 1, 4 and 6 (the midpoint), read between two frames. */
    static double[] positions(CabriJava a) throws Exception {
        double[] p = new double[6];
        // One event-thread task reads all six values, so they are compared as one state.
        Host.onEventThread(() -> {
            int[] n = {1, 4, 6};
            for (int i = 0; i < 3; i++) {
                p[2 * i] = point(a, n[i]).posX;
                p[2 * i + 1] = point(a, n[i]).posY;
            }
        });
        return p;
    }

    @Test
    public void springsMoveTheFigureAndDoubleClickPutsItBack() throws Exception {
        CabriJava a = open("spring", "point 1 size 20 10, point 4 size 0 15");
        // A slides from its start away from the spring's tip (20, 10 tenths = 75.6, 37.8 px) ...
        // ... B runs up along its circle (centre (274.6, 149), radius 56.7), the spring pulling down ...
        assertTrue(Host.waitFor(() -> point(a, 1).posX < AX - 10 && point(a, 4).posY < BY - 5));
        double[] p = positions(a);
        // A moves along the line of its spring, whose size (20, 10) has slope 10 / 20 = 0.5.
        assertEquals(0.5, (p[1] - AY) / (p[0] - AX), 0.05);
        // The radius is 1.5 units: 1.5 × 37.795 = 56.69 px, and 274.59 + 56.69 = 331.28 = BX.
        assertEquals(56.69, Math.hypot(p[2] - 274.59, p[3] - 149), 0.01);
        // ... and the midpoint of AB follows both.
        assertEquals((p[0] + p[2]) / 2, p[4], 1e-9);
        assertEquals((p[1] + p[3]) / 2, p[5], 1e-9);

        // The second click of a double click; with the controller hidden it shows it, rewinds and stops.
        click(a, 200, 250, InputEvent.BUTTON1_MASK, 2, false);
        p = positions(a);
        assertFalse(a.springsMoving);
        // The rewind resets the count of frames in which the springs moved.
        assertEquals(0, a.repaintCount);
        assertEquals(AX, p[0], 1); // the free point is put back through int pixels
        assertEquals(AY, p[1], 1);
        assertEquals(BX, p[2], 1e-3);
        assertEquals(BY, p[3], 1e-3);
        assertEquals((p[1] + p[3]) / 2, p[5], 1e-9);
        // Tolerance 0 after 100 ms shows the animation really stopped.
        Thread.sleep(100);
        assertEquals(p[2], positions(a)[2], 0); // and stays there
    }

    static String clipboard(CabriJava a) throws Exception {
        return (String) a.clipboard.getData(DataFlavor.stringFlavor);
    }

    @Test
    public void enteringSpringModePutsSpringsBackAndRightClickCopiesTheirParameter() throws Exception {
        CabriJava a = open("autocontrol", "true", "spring", "point 4 size 0 15");
        assertTrue(Host.waitFor(() -> a.repaintCount > 0)); // B has left its place
        click(a, BUTTON7_X, BAR_Y);
        assertEquals(7, a.mode);
        // Entering spring mode rewinds the figure, as the double click does.
        assertEquals(0, a.repaintCount);
        double[] p = positions(a);
        assertEquals(BX, p[2], 1e-3);
        assertEquals(BY, p[3], 1e-3);
        // the spring runs from B (331.3, 149) down to (331.3, 205.7)
        click(a, 331, 180, InputEvent.BUTTON3_MASK, 1, true);
        // The size is written back with a comma between x and y and a trailing space. 15 tenths is
        // 1.5 × 37.795 = 56.7 px, so the tip is at 149 + 56.7 = 205.7.
        assertEquals("point 4 size 0,15 ", clipboard(a));
    }

    /** Counts the spring-coloured pixels of the last frame in a box around (x, y). */
    static int springPixels(CabriJava a, int x, int y) throws Exception {
        int[] n = {0};
        Host.onEventThread(() -> {
            // The frame is painted synchronously before counting, in a 17 x 17 box centred on (x,
            // y).
            a.update(a.getGraphics());
            n[0] = Host.count(a, x - 8, y - 8, 17, 17, 0xdd00dd);
        });
        return n[0];
    }

    @Test
    public void springModeKeepsLongDragsReplacesAndRemovesSprings() throws Exception {
        CabriJava a = open("autocontrol", "true");
        click(a, BUTTON7_X, BAR_Y);
        drag(a, 86, 111, 88, 113); // 4 px: dropped
        assertEquals(0, a.constructions.size());
        // A is at (86, 111), so this spring runs to (146, 141). Its middle, (116, 126), is sampled
        // below.
        drag(a, 86, 111, 146, 141);
        // B's spring runs straight down from (331, 149) to (331, 200).
        drag(a, 331, 149, 331, 200);
        assertEquals(2, a.constructions.size());
        Construction onA = (Construction) a.constructions.elementAt(0);
        Construction onB = (Construction) a.constructions.elementAt(1);
        assertSame(point(a, 1), onA.element);
        assertFalse(onA.running); // a free point only slides along its spring
        assertTrue(onB.running);  // a point on an object runs along it for as long as the spring is kept
        assertEquals(1, a.runningCount);
        // The tip is where the mouse was released, in whole pixels.
        assertEquals(146, onA.tip.posX, 0);
        assertTrue(springPixels(a, 116, 126) > 5);

        // 218 is the circle's leftmost point: 274.6 - 56.7 = 217.9.
        drag(a, 218, 149, 178, 149); // on the circle: its radius swings
        // (275, 206) is the circle's lowest point: 149 + 56.7 = 205.7.
        drag(a, 275, 206, 275, 240); // the circle's new spring replaces its old one
        // The count is still 3: one spring for A, one for B and one for the circle.
        assertEquals(3, a.constructions.size());
        Construction onCircle = (Construction) a.constructions.elementAt(2);
        assertSame(a.elements.elementAt(2), onCircle.element);
        assertEquals(240, onCircle.tip.posY, 0);
        // B and the circle run; A only slides.
        assertEquals(2, a.runningCount);

        // y = 175 lies on B's spring, between 149 and 200.
        click(a, 331, 175); // a click on B's spring removes it and starts none
        assertEquals(2, a.constructions.size());
        assertFalse(a.constructions.contains(onB));
        assertEquals(1, a.runningCount);
        assertEquals(0, springPixels(a, 331, 175));
    }

    /** Opens the figure with that spring parameter; returns the springs made and what was printed. */
    static String springsFrom(String param) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so the refusal message can be read. The finally block restores
        // System.out even if opening throws.
        System.setOut(new PrintStream(printed, true));
        CabriJava a;
        try {
            a = open("spring", param);
        } finally {
            System.setOut(out);
        }
        String made = "";
        for (int i = 0; i < a.constructions.size(); i++) {
            // Element numbers are 1-based, each followed by a space.
            made += a.elements.indexOf(((Construction) a.constructions.elementAt(i)).element) + 1 + " ";
        }
        // This keeps only the letters and spaces after the refusal prefix. Without a SPRING line,
        // replaceAll would return the whole output, which the next line guards against.
        String refusal = printed.toString().replaceAll("(?s).*SPRING param wrong : ([a-z ]*).*", "$1");
        return made + "/ " + (printed.toString().contains("SPRING") ? refusal.trim() : "");
    }

    @Test
    public void springParameterRefusesWrongKindAndMissingSize() throws Exception {
        // Both entries are accepted; the circle's has a pos as well as a size.
        assertEquals("4 3 / ", springsFrom("point 4 size 0 15, circle 3 pos 20 0 size 10 0"));
        // the first bad entry stops the ones after it
        assertEquals("4 / wrong element circle", springsFrom("point 4 size 0 15, circle 1 size 20 10, point 1 size 20 10"));
        // Numbers without the size keyword are refused.
        assertEquals("/ not valid value", springsFrom("point 1 20 10"));
        // A pos alone is refused, because the size is required.
        assertEquals("/ not valid value", springsFrom("circle 3 pos 20 0"));
        // An unknown keyword is refused.
        assertEquals("/ wrong coding", springsFrom("point 1 length 20 10"));
    }
}
