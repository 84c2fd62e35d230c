import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/**
 * The controller bar of a 400x300 applet with a 1-pixel border: it lies on rows 283..298; the
 * slider track runs from pixel 27 (step 0) to toolbarStart = 302 (the last step), then come the
 * back, forward and hand buttons, 16 pixels each.
 */
public class ControllerTest {

    /**
     * BACK 311 lies in 302..317, FORWARD 327 in 318..333 and HAND 343 in 334..349. BAR is a row
     * inside 283..298.
     */
    static final int BAR = 290, PLAY = 5, BACK = 311, FORWARD = 327, HAND = 343;

    static String figure() throws Exception {
        return new String(Files.readAllBytes(Paths.get("examples/controller.fig")), "ISO-8859-1");
    }

    /** The first three elements of the figure: two points and the segment joining them. */
    static String segmentOnly() throws Exception {
        String text = figure();
        // Everything before record 4.
        return text.substring(0, text.indexOf("4: Mid"));
    }

    static void press(CabriJava a, int x, int y, int clicks) {
        // The pointer moves first, so the press lands where the pointer is.
        Host.mouse(a, MouseEvent.MOUSE_MOVED, x, y, 0, 0);
        Host.mouse(a, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_MASK, clicks);
    }

    static void release(CabriJava a, int x, int y, int clicks) {
        Host.mouse(a, MouseEvent.MOUSE_RELEASED, x, y, InputEvent.BUTTON1_MASK, clicks);
    }

    static void click(CabriJava a, int x, int y) {
        press(a, x, y, 1);
        release(a, x, y, 1);
    }

    /** A screen point of the segment (element 3), away from the midpoint and the circle. */
    static int[] onSegment(CabriJava a) {
        Point2 p = (Point2) a.elements.elementAt(0), q = (Point2) a.elements.elementAt(1);
        // The origin is added so the result stays a screen point after panning.
        return new int[] {(int) Math.round(p.posX + 0.35 * (q.posX - p.posX)) + a.originX,
                (int) Math.round(p.posY + 0.35 * (q.posY - p.posY)) + a.originY};
    }

    @After
    public void close() throws Exception {
        Host.closeAll();
    }

    @Test
    public void barButtonsStepThroughTheConstructionAndTheSliderSpansItsEnds() throws Exception {
        CabriJava a = Host.open(figure(), "autocontrol", "true");
        int[] s = onSegment(a);
        assertEquals(7, a.visibleCount);
        assertEquals(7, a.stepIndex);
        assertTrue(Host.waitFor(() -> Host.drawn(a.offscreenImage, s[0], s[1])));
        click(a, BACK, BAR);
        assertEquals(6, a.stepIndex);
        // The track is 302-27=275 pixels long. Step 6 of 7 gives 27+1650/7 = 27+235 = 262 with
        // integer division.
        assertEquals(27 + 6 * 275 / 7, a.sliderPos);
        click(a, FORWARD, BAR);
        click(a, FORWARD, BAR);
        assertEquals(7, a.stepIndex);
        assertEquals(0, a.mode);
        // a press left of the track puts the knob at its left end: nothing is drawn
        click(a, 18, BAR);
        assertEquals(27, a.sliderPos);
        assertEquals(0, a.stepIndex);
        assertTrue(Host.waitFor(() -> !Host.drawn(a.offscreenImage, s[0], s[1])));
        click(a, BACK, BAR);
        assertEquals(0, a.stepIndex);
        // dragging past the right end stops at toolbarStart, the last step: the segment is back
        Host.drag(a, 30, BAR, 390, BAR - 10);
        assertEquals(302, a.sliderPos);
        assertEquals(7, a.stepIndex);
        assertTrue(Host.waitFor(() -> Host.drawn(a.offscreenImage, s[0], s[1])));
    }

    @Test
    public void pressingOrDraggingTheKnobInPlaceKeepsItsStep() throws Exception {
        CabriJava a = Host.open(figure(), "autocontrol", "true");
        click(a, BACK, BAR);
        int knob = a.sliderPos;
        // pressed 3 pixels left of the knob's right edge, then dragged without moving
        press(a, knob - 3 + 1, BAR, 1);
        assertEquals(6, a.stepIndex);
        Host.mouse(a, MouseEvent.MOUSE_DRAGGED, knob - 3 + 1, BAR, InputEvent.BUTTON1_MASK, 1);
        assertEquals(knob, a.sliderPos);
        assertEquals(6, a.stepIndex);
        // the step parameter places the knob where pressing it gives that step back
        release(a, knob - 2, BAR, 1);
        CabriJava b = Host.open(figure(), "step", "segment 3");
        click(b, b.sliderPos - 2 + 1, BAR);
        assertEquals(3, b.stepIndex);
    }

    @Test
    public void loopPlaysOneElementASecondAndThePlayButtonRestartsOrStopsIt() throws Exception {
        CabriJava a = Host.open(segmentOnly(), "loop", "true");
        assertTrue(a.autoControl);
        StringBuilder seen = new StringBuilder();
        long start = System.currentTimeMillis();
        // Mode 1 lasts while the loop plays; the wait is capped at 15 seconds.
        while (a.mode == 1 && System.currentTimeMillis() - start < 15000) {
            if (seen.length() == 0 || seen.charAt(seen.length() - 1) != (char) ('0' + a.stepIndex)) {
                seen.append(a.stepIndex);
            }
            Thread.sleep(20);
        }
        // the last step may already have been seen while mode 1 was still being cleared
        if (seen.charAt(seen.length() - 1) != (char) ('0' + a.stepIndex)) {
            seen.append(a.stepIndex);
        }
        // The three-element figure plays from step 0 up to step 3.
        assertTrue(seen.toString(), seen.toString().endsWith("0123"));
        long took = System.currentTimeMillis() - start;
        // Three steps at one a second take well over 2.5 seconds.
        assertTrue("took " + took, took > 2500);
        assertEquals(0, a.mode);
        assertEquals(3, a.stepIndex);
        // pressed once the animation thread, which ended the loop, rests between two turns
        java.lang.reflect.Field field = CabriJava.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(a);
        assertTrue(Host.waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING));
        click(a, PLAY, BAR);
        // The first press restarts from step 0 and advances; the second press stops it.
        assertTrue(Host.waitFor(() -> a.stepIndex == 1));
        click(a, PLAY, BAR);
        assertEquals(0, a.mode);
        Thread.sleep(1500);
        // After the stop, 1.5 seconds bring no further step.
        assertEquals(1, a.stepIndex);
    }

    @Test
    public void backAndForwardRepeatOnceASecondWhileHeld() throws Exception {
        CabriJava a = Host.open(figure(), "autocontrol", "true");
        long start = System.currentTimeMillis();
        press(a, BACK, BAR, 1);
        // The press steps at once, before any repeat.
        assertEquals(6, a.stepIndex);
        // Two more steps at one a second need over 2 seconds.
        assertTrue(Host.waitFor(() -> a.stepIndex == 4));
        assertTrue(System.currentTimeMillis() - start > 2000); // a step a second, not sooner
        release(a, BACK, BAR, 1);
        assertEquals(4, a.stepIndex);
        assertEquals(0, a.mode);
        press(a, FORWARD, BAR, 1);
        assertTrue(Host.waitFor(() -> a.stepIndex == 6));
        release(a, FORWARD, BAR, 1);
        assertEquals(6, a.stepIndex);
        Thread.sleep(1200);
        // Released, the button no longer repeats.
        assertEquals(6, a.stepIndex);
    }

    @Test
    public void handPansTheFigureUntilPressedAgain() throws Exception {
        CabriJava a = Host.open(figure(), "autocontrol", "true");
        int[] s = onSegment(a);
        click(a, HAND, BAR);
        assertEquals(5, a.mode);
        // A drag of (-30, +20) moves the origin by the same amount.
        Host.drag(a, 380, 40, 350, 60);
        assertEquals(-30, a.originX);
        assertEquals(20, a.originY);
        int[] t = onSegment(a);
        assertEquals(s[0] - 30, t[0]);
        assertTrue(Host.waitFor(() -> Host.drawn(a.offscreenImage, t[0], t[1]) && !Host.drawn(a.offscreenImage, s[0], s[1])));
        click(a, HAND, BAR);
        assertEquals(0, a.mode);
        Host.drag(a, 380, 40, 350, 60);
        // Outside mode 5 the same drag leaves the origin alone.
        assertEquals(-30, a.originX);
    }

    static void doubleClick(CabriJava a, int x, int y) {
        // A single click, then a press and release with click count 2.
        click(a, x, y);
        press(a, x, y, 2);
        release(a, x, y, 2);
    }

    @Test
    public void doubleClickTogglesTheBarAndTheParametersDecideItsStart() throws Exception {
        CabriJava a = Host.open(figure());
        assertFalse(a.autoControl);
        // The border pixel is white while the bar is hidden and 0xc0c0c0 while it shows.
        assertTrue(Host.waitFor(() -> Host.pixel(a, 1, BAR) == 0xffffff));
        doubleClick(a, 380, 40);
        assertTrue(a.autoControl);
        assertTrue(Host.waitFor(() -> Host.pixel(a, 1, BAR) == 0xc0c0c0));
        doubleClick(a, 380, 40);
        assertFalse(a.autoControl);
        // controller=false removes the bar even where step would show it
        CabriJava b = Host.open(figure(), "controller", "false", "step", "segment 3");
        assertEquals(3, b.stepIndex);
        assertFalse(b.autoControl);
        doubleClick(b, 380, 40);
        assertFalse(b.autoControl);
        // and where autocontrol or loop would
        assertFalse(Host.open(figure(), "controller", "false", "autocontrol", "true").autoControl);
        assertFalse(Host.open(figure(), "controller", "false", "loop", "true").autoControl);
        // autocontrol=false overrides step
        assertFalse(Host.open(figure(), "step", "segment 3", "autocontrol", "false").autoControl);
    }

    @Test
    public void stepNamingAMissingElementShowsTheWholeFigure() throws Exception {
        CabriJava a = Host.open(figure(), "step", "segment 3");
        assertEquals(3, a.stepIndex);
        assertTrue(a.autoControl);
        for (String step : new String[] {"point 99", "point 0"}) {
            CabriJava b = Host.open(figure(), "step", step);
            // Both a number past the end and number 0 name no element.
            assertEquals(step, 7, b.stepIndex);
            assertFalse(step, b.autoControl);
        }
    }

    @Test
    public void restingOnAButtonShowsItsTipAfterASecond() throws Exception {
        CabriJava a = Host.open(figure(), "autocontrol", "true");
        long moved = System.currentTimeMillis();
        // Pixel 200 is on the slider track.
        Host.mouse(a, MouseEvent.MOUSE_MOVED, 200, BAR, 0, 0);
        assertTrue(Host.waitFor(() -> a.showTip));
        assertTrue(System.currentTimeMillis() - moved > 1000); // not before a second
        String tip = CabriJava.messages.getString("choice");
        assertEquals("Construction steps", tip);
        assertTrue(Host.waitFor(() -> textExtent(a, 200)[0] >= 0));
        int[] extent = textExtent(a, 200);
        int width = a.fontMetrics.stringWidth(tip);
        // The first and last black columns span the string width within 2 pixels.
        assertTrue(extent[1] - extent[0] + " vs " + width, Math.abs(extent[1] - extent[0] + 1 - width) <= 2);
    }

    /** First and last column of black pixels in the tip box above a pointer at (x, BAR). */
    static int[] textExtent(CabriJava a, int x) {
        int first = -1, last = -1;
        // Columns 2..396 stay inside the border. Rows BAR-18 to BAR-3 lie above the pointer.
        for (int i = Math.max(2, x - 100); i < Math.min(397, x + 100); i++) {
            for (int j = BAR - 18; j < BAR - 2; j++) {
                if (Host.pixel(a, i, j) == 0) {
                    if (first < 0) {
                        first = i;
                    }
                    last = i;
                }
            }
        }
        return new int[] {first, last};
    }
}
