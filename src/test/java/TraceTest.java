import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/**
 * Trace mode (controller button 6, at x = 359 on the bar of a 400x300 applet) and the trace
 * parameter, on examples/trace.fig: points A (1) and B (2), segment AB (3), its midpoint M (4) and
 * a text (5).
 */
public class TraceTest {

    static final int TRACE = 359, HAND = ControllerTest.HAND, BAR = ControllerTest.BAR;
    static final int PURPLE = 0xdd00dd;

    static String figure() throws Exception {
        return new String(Files.readAllBytes(Paths.get("examples/trace.fig")), "ISO-8859-1");
    }

    static CurveBase element(CabriJava a, int number) {
        return (CurveBase) a.elements.elementAt(number - 1);
    }

    /** Screen position of a point, or of the point a quarter of the way along the segment AB. */
    static int[] at(CabriJava a, int number) {
        // For number 3 (the segment), p is A (element 1) and the result lies a quarter of the way
        // to B. Otherwise t is 0 and p itself is used.
        Point2 p = (Point2) a.elements.elementAt(number == 3 ? 0 : number - 1), q = (Point2) a.elements.elementAt(1);
        double t = number == 3 ? 0.25 : 0;
        // Figure positions plus the origin give screen pixels.
        return new int[] {(int) Math.round(p.posX + t * (q.posX - p.posX)) + a.originX,
                (int) Math.round(p.posY + t * (q.posY - p.posY)) + a.originY};
    }

    /** Whether the background image holds something other than white within a pixel of p. */
    static boolean inBackground(CabriJava a, int[] p) {
        // backImage holds the traces that are kept outside trace mode.
        return Host.drawn(a.backImage, p[0], p[1]);
    }

    static boolean shownIn(CabriJava a, int[] p, int rgb) {
        return Host.pixel(a, p[0], p[1]) == rgb;
    }

    @After
    public void close() throws Exception {
        Host.closeAll();
    }

    @Test
    public void aPointTracedInTraceModeLeavesItsEarlierPositionsWhenItsEndPointIsDragged() throws Exception {
        CabriJava a = Host.open(figure(), "autocontrol", "true");
        CurveBase m = element(a, 4);
        int[] before = at(a, 4), from = at(a, 1);
        ControllerTest.click(a, TRACE, BAR);
        assertEquals(6, a.mode);
        // A click on M in trace mode marks it traced.
        ControllerTest.click(a, before[0], before[1]);
        assertTrue(m.traced);
        assertTrue(Host.waitFor(() -> shownIn(a, before, PURPLE)));
        ControllerTest.click(a, TRACE, BAR);
        assertEquals(0, a.mode);
        // Leaving trace mode keeps M's trace in the background image.
        assertTrue(Host.waitFor(() -> inBackground(a, before)));
        Host.drag(a, from[0], from[1], from[0] + 40, from[1] - 60);
        int[] after = at(a, 4);
        // M is the midpoint, so dragging A by (40, -60) moves it by half that: (20, -30).
        assertEquals(before[0] + 20, after[0]);
        assertEquals(before[1] - 30, after[1]);
        assertTrue(Host.waitFor(() -> inBackground(a, after)));
        assertTrue(inBackground(a, before));
        // The frame is built on the background, so the old trace shows in it too.
        assertTrue(Host.drawn(a.offscreenImage, before[0], before[1]));
        // a double click clears the background: only the current position is painted again
        ControllerTest.doubleClick(a, 380, 40);
        assertTrue(Host.waitFor(() -> !inBackground(a, before)));
        assertTrue(Host.waitFor(() -> inBackground(a, after)));
    }

    @Test
    public void traceParameterSkipsAWrongKindOrNumberAndAMalformedValueTracesNothingMore() throws Exception {
        // Element 4 is a point, so "segment 4" is skipped. "point 9" does not exist and is skipped
        // too. "segment 3" after them is still traced.
        CabriJava a = Host.open(figure(), "trace", "segment 4, point 4, point 9, segment 3");
        assertTrue(element(a, 4).traced);
        assertTrue(element(a, 3).traced);
        assertFalse(element(a, 1).traced);
        // one token is refused as a whole; a bad number stops the pairs after it
        assertFalse(element(Host.open(figure(), "trace", "point"), 4).traced);
        CabriJava b = Host.open(figure(), "trace", "segment 3, point x, point 4");
        assertTrue(element(b, 3).traced);
        // "point x" stops the list, so the "point 4" after it stays untraced.
        assertFalse(element(b, 4).traced);
    }

    @Test
    public void traceModeShowsTracesInPurpleTogglesThemOffSkipsTextsAndAnotherButtonClears() throws Exception {
        CabriJava a = Host.open(figure(), "autocontrol", "true", "trace", "segment 3");
        int[] s = at(a, 3);
        assertTrue(Host.waitFor(() -> inBackground(a, s)));
        // Outside trace mode, a trace is in the background but not shown purple.
        assertFalse(shownIn(a, s, PURPLE));
        ControllerTest.click(a, TRACE, BAR);
        assertTrue(Host.waitFor(() -> shownIn(a, s, PURPLE)));
        // a second click turns the trace off; the background made before trace mode stays
        ControllerTest.click(a, s[0], s[1]);
        assertFalse(element(a, 3).traced);
        assertTrue(Host.waitFor(() -> Host.drawn(a.offscreenImage, s[0], s[1]) && !shownIn(a, s, PURPLE)));
        assertTrue(inBackground(a, s));
        // the text (top left) cannot be traced
        ControllerTest.press(a, 30, 20, 1);
        // The text is found under the mouse, yet releasing does not trace it.
        assertEquals(element(a, 5), a.hoverElement);
        ControllerTest.release(a, 30, 20, 1);
        assertFalse(element(a, 5).traced);
        // The mode stays trace.
        assertEquals(6, a.mode);
        ControllerTest.click(a, HAND, BAR);
        assertEquals(5, a.mode);
        // Pressing another button clears the background traces.
        assertTrue(Host.waitFor(() -> !inBackground(a, s)));
    }
}
