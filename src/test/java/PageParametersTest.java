/*
 * Checks how the applet's appearance parameters and its download button behave, with pixels read
 * from the off-screen frame and standard output captured. Each test starts an applet either
 * through Host or from a small local HTTP server, then checks colours, printed messages and the
 * confirm dialog. For the download button, the press opens a confirm dialog, the test finds that
 * dialog among the open windows, and it fires the Yes or Cancel button directly. The after-test
 * hook closes every applet, restores standard output and stops the server if one was started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The appearance parameters (bgcolor, bordercolor, border, background, xposition, yposition,
 * lang) and the download button, the last of the controller bar, which asks before handing the
 * figure's URL to the host. Pixels are read from the applet's off-screen frame.
 */
public class PageParametersTest {

    /**
     * Colours of the two squares that alternate in the tiled background image. The tests expect
     * them at neighbouring pixels, and again one tile further along.
     */
    static final int TILE_A = 0xcfe0ff, TILE_B = 0xfff4d0; // the two squares of the 16x16 tile
    /**
     * The y coordinate at which presses reach the controller bar.
     */
    static final int BAR = 290;

    PrintStream savedOut;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    HttpServer server;

    @Before
    public void captureOutput() {
        savedOut = System.out;
        // Tee stream: each byte goes both to the buffer the assertions read and to the real
        // console. Autoflush keeps the buffer current after each println.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                savedOut.write(b);
            }
        }, true));
    }

    @After
    public void tearDown() {
        // Applets are closed before standard output is restored, so anything they print while
        // closing still passes through the tee.
        Host.closeAll();
        System.setOut(savedOut);
        if (server != null) {
            server.stop(0);
        }
    }

    String output() {
        // Flushes first so that bytes still held in the print stream reach the buffer before it is
        // read.
        System.out.flush();
        return out.toString();
    }

    /** Serves dir on 127.0.0.1 (404 for a missing file) and starts the page from its http URL. */
    CabriJava startOverHttp(File dir, String... params) throws Exception {
        Host.page(dir, params);
        // Port 0 lets the system choose a free port, and base() reads back the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells the server there is no body, which covers both a missing file
            // (404) and an empty one.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            OutputStream o = exchange.getResponseBody();
            o.write(body);
            o.close();
        });
        server.start();
        // Loading page.html over http gives the applet an http document base, which the download
        // button needs before it will offer the figure.
        return (CabriJava) AppletViewer.start(base() + "page.html").applet;
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static File folderWithFigure() throws Exception {
        File dir = Host.folder();
        Files.copy(Paths.get("examples/parameters.fig"), new File(dir, "f.fig").toPath());
        Files.copy(Paths.get("examples/parameters-tile.png"), new File(dir, "tile.png").toPath());
        return dir;
    }

    /**
     * Presses and releases the download button (the last 16 pixels of the bar, inside the border)
     * on the event thread, so that the modal dialog is up before Host's closer can dispose it.
     */
    static void pressDownload(CabriJava a) throws Exception {
        // This is the centre of the last 16-pixel button, just inside the right border. For
        // example, at width 400 with border 3, x is 400 - 3 - 8 = 389.
        int x = a.appletSize.width - a.borderWidth - 8;
        Host.onEventThread(() -> {
            Host.mouse(a, MouseEvent.MOUSE_MOVED, x, BAR, 0, 0);
            Host.mouse(a, MouseEvent.MOUSE_PRESSED, x, BAR, InputEvent.BUTTON1_MASK, 1);
            Host.mouse(a, MouseEvent.MOUSE_RELEASED, x, BAR, InputEvent.BUTTON1_MASK, 1);
        });
    }

    /** The last confirm dialog the applet opened (Host has already closed it unanswered). */
    static ConfirmDialog confirmOf(CabriJava a) {
        ConfirmDialog found = null;
        // Later matches overwrite earlier ones, so the last matching window is returned, or null
        // if none belongs to this applet.
        for (Window w : Window.getWindows()) {
            if (w instanceof ConfirmDialog && ((ConfirmDialog) w).owner == a) {
                found = (ConfirmDialog) w;
            }
        }
        return found;
    }

    static void answer(java.awt.Button button) {
        // Dispatching the event straight to the button runs its action listeners on this thread
        // before the call returns.
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    @Test
    public void httpPageDrawsBorderAndTiledImageAndYesHandsTheFigureUrlToTheHost() throws Exception {
        // 8388608 is 0x800000 written in decimal, the colour the border pixels are then compared
        // with.
        CabriJava a = startOverHttp(folderWithFigure(), "file", "f.fig", "lang", "fr", "border", "3",
                "bordercolor", "8388608", "background", "tile.png", "autocontrol", "true");
        // Painting happens asynchronously, so the test polls until the corner shows the border
        // colour.
        assertTrue(Host.waitFor(() -> Host.pixel(a, 0, 0) == 0x800000));
        // With border 3, columns 0 to 2 are border, so x = 2 is still border colour.
        assertEquals(0x800000, Host.pixel(a, 2, 150));                // 3 nested rectangles
        assertEquals(TILE_A, Host.pixel(a, 10, 3));                   // the tiles start inside it
        assertEquals(TILE_B, Host.pixel(a, 11, 3));
        assertEquals(TILE_A, Host.pixel(a, 19, 3));                   // the next tile
        assertEquals(TILE_B, Host.pixel(a, 19, 27));

        pressDownload(a);
        // Host records each dialog as its title and lines joined by '|'. With lang fr, the French
        // text is used.
        assertEquals("Télécharger la figure|Voulez-vous télécharger|le fichier de la figure ?",
                Host.dialogs.get(0));
        // While the confirm dialog is open, the test expects the applet to be in mode 8.
        assertEquals(8, a.mode);
        answer(confirmOf(a).yesButton);
        // Yes passes the figure's URL, resolved against the page's http base, to showDocument,
        // which prints it.
        assertTrue(output().contains("showDocument: " + base() + "f.fig\n"));
        assertEquals(0, a.mode);
    }

    @Test
    public void cancelResetsTheBarWithoutShowingTheDocument() throws Exception {
        CabriJava a = startOverHttp(folderWithFigure(), "file", "f.fig", "autocontrol", "true");
        pressDownload(a);
        // Without a lang parameter, the dialog title is in English.
        assertTrue(Host.dialogs.get(0).startsWith("Download figure|"));
        // The pressed button stays highlighted until the dialog is answered.
        assertEquals(8, a.buttonHover);
        answer(confirmOf(a).cancelButton);
        assertEquals(0, a.mode);
        assertEquals(0, a.buttonHover);
        assertFalse(output().contains("showDocument"));
    }

    @Test
    public void downloadIsNotOfferedForALocalFileOrInlineText() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the figure text reaches the applet unchanged.
        String figure = new String(Files.readAllBytes(Paths.get("examples/parameters.fig")), "ISO-8859-1");
        CabriJava local = Host.open(figure, "autocontrol", "true");
        pressDownload(local);
        assertEquals(0, local.mode);
        // Here the figure comes inline through the input parameter, so there is no file URL to
        // offer.
        CabriJava inline = Host.start(Host.page(Host.folder(), "autocontrol", "true", "input",
                "Figure CabriII vers. MS-Windows 1.0\n\n\n1: Pt, 0, CN:0, VN:1\nR, W, t, DS:1 1, GT:1, V, nSt\nVal: -3 -1\n\n"));
        assertEquals(1, inline.elements.size());
        pressDownload(inline);
        assertEquals(0, inline.mode);
        // Neither applet opened a dialog.
        assertEquals(0, Host.dialogs.size());
    }

    @Test
    public void badValuesAreReportedAndTheDefaultsKept() throws Exception {
        CabriJava a = Host.open(new String(Files.readAllBytes(Paths.get("examples/parameters.fig")), "ISO-8859-1"),
                "bgcolor", "#fffffz", "bordercolor", "maroon", "border", "3px", "lang", "cs");
        // The defaults are a black border one pixel wide and a white background.
        assertTrue(Host.waitFor(() -> Host.pixel(a, 0, 0) == 0x000000));       // black, 1 pixel wide
        assertEquals(0xffffff, Host.pixel(a, 1, 1));                  // white inside
        String o = output();
        assertTrue(o.contains("BGCOLOR param not a number"));
        assertTrue(o.contains("BORDERCOLOR param not a number"));
        assertTrue(o.contains("BORDER param not integer"));
        assertTrue(o.contains("languages_cz.properties not found"));  // cs is read as cz
    }

    @Test
    public void missingImageFallsBackToTheColourAndThePositionShiftsTheFigure() throws Exception {
        CabriJava a = startOverHttp(folderWithFigure(), "file", "f.fig", "background", "none.png",
                "bgcolor", "#ffffe0", "border", "0", "xposition", "40", "yposition", "20");
        assertTrue(output().contains("Missing background image : none.png"));
        assertTrue(Host.waitFor(() -> Host.pixel(a, 0, 0) == 0xffffe0));       // no border, no image
        Point2 p = (Point2) a.elements.elementAt(0);
        // Rounds the point's stored position so it can be compared with whole screen pixels.
        int x = (int) Math.round(p.posX), y = (int) Math.round(p.posY);
        assertEquals(0xdd0000, Host.pixel(a, x + 39, y + 21));        // corner of the red point, moved
        // The pixel just left of the point's unshifted position shows the background colour.
        assertEquals(0xffffe0, Host.pixel(a, x - 1, y + 1));
        // A background that is not an image is treated as missing.
        CabriJava b = Host.open(new String(Files.readAllBytes(Paths.get("examples/parameters.fig")), "ISO-8859-1"),
                "background", "f.fig", "bgcolor", "#ffffe0");
        assertTrue(Host.waitFor(() -> Host.pixel(b, 1, 1) == 0xffffe0));
    }
}
