// STAND-IN: a plain replacement for the browser's Java plug-in (the applet host), which no
// registry serves for this JDK. It does the host's part and no more: for each <applet> tag of
// an HTML page (a path or a URL), with its <param> tags, it creates the class that `code`
// names, puts it in a Frame of the tag's size, serves the AppletStub and AppletContext calls
// and calls init() then start(). There is no browser: showStatus and showDocument print what
// they were given to standard output.

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext {

    static Vector applets = new Vector(); // every applet started in this virtual machine

    Applet applet;
    URL documentBase;
    URL codeBase;
    Hashtable parameters = new Hashtable();
    Hashtable streams = new Hashtable();
    boolean active = false;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: java AppletViewer page.html");
            System.exit(2);
        }
        try {
            start(args[0]);
        } catch (ClassNotFoundException e) {
            System.out.println("Applet class not found: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Reads the page, then creates, shows, initialises and starts each of its applets, each Frame
     * to the right of the one before; returns the first one's viewer.
     */
    public static AppletViewer start(String page) throws Exception {
        URL pageUrl = page.indexOf("://") > 0 ? new URL(page) : new File(page).getAbsoluteFile().toURI().toURL();
        InputStream in = pageUrl.openStream();
        String html = new String(in.readAllBytes(), "ISO-8859-1");
        in.close();
        Matcher tag = Pattern.compile("(?is)<applet\\b(.*?)>(.*?)</applet>").matcher(html);
        if (!tag.find()) {
            throw new IllegalArgumentException("No <applet> tag in " + page);
        }
        AppletViewer first = start(pageUrl, tag.group(1), tag.group(2)), viewer = first;
        while (tag.find()) {
            int x = viewer.getX() + viewer.getWidth();
            viewer = start(pageUrl, tag.group(1), tag.group(2));
            viewer.setLocation(x, viewer.getY());
        }
        return first;
    }

    /** Creates, shows, initialises and starts the applet of one tag. */
    static AppletViewer start(URL pageUrl, String tagAttributes, String tagBody) throws Exception {
        Hashtable attributes = attributes(tagAttributes);
        String code = (String) attributes.get("code");
        if (code.endsWith(".class")) {
            code = code.substring(0, code.length() - 6);
        }
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        AppletViewer viewer = new AppletViewer();
        viewer.documentBase = pageUrl;
        String codebase = (String) attributes.get("codebase");
        viewer.codeBase = new URL(pageUrl, codebase == null ? "." : codebase);
        Matcher param = Pattern.compile("(?is)<param\\b((?:\"[^\"]*\"|'[^']*'|[^>])*)>").matcher(tagBody);
        while (param.find()) {
            Hashtable p = attributes(param.group(1));
            if (p.get("name") != null && p.get("value") != null) {
                viewer.parameters.put(((String) p.get("name")).toLowerCase(), p.get("value"));
            }
        }
        viewer.applet = applet;
        applet.setStub(viewer);
        int width = Integer.parseInt((String) attributes.get("width"));
        int height = Integer.parseInt((String) attributes.get("height"));
        viewer.setTitle(code);
        viewer.setLayout(null);
        viewer.add(applet);
        viewer.addNotify();
        Insets insets = viewer.getInsets();
        viewer.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        applet.setBounds(insets.left, insets.top, width, height);
        viewer.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                e.getWindow().dispose();
            }
        });
        viewer.setVisible(true);
        applets.addElement(applet);
        applet.init();
        applet.start();
        viewer.active = true;
        applet.repaint();
        return viewer;
    }

    /** Name/value pairs of a tag: name=value, name="value" or name='value'; names in lower case. */
    static Hashtable attributes(String text) {
        Hashtable result = new Hashtable();
        Matcher m = Pattern.compile("(?s)([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(text);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            result.put(m.group(1).toLowerCase(), value);
        }
        return result;
    }

    public void dispose() {
        if (active) {
            active = false;
            applet.stop();
            applet.destroy();
            applets.removeElement(applet);
        }
        super.dispose();
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return (String) parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) {
        for (Enumeration e = applets.elements(); e.hasMoreElements(); ) {
            Applet a = (Applet) e.nextElement();
            if (name.equals(a.getParameter("name"))) {
                return a;
            }
        }
        return null;
    }

    public Enumeration getApplets() {
        return ((Vector) applets.clone()).elements();
    }

    public void showDocument(URL url) {
        // The URL is only printed here, whereas a browser's AppletContext would show the document.
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " (" + target + ")");
    }

    public void showStatus(String status) {
        // The status is printed here instead of being shown in a status line.
        System.out.println("showStatus: " + status);
    }

    public void setStream(String key, InputStream stream) {
        if (stream == null) {
            streams.remove(key);
        } else {
            streams.put(key, stream);
        }
    }

    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }
}
