import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

/**
 * Dragging the figure with the mouse. World coordinates are multiples of 1.27 cm = 48 px,
 * so with the centre at (199, 149) every point below sits on a whole pixel.
 */
public class DragTest {

    /**
     * The 10.5833 × 7.9375 cm window is 400 × 300 px at 48 px per 1.27 cm, which puts the centre
     * at (199, 149).
     */
    static final String HEAD = "Figure CabriII vers. MS-Windows 1.0\n\nWindow center x: 0 y: 0 Window size x: 10.5833333333333 y: 7.9375\n\n";

    /** A 3-line record: element line, style line (pinned with St) and argument line. */
    static String rec(int n, String tag, int argCount, boolean pinned, String args) {
        // CN takes argCount, and the style line ends in St only for a pinned element; the blank
        // line after the arguments ends the record.
        return n + ": " + tag + ", 0, CN:" + argCount + ", VN:1\nR, W, t, DS:1 1, GT:1, V, " + (pinned ? "St" : "nSt")
                + "\n" + args + "\n\n";
    }

    /** A (103,197), B (295,101), segment AB, its midpoint (199,149), C (295,245), the circle centre C
     *  through B, Q on AB, pinned P (103,53), D (247,53), the pinned midpoint of P and D (175,53);
     *  A carries the label "A" 20 px left of and below it. */
    static final String FIGURE = HEAD
            + "\"A\", NP: -118, 68, NS: 8, 12\n" + rec(1, "Pt", 0, false, "Val: -2.54 -1.27").trim()
            + "\np: 0, Serif, S: 12 C: 15 Fa: 0\n\n"
            + rec(2, "Pt", 0, false, "Val: 2.54 1.27") + rec(3, "Seg", 2, false, "Const: 1 2")
            + rec(4, "Mid", 1, false, "Const: 3") + rec(5, "Pt", 0, false, "Val: 2.54 -2.54")
            + rec(6, "Cir", 2, false, "Const: 5 2") + rec(7, "Pt/", 1, false, "Const: 3, Val: -1.27 0")
            + rec(8, "Pt", 0, true, "Val: -2.54 2.54") + rec(9, "Pt", 0, false, "Val: 1.27 2.54")
            + rec(10, "Mid", 2, true, "Const: 8 9");

    /**
     * Every test opens its own figure, so all windows are closed after each one.
     */
    @After
    public void tearDown() throws Exception {
        Host.closeAll();
    }

    /**
     * Figure numbers start at 1 and the element vector at 0.
     */
    static Point2 point(CabriJava applet, int number) {
        return (Point2) applet.elements.elementAt(number - 1);
    }

    /**
     * Positions are compared in applet pixels.
     */
    static void assertAt(double x, double y, Point2 p) {
        assertEquals(x, p.posX, 1e-9);
        assertEquals(y, p.posY, 1e-9);
    }

    static void mouse(CabriJava applet, int id, int x, int y, int modifiers) {
        Host.mouse(applet, id, x, y, modifiers, 1);
    }

    @Test
    public void draggingAFreePointMovesAndRedrawsItsMidpoint() throws Exception {
        CabriJava applet = Host.open(FIGURE);
        // Red 0xdd0000 at (199, 149) means the midpoint has been painted once, so the later check
        // sees a real repaint.
        assertTrue(Host.waitFor(() -> Host.pixel(applet, 199, 149) == 0xdd0000));
        Host.drag(applet, 103, 197, 123, 237);
        assertAt(123, 237, point(applet, 1));
        // The midpoint of (123, 237) and B (295, 101).
        assertAt(209, 169, point(applet, 4));
        // The old place must lose its red too, or a stale marker would pass.
        assertTrue(Host.waitFor(() -> Host.pixel(applet, 209, 169) == 0xdd0000 && Host.pixel(applet, 199, 149) != 0xdd0000));
        assertEquals(Host.dialogs.toString(), 0, Host.dialogs.size());
    }

    @Test
    public void pinnedPointsNeverMove() throws Exception {
        CabriJava applet = Host.open(FIGURE);
        // D would move the pinned midpoint of P and D: every step is moved back.
        Host.drag(applet, 247, 53, 267, 73);
        assertAt(247, 53, point(applet, 9));
        assertAt(175, 53, point(applet, 10));
        // Pressed 3 px off D: D goes back where it was, not to the press.
        Host.drag(applet, 250, 53, 270, 73);
        assertAt(247, 53, point(applet, 9));
        assertAt(175, 53, point(applet, 10));
        // P itself is pinned: pressing on it and dragging leaves it in place.
        Host.drag(applet, 103, 53, 130, 80);
        assertAt(103, 53, point(applet, 8));
        assertAt(175, 53, point(applet, 10));
        // A polar point T 96 px right of O, whose midpoint with pinned B is pinned, pressed 3 px
        // below T: T keeps its angle, so T and the midpoint stay after each refused drag.
        CabriJava polar = Host.open(HEAD + rec(1, "Pt", 0, false, "Val: 0 0") + MeasuresTest.num(2, "2.54")
                + rec(3, "Transf", 2, false, "Const: 1 2, Val: 1 0") + rec(4, "Pt", 0, true, "Val: -2.54 2.54")
                + rec(5, "Mid", 2, true, "Const: 3 4"));
        // Done twice, so that a refused drag leaves nothing behind that would change the second
        // one.
        for (int i = 0; i < 2; i++) {
            Host.drag(polar, 295, 152, 315, 172);
            // T is O (199, 149) plus 2.54 cm = 96 px along (1, 0), and its midpoint with B (103,
            // 53) is (199, 101).
            assertAt(295, 149, point(polar, 3));
            assertAt(199, 101, point(polar, 5));
        }
    }

    @Test
    public void aPointOnASegmentSlidesAlongIt() throws Exception {
        CabriJava applet = Host.open(FIGURE);
        Point2 q = point(applet, 7);
        // The stored (151, 149) is projected onto AB at 0.3 of the way from A: 103 + 0.3·192 =
        // 160.6 and 197 − 0.3·96 = 168.2.
        assertAt(160.6, 168.2, q);
        // Pulled 67 px off the segment: projected back onto AB, here at its middle.
        Host.drag(applet, 161, 168, 169, 89);
        // The pointer itself, (169, 89), projects to exactly half of AB.
        assertAt(199, 149, q);
        // Moving A keeps Q at its place along the segment.
        Host.drag(applet, 103, 197, 103, 101);
        // The midpoint of the new A (103, 101) and B (295, 101).
        assertAt(199, 101, q);
        // Pulled past B: it stops at the end point.
        Host.drag(applet, 199, 101, 400, 60);
        assertAt(295, 101, q);
    }

    @Test
    public void dependentsAreRecomputedInConstructionOrder() throws Exception {
        // Z = A + BC and X = A + CB come before Y, the midpoint of Z and X, so Y is always A.
        // The search from A reaches Z, then Y, then X: Y is right only if the list is sorted.
        CabriJava applet = Host.open(HEAD + rec(1, "Pt", 0, false, "Val: -1.27 0")
                + rec(2, "Pt", 0, false, "Val: 0 -2.54") + rec(3, "Pt", 0, false, "Val: 2.54 -2.54")
                + rec(4, "Vec", 2, false, "Const: 2 3") + rec(5, "Vec", 2, false, "Const: 3 2")
                + rec(6, "Tran", 2, false, "Const: 1 4") + rec(7, "Tran", 2, false, "Const: 1 5")
                + rec(8, "Mid", 2, false, "Const: 6 7"));
        Host.drag(applet, 151, 149, 171, 129);
        // Z = (171 + 96, 129) and X = (171 − 96, 129), so Y lands on A again.
        assertAt(267, 129, point(applet, 6));
        assertAt(171, 129, point(applet, 8));
    }

    @Test
    public void draggingAShapeMovesWhatDefinesIt() throws Exception {
        CabriJava applet = Host.open(FIGURE);
        // The segment, grabbed at three quarters of its length, carries both end points.
        Host.drag(applet, 247, 125, 257, 135);
        // Both end points move by the pointer's step (10, 10).
        assertAt(113, 207, point(applet, 1));
        assertAt(305, 111, point(applet, 2));
        assertAt(209, 159, point(applet, 4));
        // The circle (radius now 134.4), grabbed on its left, carries its centre and the point it
        // goes through.
        Host.drag(applet, 161, 245, 151, 255);
        // The centre and the through point both move by (−10, 10).
        assertAt(285, 255, point(applet, 5));
        assertAt(295, 121, point(applet, 2));
        // The label of A, placed where A was last painted, moves alone, and stays within 30 px of
        // A on the side of the pointer (-24, 38).
        Handle label = point(applet, 1).labelHandle;
        // Waits for a repaint, since the label origin is set when A is painted.
        assertTrue(Host.waitFor(() -> label.originX == 113 && label.originY == 207));
        // Before the drag the label sits 20 px left of A.
        assertEquals(-20, label.offsetX, 1e-9);
        Host.drag(applet, 99, 235, 89, 245);
        assertAt(113, 207, point(applet, 1));
        // The pointer lies 44.9 px from A, so the offset is cut to 30 px in that direction, about
        // (−16.0, 25.4).
        assertEquals(-24 * 30 / Math.hypot(24, 38), label.offsetX, 0.2);
        assertEquals(38 * 30 / Math.hypot(24, 38), label.offsetY, 0.2);
    }

    @Test
    public void shiftSnapsTheRadiusToWholeUnits() throws Exception {
        // A circle of centre (199,149) and radius 1.27 cm = 48 px; its radius follows the pointer.
        CabriJava applet = Host.open(HEAD + rec(1, "Pt", 0, false, "Val: 0 0")
                + rec(2, "Cir", 1, false, "Const: 1, Val: 1.27"));
        Arc circle = (Arc) applet.elements.elementAt(1);
        // The press at (247, 149) lies on the circle, 48 px right of the centre, and the release
        // at 259 leaves a 60 px radius.
        Host.drag(applet, 247, 149, 259, 149);
        assertEquals(60, circle.radius, 1e-9);
        mouse(applet, MouseEvent.MOUSE_MOVED, 259, 149, 0);
        mouse(applet, MouseEvent.MOUSE_PRESSED, 259, 149, InputEvent.BUTTON1_MASK);
        // Only the drag event carries SHIFT_MASK, so the snapped radius has to survive a release
        // without it.
        mouse(applet, MouseEvent.MOUSE_DRAGGED, 270, 149, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
        mouse(applet, MouseEvent.MOUSE_RELEASED, 270, 149, InputEvent.BUTTON1_MASK);
        // The 71 px radius snaps to a whole multiple of unitScale, here 2.
        assertEquals(2 * CabriJava.unitScale, circle.radius, 1e-9);
    }

    @Test
    public void emptySpaceShowsThePaletteOrPansTheFigure() throws Exception {
        CabriJava applet = Host.open(FIGURE);
        // A left press on empty space whitens the draggable points until release.
        mouse(applet, MouseEvent.MOUSE_MOVED, 380, 20, 0);
        // (380, 20) hits no element.
        mouse(applet, MouseEvent.MOUSE_PRESSED, 380, 20, InputEvent.BUTTON1_MASK);
        assertEquals(Color.white, point(applet, 1).color);
        assertEquals(Color.white, point(applet, 7).color);
        // Pinned P cannot be dragged, so it keeps its red.
        assertEquals(new Color(0xdd0000), point(applet, 8).color);
        mouse(applet, MouseEvent.MOUSE_RELEASED, 380, 20, InputEvent.BUTTON1_MASK);
        assertEquals(new Color(0xdd0000), point(applet, 1).color);
        // A right drag on empty space pans the figure: A is then found 10 px right, 20 px lower.
        mouse(applet, MouseEvent.MOUSE_PRESSED, 380, 20, InputEvent.BUTTON3_MASK);
        mouse(applet, MouseEvent.MOUSE_DRAGGED, 390, 40, InputEvent.BUTTON3_MASK);
        mouse(applet, MouseEvent.MOUSE_RELEASED, 390, 40, InputEvent.BUTTON3_MASK);
        // The pan equals the drag's step (10, 20).
        assertEquals(10, applet.originX);
        assertEquals(20, applet.originY);
        mouse(applet, MouseEvent.MOUSE_MOVED, 113, 217, 0);
        assertSame(point(applet, 1), applet.hoverElement);
        // The stored position is unchanged; the pan is kept in originX and originY.
        assertAt(103, 197, point(applet, 1));
    }

    @Test
    public void restingOnAnElementShowsItsNameAndChangesTheCursor() throws Exception {
        CabriJava applet = Host.open(FIGURE);
        mouse(applet, MouseEvent.MOUSE_MOVED, 380, 20, 0);
        Cursor empty = applet.frame.getCursor();
        // Red pixels already in the box where the name appears, so that the wait below counts only
        // new ones.
        int before = Host.count(applet, 299, 81, 46, 17, 0xdd0000);
        mouse(applet, MouseEvent.MOUSE_MOVED, 295, 101, 0);
        // Any cursor other than the one shown over empty space.
        assertNotEquals(empty, applet.frame.getCursor());
        // "Point" is written in B's colour above and right of the pointer.
        assertTrue(Host.waitFor(() -> Host.count(applet, 299, 81, 46, 17, 0xdd0000) > before + 20));
    }

    @Test
    public void aParallelToASegmentIsUndefinedWhileTheSegmentIsAPoint() throws Exception {
        CabriJava applet = Host.open(HEAD + rec(1, "Pt", 0, false, "Val: -1.27 0") + rec(2, "Pt", 0, false, "Val: 1.27 0")
                + rec(3, "Seg", 2, false, "Const: 1 2") + rec(4, "Pt", 0, false, "Val: 0 1.27")
                + rec(5, "Par", 2, false, "Const: 4 3"));
        CurveBase parallel = (CurveBase) applet.elements.elementAt(4);
        assertTrue(parallel.enabled);
        Host.drag(applet, 247, 149, 151, 149); // B onto A
        // A zero-length segment gives no direction for the parallel to follow.
        assertFalse(parallel.enabled);
    }

    @Test
    public void aPointTurnedByAnAngleInGradsTurnsByThatAngle() throws Exception {
        // P (295,149) turned about O (199,149) by the angle P O B, shown in grads.
        CabriJava applet = Host.open(HEAD + rec(1, "Pt", 0, false, "Val: 0 0") + rec(2, "Pt", 0, false, "Val: 2.54 0")
                + rec(3, "Pt", 0, false, "Val: 0 2.54") + MeasuresTest.measure(4, "AngVal", "2 1 3", "1", "gr", "0 0", "nA")
                + rec(5, "Rot", 3, false, "Const: 2 1 4"));
        // The angle P O B is 100 gr, a right angle, so P goes to (199, 53), straight above O.
        assertEquals(199, point(applet, 5).posX, 1e-9);
        assertEquals(53, point(applet, 5).posY, 1e-9);
        Host.drag(applet, 199, 53, 295, 53); // a right angle, then half of one
        // With B at (295, 53) the angle is 45°, so P lands 96 px from O at 45°, which is 96/√2 =
        // 48√2 on each axis.
        assertEquals(199 + 48 * Math.sqrt(2), point(applet, 5).posX, 1e-9);
        assertEquals(149 - 48 * Math.sqrt(2), point(applet, 5).posY, 1e-9);
    }

    @Test
    public void aRegularPolygonWithoutACentrePointHasAnArea() throws Exception {
        CabriJava applet = Host.open(HEAD + rec(1, "Pt", 0, false, "Val: 0 0") + rec(2, "Pt", 0, false, "Val: 2.54 0")
                + rec(3, "Pt", 0, false, "Val: 2.54 2.54") + rec(4, "Pt", 0, false, "Val: 0 2.54")
                + rec(5, "PolReg", 4, false, "Const: 1 2 3 4") + MeasuresTest.measure(6, "Area", "5", "2", "cm2", "0 0", "nA"));
        Handle area = (Handle) applet.elements.elementAt(5);
        // The four points form a 2.54 cm square.
        assertEquals(2.54 * 2.54, area.value, 1e-9);
        Host.drag(applet, 295, 53, 343, 53); // the square becomes a trapezium
        // Point 3 moves 48 px = 1.27 cm right, so the top side is 3.81 cm, the bottom side 2.54 cm
        // and the height 2.54 cm.
        assertEquals((2.54 + 3.81) / 2 * 2.54, area.value, 1e-9);
        assertTrue(Host.dialogs.toString(), Host.dialogs.isEmpty());
    }
}
