import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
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
        Thread.sleep(200); // lets the single-click action of the last release run before the applet goes
        Host.closeAll();
    }

    static CabriJava open(String... params) throws Exception {
        String figure = new String(Files.readAllBytes(Paths.get("examples/springs.fig")), "ISO-8859-1");
        return Host.open(figure, params);
    }

    static Point2 point(CabriJava a, int n) {
        return (Point2) a.elements.elementAt(n - 1);
    }

    /** Runs mouse input on the event thread, where the animation frames run too. */
    static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static void click(CabriJava a, int x, int y, int modifiers, int clicks, boolean popup) throws Exception {
        onEdt(() -> {
            Host.mouse(a, MouseEvent.MOUSE_MOVED, x, y, 0, 0);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                a.dispatchEvent(new MouseEvent(a, id, System.currentTimeMillis(), modifiers, x, y, clicks, popup,
                        popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
            }
        });
    }

    static void click(CabriJava a, int x, int y) throws Exception {
        click(a, x, y, InputEvent.BUTTON1_MASK, 1, false);
    }

    static void drag(CabriJava a, int x0, int y0, int x1, int y1) throws Exception {
        onEdt(() -> Host.drag(a, x0, y0, x1, y1));
    }

    /** x, y of points 1, 4 and 6 (the midpoint), read between two frames. */
    static double[] positions(CabriJava a) throws Exception {
        double[] p = new double[6];
        onEdt(() -> {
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
        Thread.sleep(400);
        double[] p = positions(a);
        // A slides from its start away from the spring's tip (20, 10 tenths = 75.6, 37.8 px) ...
        assertTrue("A moved " + p[0], p[0] < AX - 10);
        assertEquals(0.5, (p[1] - AY) / (p[0] - AX), 0.05);
        // ... B runs up along its circle (centre (274.6, 149), radius 56.7), the spring pulling down ...
        assertTrue("B moved " + p[3], p[3] < BY - 5);
        assertEquals(56.69, Math.hypot(p[2] - 274.59, p[3] - 149), 0.01);
        // ... and the midpoint of AB follows both.
        assertEquals((p[0] + p[2]) / 2, p[4], 1e-9);
        assertEquals((p[1] + p[3]) / 2, p[5], 1e-9);

        click(a, 200, 250, InputEvent.BUTTON1_MASK, 2, false);
        p = positions(a);
        assertFalse(a.blinking);
        assertEquals(0, a.repaintCount);
        assertEquals(AX, p[0], 1); // the free point is put back through int pixels
        assertEquals(AY, p[1], 1);
        assertEquals(BX, p[2], 1e-3);
        assertEquals(BY, p[3], 1e-3);
        assertEquals((p[1] + p[3]) / 2, p[5], 1e-9);
        Thread.sleep(100);
        assertEquals(p[2], positions(a)[2], 0); // and stays there
    }
}
