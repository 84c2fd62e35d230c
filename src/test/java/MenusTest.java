import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/**
 * The right-click tip and clipboard, the choice menu and the language menu, on
 * examples/menus.fig (400x300: point 6 "A" at (199, 54), segment 3 and circle 5 "Radius"
 * crossing near (138, 166), table 8 with its corner at (218, 217)).
 */
public class MenusTest {

    static final Clipboard CLIPBOARD = Toolkit.getDefaultToolkit().getSystemClipboard();

    static CabriJava open(String... params) throws Exception {
        String figure = new String(Files.readAllBytes(Paths.get("examples/menus.fig")), "ISO-8859-1");
        return Host.open(figure, params);
    }

    /**
     * A right-button event on the event thread, where the menu is painted; the press is the
     * platform's popup trigger, as under X11.
     */
    static void right(CabriJava a, int id, int x, int y) {
        // Only the press is flagged as the popup trigger, matching X11; release and drag are not.
        MouseEvent event = new MouseEvent(a, id, System.currentTimeMillis(), InputEvent.BUTTON3_MASK, x, y, 1,
                id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3);
        Host.onEventThread(() -> a.dispatchEvent(event));
    }

    static String clipboard() throws Exception {
        return (String) CLIPBOARD.getData(DataFlavor.stringFlavor);
    }

    /**
     * Right press on empty space at (x, y), drag to the entry at y + dy while the menu is shown,
     * release there.
     */
    static void chooseLanguage(CabriJava a, int x, int y, int dy, String code) throws Exception {
        right(a, MouseEvent.MOUSE_PRESSED, x, y);
        right(a, MouseEvent.MOUSE_DRAGGED, x + 5, y + dy);
        // The result of waitFor is ignored; the assertion that follows reports which language is
        // actually pending.
        Host.waitFor(() -> a.pendingLanguage.equals(code));
        assertEquals(code, a.pendingLanguage);
        right(a, MouseEvent.MOUSE_RELEASED, x + 5, y + dy);
    }

    /** Pixels of exactly that colour in the 32x15 box of a language entry whose top is y. */
    static int pixels(CabriJava a, int x, int y, Color color) {
        // The box starts 10 px left of x so that it covers the entry's text.
        return Host.count(a, x - 10, y, 32, 15, color.getRGB() & 0xffffff);
    }

    /** A segment of length 5 and its measure, in a second applet on the same page. */
    static final String MEASURE = """
            Figure CabriII vers. MS-Windows 1.0

            Window center x: 0 y: 0 Window size x: 10.5833333333333 y: 7.9375

            1: Pt, 0, CN:0, VN:1
            R, W, t, DS:1 1, GT:1, V, nSt
            Val: -3 -1

            2: Pt, 0, CN:0, VN:1
            R, W, t, DS:1 1, GT:1, V, nSt
            Val: 2 -1

            3: Seg, 0, CN:2, VN:0
            G, W, t, DS:1 1, GT:0, V, nSt
            Const: 1 2

            4: Lgth, 0, CN:1, VN:1
            B, W, NbD:2, FD, cm, GT:0, V, nSt
            Const: 3, Val: -20 60, 5, nA, nP
            p: 0, Serif, S: 12 C: 15 Fa: 0

            """;

    @After
    public void close() throws Exception {
        Host.closeAll();
    }

    @Test
    public void rightClickCopiesKindAndNumberAndLanguageMenuSwitchesToFrenchAndBack() throws Exception {
        CabriJava a = open("autocontrol", "true");
        right(a, MouseEvent.MOUSE_PRESSED, 199, 55);
        assertEquals("point 6 ", clipboard());
        right(a, MouseEvent.MOUSE_RELEASED, 199, 55);

        // Entries are 15 px apart, placed so that the current one (en, the 3rd) is at the click.
        chooseLanguage(a, 330, 60, 33, "fr");
        assertEquals("fr", a.language);
        assertEquals("Cercle", CabriJava.messages.getString("circle"));
        // With fr now current, the menu is laid out around fr, and 28 px up reaches en.
        chooseLanguage(a, 330, 60, -28, "en");
        assertEquals("Circle", CabriJava.messages.getString("circle"));
    }

    @Test
    public void greyLanguageWithoutFileFallsBackToEnglish() throws Exception {
        CabriJava a = open("autocontrol", "true", "lang", "fr");
        right(a, MouseEvent.MOUSE_PRESSED, 60, 100);
        right(a, MouseEvent.MOUSE_DRAGGED, 65, 100);
        // With fr current the menu starts 66 px above the click: de at 49, en at 64, fr at 94.
        assertTrue("de drawn grey, en and fr black", Host.waitFor(() -> pixels(a, 60, 49, Color.gray) > 0
                && pixels(a, 60, 49, Color.black) == 0 && pixels(a, 60, 64, Color.black) > 0 && pixels(a, 60, 94, Color.black) > 0));
        right(a, MouseEvent.MOUSE_RELEASED, 65, 100);

        // de is grey for lack of a message file. Choosing it is still recorded as pending, but the
        // language stays en.
        chooseLanguage(a, 60, 100, -45, "de");
        assertEquals("en", a.language);
        assertEquals("Circle", CabriJava.messages.getString("circle"));
    }

    @Test
    public void languageChoiceRelabelsEveryAppletOnThePage() throws Exception {
        CabriJava a = open("autocontrol", "true");
        CabriJava b = Host.open(MEASURE);
        Handle length = (Handle) b.elements.elementAt(3);
        assertEquals("5.00 cm", length.text);
        chooseLanguage(a, 330, 60, 33, "fr");
        assertEquals("5,00 cm", length.text);
        // b now shows French, so its own menu is laid out around fr and can go back to en.
        chooseLanguage(b, 330, 150, -28, "en");
        assertEquals("5.00 cm", length.text);
        assertEquals("en", a.language);
        assertEquals("Circle", CabriJava.messages.getString("circle"));
    }

    @Test
    public void tableCopiesItsTextAndNoTipWithoutController() throws Exception {
        CabriJava a = open("autocontrol", "true");
        right(a, MouseEvent.MOUSE_PRESSED, 225, 222);
        assertEquals("table 8 ", a.tooltip);
        assertEquals("x\ty\n1\t2", clipboard());
        right(a, MouseEvent.MOUSE_RELEASED, 225, 222);

        CabriJava plain = open();
        // A known clipboard content proves that a press without autocontrol copies nothing.
        CLIPBOARD.setContents(new StringSelection("before"), null);
        right(plain, MouseEvent.MOUSE_PRESSED, 199, 55);
        assertEquals("", plain.tooltip);
        assertEquals("before", clipboard());
        right(plain, MouseEvent.MOUSE_RELEASED, 199, 55);
    }

    @Test
    public void choiceMenuListsTheCandidatesAndTheChosenOneIsDragged() throws Exception {
        CabriJava a = open("autocontrol", "true");
        Point2 p1 = (Point2) a.elements.elementAt(0);
        Point2 p2 = (Point2) a.elements.elementAt(1);
        CurveBase segment = (CurveBase) a.elements.elementAt(2);
        double x1 = p1.posX, y1 = p1.posY, x2 = p2.posX;

        // A press where segment and circle cross opens the menu; dragging over it moves nothing.
        // Entry 0 lies 3 to 18 px above the press: releasing on it picks the segment, which blinks.
        Host.mouse(a, MouseEvent.MOUSE_MOVED, 138, 166, 0, 0);
        Host.mouse(a, MouseEvent.MOUSE_PRESSED, 138, 166, InputEvent.BUTTON1_MASK, 1);
        assertEquals("Segment", a.buttonLabels[0]);
        assertEquals("Circle Radiu...", a.buttonLabels[1]);
        Host.mouse(a, MouseEvent.MOUSE_DRAGGED, 138, 156, InputEvent.BUTTON1_MASK, 1);
        // The pressed element changes only once the drag reaches an entry of the menu.
        Host.waitFor(() -> a.pressedElement == segment);
        Host.mouse(a, MouseEvent.MOUSE_RELEASED, 138, 156, InputEvent.BUTTON1_MASK, 1);
        assertTrue(a.pressedElement == segment && a.blinkingPoints);
        // While the menu is shown, dragging moves no point.
        assertEquals(x1, p1.posX, 0);

        // The segment is now the chosen element, so a drag from the crossing moves both of its end
        // points by (20, 20).
        Host.drag(a, 138, 166, 158, 186);
        assertEquals(x1 + 20, p1.posX, 1e-9);
        assertEquals(y1 + 20, p1.posY, 1e-9);
        assertEquals(x2 + 20, p2.posX, 1e-9);
    }
}
