import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/** A figure read from a file, a zip archive or the page, and bad input reported once. */
public class FigureLoadingTest {

    /**
     * A seven-element figure (two points, segment, midpoint, circle, point, line) whose first
     * point is named "Zo" + nameByte, with the given platform and line ending. The label position
     * puts the name 8 px right of and 15 px above the point at the platform's scale.
     */
    static String figure(String platform, char nameByte, String eol) {
        // Only the label offset depends on the platform; the coordinates are the same for both.
        boolean win = platform.equals("MS-Windows");
        String[] lines = {"Figure CabriII vers. " + platform + " 1.0", "",
            "Window center x: 0 y: 0 Window size x: 10.5833333333333 y: 7.9375", "",
            "\"Zo" + nameByte + "\", NP: " + (win ? "-107, 23" : "-84, 15") + ", NS: 30, 14",
            "1: Pt, 0, CN:0, VN:1", "R, W, t, DS:1 1, GT:1, V, nSt", "Val: -3 -1",
            "p: 0, Serif, S: 12 C: 15 Fa: 0", "",
            "2: Pt, 0, CN:0, VN:1", "R, W, t, DS:1 1, GT:1, V, nSt", "Val: 2 1", "",
            "3: Seg, 0, CN:2, VN:0", "G, W, t, DS:1 1, GT:0, V, nSt", "Const: 1 2", "",
            "4: Mid, 0, CN:1, VN:1", "R, W, t, DS:1 1, GT:1, V, nSt", "Const: 3", "",
            "5: Cir, 0, CN:1, VN:2", "Bl, W, t, DS:1 1, GT:0, V, nSt", "Const: 1, Val: 1.5", "",
            "6: Pt, 0, CN:0, VN:1", "R, W, t, DS:1 1, GT:1, V, nSt", "Val: 0 2.5", "",
            "7: Line, 0, CN:2, VN:2", "V, W, t, DS:1 1, GT:0, V, nSt", "Const: 6 2", ""};
        // Every line, the last one included, ends with eol.
        return String.join(eol, lines) + eol;
    }

    /** MS-Windows figure, CRLF lines, 0xE9 is "é" in the Windows table. */
    static final String WIN = figure("MS-Windows", '\u00e9', "\r\n");
    /** MacOS figure, CR lines, 0x8E is "é" in the Mac table (Host.write writes ISO-8859-1 bytes). */
    static final String MAC = figure("MacOS", '\u008e', "\r");

    @After
    public void close() {
        Host.closeAll();
    }

    static String kinds(CabriJava applet) {
        StringBuilder s = new StringBuilder();
        for (Object e : applet.elements) {
            s.append(e.getClass().getName()).append(' ');
        }
        return s.toString().trim();
    }

    /** Checks the seven elements, point 1 and point 2 in applet pixels at that scale, and the name. */
    static void assertFigure(CabriJava applet, double scale) {
        // The classes of the built elements, in record order.
        assertEquals("Point2 Point2 Segment Midpoint Arc Point2 Line", kinds(applet));
        Point2 a = (Point2) applet.elements.elementAt(0);
        Point2 b = (Point2) applet.elements.elementAt(1);
        // World (−3, −1) at the given px per unit, with y pointing down.
        assertEquals(199 - 3 * scale, a.posX, 1e-6);
        assertEquals(149 + scale, a.posY, 1e-6);
        assertEquals(199 + 2 * scale, b.posX, 1e-6);
        assertEquals(149 - scale, b.posY, 1e-6);
        Point2 mid = (Point2) applet.elements.elementAt(3);
        assertEquals((a.posX + b.posX) / 2, mid.posX, 1e-6);
        // Both character tables must decode the name's last byte to é.
        assertEquals("Zo\u00e9", a.labelHandle.text);
    }

    /** The dialog shown since the last start, "" if none; fails if there were more. */
    static String shown() {
        // More than one dialog fails the test.
        assertTrue(Host.dialogs.toString(), Host.dialogs.size() <= 1);
        String d = Host.dialogs.isEmpty() ? "" : Host.dialogs.get(0);
        // Cleared so that the next call sees only later dialogs.
        Host.dialogs.clear();
        return d;
    }

    @Test
    public void windowsFigureFromAFileIsBuiltAtItsPlaces() throws Exception {
        CabriJava applet = Host.open(WIN);
        // 96 px per inch divided by 2.54 cm per inch.
        assertFigure(applet, 37.795275590551);
        // All seven style lines end in V.
        assertEquals(7, applet.visibleCount);
        assertEquals("", shown());
    }

    @Test
    public void macFigureWithCrLinesUsesItsScaleAndCharacterTable() throws Exception {
        assertFigure(Host.open(MAC), 30);
        assertEquals("", shown());
    }

    @Test
    public void zipEntryIsTheNamedFileOrTheFirstFileEntry() throws Exception {
        File dir = Host.folder();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "figs.zip")));
        // A folder entry comes first, so the "first entry" rule has to skip it.
        zip.putNextEntry(new ZipEntry("figures/"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("figures/win.fig"));
        zip.write(WIN.getBytes("ISO-8859-1"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("figures/mac.fig"));
        zip.write(MAC.getBytes("ISO-8859-1"));
        zip.closeEntry();
        zip.close();
        // the entry is matched by its name after the last slash
        assertFigure(Host.start(Host.page(dir, "zipfile", "figs.zip", "file", "mac.fig")), 30);
        Host.closeAll();
        // without file, the first entry that is not a folder
        assertFigure(Host.start(Host.page(dir, "zipfile", "figs.zip")), 37.795275590551);
        Host.closeAll();
        // a file parameter naming a .zip is read as an archive too
        assertFigure(Host.start(Host.page(dir, "file", "figs.zip")), 37.795275590551);
        assertEquals("", shown());
    }

    @Test
    public void inputParameterTurnsQuoteAndBreakMarkersIntoTheFigure() throws Exception {
        // The reader skips lines 2 and 3 of an inline figure, and needs a last empty line;
        // outside the two Windows browsers <BR> is dropped and the real newlines are kept.
        String text = WIN.replace("\r\n", "\n").replaceFirst("\n\n", "\n\n\n") + "\n";
        // The name's quotes go in as <QUOTE>, and each line end as <BR> followed by the real
        // newline.
        String value = text.replace("\"", "<QUOTE>").replace("\n", "<BR>\n");
        CabriJava applet = Host.start(Host.page(Host.folder(), "input", value));
        assertFigure(applet, 37.795275590551);
        assertEquals("", shown());
    }

    @Test
    public void intersectionOfTwoAxesTakesTheFirstAxisFromTheLowByteAndTheSecondFromTheHighByte() throws Exception {
        // Axes at (0, 0) along (1, 0), (0, 1) and at (2, 1) along (1, 1), (-1, 1); the first x
        // axis meets the second x axis (code 0x101) at (1, 0) and its y axis (0x201) at (3, 0).
        String head = "Figure CabriII vers. MS-Windows 1.0\n\nWindow center x: 0 y: 0 Window size x: 10.5833333333333 y: 7.9375\n\n";
        String pt = ": Pt, 0, CN:0, VN:1\nR, W, t, DS:1 1, GT:1, V, nSt\nVal: ";
        String axes = ": Axes, 0, CN:1, VN:4\nBl, W, t, DS:1 1, GT:0, V, nSt\nConst: ";
        String cut = ": Int, %d, CN:2, VN:0\nR, W, t, DS:1 1, GT:1, V, nSt\nConst: 2 4\n\n";
        String text = head + "1" + pt + "0 0\n\n2" + axes + "1, Val: 1 0, 0 1\n\n3" + pt + "2 1\n\n4" + axes
                + "3, Val: 1 1, -1 1\n\n" + String.format("5" + cut + "6" + cut, 0x101, 0x201);
        CabriJava applet = Host.open(text);
        assertEquals("", shown());
        double scale = 37.795275590551;
        Point2 a = (Point2) applet.elements.elementAt(4);
        Point2 b = (Point2) applet.elements.elementAt(5);
        // The line through (2, 1) along (1, 1) meets y = 0 at x = 1, and along (−1, 1) it meets y
        // = 0 at x = 3.
        assertEquals(199 + scale, a.posX, 1e-6);
        assertEquals(149, a.posY, 1e-6);
        assertEquals(199 + 3 * scale, b.posX, 1e-6);
        assertEquals(149, b.posY, 1e-6);
    }

    @Test
    public void badInputIsShownOnceInADialog() throws Exception {
        File dir = Host.folder();
        // A page with no file parameter.
        Host.start(Host.page(dir, "lang", "en"));
        // Title, message and detail, joined by |.
        assertEquals("Missing figure file|Missing Cabri figure file|File parameter not found", shown());
        Host.closeAll();

        CabriJava applet = Host.start(Host.page(dir, "file", "none.fig"));
        assertTrue(shown().matches("Missing figure file\\|Missing Cabri figure file\\|file:.*/none\\.fig"));
        // A failed load builds no elements.
        assertEquals(0, applet.elements.size());
        Host.closeAll();

        // Only the header line is replaced; the rest of the figure is intact.
        applet = Host.open("Hello world\n" + WIN.substring(WIN.indexOf('\n') + 1));
        String d = shown();
        assertTrue(d, d.startsWith("Invalid figure |Invalid figure|file:"));
        assertEquals(0, applet.elements.size());
        Host.closeAll();

        assertTrue(Host.open("").elements.isEmpty());
        assertTrue(shown().matches("Empty figure file\\|Empty Cabri figure file\\|file:.*/f\\.fig"));
        // A failure before the first element has no element to name.
        Host.open("Figure CabriII vers.\n");
        // The header ends after "vers.", so reading the platform fails.
        assertEquals("Illegal data|java.util.NoSuchElementException|vers. Figure CabriII vers.", shown());
        Host.closeAll();

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "one.zip")));
        zip.putNextEntry(new ZipEntry("win.fig"));
        zip.write(WIN.getBytes("ISO-8859-1"));
        zip.close();
        applet = Host.start(Host.page(dir, "zipfile", "one.zip", "file", "other.fig"));
        // The archive holds win.fig only.
        assertTrue(shown().startsWith("Zipfile error|Zipfile : figure not found in file:"));
        assertEquals(0, applet.elements.size());
        Host.closeAll();

        // An unknown tag stops loading with one dialog; the elements before it stay and the
        // records after it are not read.
        String unknown = "8: Zork, 0, CN:0, VN:0\nR, W, t, DS:1 1, GT:1, V, nSt\nVal: 1 1\n\n";
        applet = Host.open(WIN.replace("\r\n", "\n") + unknown + WIN.substring(WIN.indexOf("6: Pt")).replace("\r\n", "\n"));
        assertEquals("Not yet supported|Element not supported  :|Zork", shown());
        // All seven elements from WIN remain, and none from the records after Zork.
        assertEquals(7, applet.elements.size());
    }
}
