import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts CabriJava the way the program does, through the host stand-in
 * (AppletViewer) on a page written to a temporary folder, and answers the modal dialogs the
 * applet opens, keeping their text in {@link #dialogs}.
 */
public class Host {

    /** Title and lines of every dialog shown, in order, e.g. "Bad URL|Bad URL for ...|File not found". */
    public static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Weak keys let a disposed dialog drop out of the map. Each value is the time the dialog was
     * first seen showing.
     */
    static final java.util.Map<Window, Long> seen = Collections.synchronizedMap(new java.util.WeakHashMap<Window, Long>());

    static {
        // Polls every 50 ms for showing dialogs instead of hooking into show(), because a modal
        // show() blocks the thread that called it.
        Thread closer = new Thread() {
            public void run() {
                while (true) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing()) {
                            Dialog d = (Dialog) w;
                            // Closed once it has shown for 200 ms: a modal dialog hidden before its
                            // show() starts waiting would leave show() waiting for ever. A dialog still
                            // showing on a later pass is closed again, not counted again.
                            Long shown = seen.get(d);
                            if (shown == null) {
                                seen.put(d, System.currentTimeMillis());
                                // getTitle() is passed as an Object, so a null title is recorded
                                // as the text "null".
                                StringBuilder text = new StringBuilder(String.valueOf(d.getTitle()));
                                labels(d, text);
                                dialogs.add(text.toString());
                            } else if (System.currentTimeMillis() - shown >= 200) {
                                // dispose() runs on the event thread. Later passes repeat it every
                                // 50 ms until the dialog stops showing.
                                EventQueue.invokeLater(d::dispose);
                            }
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM alive once the tests end.
        closer.setDaemon(true);
        closer.start();
    }

    /**
     * Depth first in component order, so labels nested inside panels keep their on-screen order in
     * the recorded text.
     */
    static void labels(Container c, StringBuilder text) {
        for (Component child : c.getComponents()) {
            if (child instanceof Label) {
                text.append('|').append(((Label) child).getText());
            } else if (child instanceof Container) {
                labels((Container) child, text);
            }
        }
    }

    /** A new empty folder for a page and its files. */
    public static File folder() throws Exception {
        File dir = Files.createTempDirectory("cabri").toFile();
        dir.deleteOnExit();
        return dir;
    }

    public static void write(File file, String text) throws Exception {
        // The bytes are ISO-8859-1, the same charset the tests use to read figures. A character
        // outside it is written as '?'.
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    }

    /** Writes page.html into dir with the given name/value parameter pairs, of size 400x300. */
    public static File page(File dir, String... params) throws Exception {
        StringBuilder html = new StringBuilder("<html><body>\n<applet code=\"CabriJava.class\" width=\"400\" height=\"300\">\n");
        // params are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < params.length; i += 2) {
            html.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\">\n");
        }
        html.append("</applet>\n</body></html>\n");
        File page = new File(dir, "page.html");
        write(page, html.toString());
        return page;
    }

    /** Starts the applet on a page with those parameters, as the program's start does. */
    public static CabriJava start(File page) throws Exception {
        return (CabriJava) AppletViewer.start(page.getPath()).applet;
    }

    /** Writes the figure as f.fig beside a page naming it, then starts the applet. */
    public static CabriJava open(String figure, String... params) throws Exception {
        File dir = folder();
        write(new File(dir, "f.fig"), figure);
        String[] all = new String[params.length + 2];
        // "file" always comes first; the caller's pairs follow it unchanged.
        all[0] = "file";
        all[1] = "f.fig";
        System.arraycopy(params, 0, all, 2, params.length);
        return start(page(dir, all));
    }

    /**
     * Closes every applet window that is still open, once the pending click actions have run. Each
     * animation thread is first let out of its loop: the applet's stop() would kill it wherever it
     * is, and killed inside repaint() it can leave the event queue unable to run dispose().
     */
    public static void closeAll() {
        try {
            // Pending click actions run to the end before anything is stopped, so none of them
            // acts on a disposed window.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof DelayedAction) {
                    t.join();
                }
            }
            // Clearing the private field is what lets the animation loop leave by itself. join()
            // then waits for it to do so.
            java.lang.reflect.Field field = CabriJava.class.getDeclaredField("thread");
            field.setAccessible(true);
            for (Window w : Window.getWindows()) {
                if (w instanceof AppletViewer && ((AppletViewer) w).applet instanceof CabriJava) {
                    Thread animation = (Thread) field.get(((AppletViewer) w).applet);
                    field.set(((AppletViewer) w).applet, null);
                    if (animation != null) {
                        animation.join();
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Windows are disposed only after every animation thread has ended.
        for (Window w : Window.getWindows()) {
            if (w instanceof AppletViewer) {
                w.dispose();
            }
        }
        // The next test starts with an empty list. Dialogs still open are closed by the poller,
        // not here.
        dialogs.clear();
    }

    /** Sends a mouse event of that id to the applet on the event thread, as AWT would deliver it. */
    public static void mouse(CabriJava applet, int id, int x, int y, int modifiers, int clicks) {
        // BUTTON3_MASK in modifiers selects button 3; any other modifiers report button 1.
        MouseEvent event = new MouseEvent(applet, id, System.currentTimeMillis(), modifiers, x, y, clicks,
                false, (modifiers & InputEvent.BUTTON3_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
        onEventThread(() -> applet.dispatchEvent(event));
    }

    /** Runs r on the event thread, where the applet draws its frames, so no frame is read half drawn. */
    static void onEventThread(Runnable r) {
        try {
            // invokeAndWait throws an Error when called on the event thread itself, so code
            // already there runs directly. Nested calls such as count() calling pixel() depend on
            // this.
            if (EventQueue.isDispatchThread()) {
                r.run();
            } else {
                // An exception thrown by r comes back as the cause of the RuntimeException.
                EventQueue.invokeAndWait(r);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the pointer to (x0, y0), then presses, drags in steps and releases the left button. */
    public static void drag(CabriJava applet, int x0, int y0, int x1, int y1) {
        mouse(applet, MouseEvent.MOUSE_MOVED, x0, y0, 0, 0);
        mouse(applet, MouseEvent.MOUSE_PRESSED, x0, y0, InputEvent.BUTTON1_MASK, 1);
        for (int i = 1; i <= 4; i++) {
            // Integer steps of a quarter; the last one lands exactly on (x1, y1). From x0 = 86 to
            // x1 = 120 the drag passes 94, 103, 111, 120.
            mouse(applet, MouseEvent.MOUSE_DRAGGED, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, InputEvent.BUTTON1_MASK, 1);
        }
        mouse(applet, MouseEvent.MOUSE_RELEASED, x1, y1, InputEvent.BUTTON1_MASK, 1);
    }

    /** Checks every 20 ms, for up to 15 s, until the program makes the condition true; returns whether it did. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // A condition that is already true returns at once without sleeping. A timeout returns
        // false rather than failing, so callers must assert on the result.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** Paints the applet into a new 400x300 image on the event thread, where its own repaints run. */
    public static BufferedImage render(CabriJava applet) throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        onEventThread(() -> applet.update(image.getGraphics()));
        return image;
    }

    /** The colour (0xrrggbb) of a pixel of the applet's last frame. */
    public static int pixel(CabriJava applet, int x, int y) {
        int[] rgb = new int[1];
        // The mask drops the alpha byte, so results compare directly with 0xrrggbb constants.
        onEventThread(() -> rgb[0] = ((BufferedImage) applet.offscreenImage).getRGB(x, y) & 0xffffff);
        return rgb[0];
    }

    /** How many pixels of the last frame in the w x h box whose top left is (x, y) have that colour. */
    public static int count(CabriJava applet, int x, int y, int w, int h, int rgb) {
        int[] n = {0};
        onEventThread(() -> {
            // The whole box is read in one event-thread task, so it all comes from a single frame.
            // Any pixel outside the image makes getRGB throw.
            for (int i = x; i < x + w; i++) {
                for (int j = y; j < y + h; j++) {
                    n[0] += pixel(applet, i, j) == rgb ? 1 : 0;
                }
            }
        });
        return n[0];
    }

    /** Whether the image holds something other than white within a pixel of (x, y). */
    public static boolean drawn(Image image, int x, int y) {
        boolean[] found = {false};
        onEventThread(() -> {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    // (x, y) must be at least one pixel inside the image, or getRGB throws.
                    found[0] |= (((BufferedImage) image).getRGB(x + dx, y + dy) & 0xffffff) != 0xffffff;
                }
            }
        });
        return found[0];
    }
}
