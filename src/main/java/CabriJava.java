/*
 * Loads a Cabri II geometry figure from a URL, a zip archive entry or the "input" applet
 * parameter, and shows it with a controller bar at the bottom for stepping, animation, traces and
 * springs. init reads the applet parameters, the language bundle and the tools.gif icon strip,
 * then calls loadFigure. loadFigure drives readLine, parseElement, parseStyle and the macro
 * parsers through the shared fields line, tokenizer and token. The run thread advances steps,
 * blinks points and requests repaints, and update composes each frame in offscreenImage over
 * backImage, which keeps the background and traces. Mouse events go to onPress, onDrag, move and
 * onRelease, which share mode, hoverElement, selection and constructions.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CabriJava extends Applet implements Runnable, 
						 MouseListener, 
						 MouseMotionListener {
    /**************************************************************************/
    /*                           Miscellaneous                                */
    /**************************************************************************/
    static boolean debugOn = false;
    /**
     * Capacity of buttonElements and buttonLabels, the selection-menu slots that move fills at
     * indexes 0 to menuIndex.
     */
    static final int slotCount = 10;

    /**
     * The animation thread. run keeps looping only while this field still refers to the thread
     * running it, and stop sets it to null.
     */
    private Thread thread = null;
    /**
     * Static, so all applets of this class in the same class loader share it. onRelease asks it
     * for the other applets so that a language change reaches them too.
     */
    static AppletContext appletContext;

    /**
     * Every element of the figure in file order. The step, trace and spring parameters use 1-based
     * element numbers, so number n is elementAt(n - 1).
     */
    Vector elements;
    /**
     * Shown elements, kept in the order of elements. Only the first stepIndex of them are drawn,
     * hit-tested and blinked.
     */
    Vector visibleElements;
    /**
     * Original colors at the same indexes as visibleElements. They are written back after blinking
     * has turned movable points white.
     */
    Vector savedColors;
    /**
     * Sorted element indexes of everything reachable through adjacency from the pressed element.
     * onPress builds it, moveElement refreshes those elements in this order, and onRelease sets it
     * to null.
     */
    Vector selection;
    /**
     * Pinned points found in selection. onDrag refuses any move that shifts one of them.
     */
    Vector selectedPoints;
    /**
     * One Vector per element index, holding the Integer indexes of the elements reached from that
     * element; collectReachable walks it.
     */
    Vector adjacency;
    /**
     * Type tags, argument lists and codes of recorded elements, kept in parallel and searched by
     * findMacroIndex. loadFigure sets all three to null when parsing ends.
     */
    Vector elementTypes;
    Vector elementArgs;
    Vector elementCodes;
    int visibleCount = 0;
    /**
     * Number of visible elements drawn, from 0 to visibleCount, and the value sliderPos is derived
     * from. It is -1 until init clamps it.
     */
    int stepIndex = -1;
    CurveBase[] buttonElements = new CurveBase[slotCount];
    /**
     * Count of points among the selection-menu candidates found by move; onRelease sets it back to
     * 0.
     */
    int pointCount = 0;
    String[] buttonLabels = new String[slotCount];
    /**
     * Two-letter codes packed back to back. Code i sits at characters 2i and 2i+1, and
     * languageAvailable[i] records whether its bundle is packaged.
     */
    String languageCodes = "czdeenesfritnlnnnoplptsksv";
    boolean[] languageAvailable = new boolean[languageCodes.length()/2];
    /**
     * -1 when nothing is under the pointer, 0 for a single candidate in buttonElements[0]. Above 0
     * it is the last filled slot, and a press then shows a selection menu of the overlapping
     * candidates.
     */
    int menuIndex = -1;
    /**
     * hoverElement is the element under the pointer, found by move. pressedElement is the entry
     * chosen in the selection menu, kept under the pointer while it blinks.
     */
    CurveBase hoverElement = null;
    CurveBase pressedElement = null;
    /**
     * Language picked in the popup language menu; onRelease loads it when it differs from
     * language.
     */
    String pendingLanguage = "en";
    Image toolsImage;
    Image tempImage;
    /**
     * offscreenImage is the frame that update composes and paint copies to the screen. backImage
     * holds the background, the border and the traces, and update copies it in first on every
     * frame.
     */
    Image offscreenImage;
    Image backImage;
    Graphics offscreenGraphics;
    Graphics backGraphics;
    Dimension appletSize = new Dimension(1, 1);
    Rectangle clipBounds;
    /**
     * Figure window corner read from the "Window" line, in pixels after scaleValue.
     */
    double windowX = 0, windowY = 0;
    /**
     * Pixels per figure unit. loadFigure sets it from the file header, and being static it is
     * shared by all instances.
     */
    static double unitScale = 30;
    double scale = unitScale;
    /**
     * When set, loadFigure multiplies every label offset by scale / originalScale after parsing.
     */
    boolean scaled = false;
    boolean macStyle = false;
    double originalScale = unitScale;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    String language = "en";
    Locale locale;
    URL figureUrl = null;
    /**
     * Opened and closed only to check that the background URL can be read.
     */
    DataInputStream backgroundStream;
    MediaTracker mediaTracker;
    /**
     * mouseX and mouseY are the pointer in figure coordinates (screen minus origin), used to place
     * the hover hint. dragOffsetX and dragOffsetY hold the previous pointer position that
     * moveElement takes as the drag start.
     */
    int mouseX, mouseY;
    int dragOffsetX, dragOffsetY;
    Vector constructions = null;
    /**
     * While true, a popup click in spring mode can name a spring. onDrag clears it once a drag has
     * reset the springs.
     */
    boolean springPickAllowed = true;
    /**
     * Number of running constructions. While it is above 0, update keeps springs moving past
     * REPAINT_LIMIT; onPress lowers it when it removes a running spring.
     */
    int runningCount = 0;
    /**
     * Set once a drag has actually moved something. The delayed single-click action then leaves
     * springsMoving as it is.
     */
    boolean dragged = false;
    boolean springsMoving = false;
    boolean hasHover = false;
    /**
     * Set by a press on an element; onDrag moves hoverElement only while it is true.
     */
    boolean dragPending = false;
    /**
     * True while the pointer is outside the applet. onDrag then ignores drags, and moveElement
     * skips free moves.
     */
    boolean stopped = false;
    boolean blinkingPoints = false;
    /**
     * True until init finishes, and again after destroy; the mouse handlers skip most of their
     * work meanwhile.
     */
    boolean initializing = true;
    /**
     * autoControl shows and activates the controller bar. init and onRelease turn it on only when
     * controllerVisible allows it.
     */
    boolean autoControl = false;
    boolean controllerVisible = true;
    boolean opaque = false;
    boolean overController = false;
    /**
     * toolDrag marks a press that started panning the figure. draggingNew marks a spring being
     * drawn in mode 7.
     */
    boolean toolDrag = false;
    boolean draggingNew = false; 
    /**
     * True when Ctrl or button 3 was held. In mode 0 it makes a press pan the figure, as mode 5
     * does.
     */
    boolean rightButton = false;
    boolean snapDrag = false;
    boolean popupTrigger = false;
    /**
     * Text of the popup note, also copied to the clipboard; an empty string means no note is
     * shown.
     */
    String tooltip = "";
    static final int MARGIN = 5;
    /**
     * Side of one square icon in tools.gif; controller buttons and menu tiles use the same 16
     * pixels.
     */
    static final int ICON_SIZE = 16;
    static final int BUTTON_SIZE = ICON_SIZE;
    static final int MENU_HEIGHT = ICON_SIZE + 4;
    /**
     * Number of icons cut from tools.gif, at x = 0, 16, 32 and so on.
     */
    static final int ICON_COUNT = 25;
    /**
     * Milliseconds the pointer must rest before a controller tooltip appears, and the interval
     * between repeated steps while a step button is held.
     */
    static final long CLICK_DELAY_MS = 1000;
    /**
     * Frames a spring animation runs in update before springsMoving turns off, unless a
     * construction is still running.
     */
    static final int REPAINT_LIMIT = 50;
    /**
     * parseColor takes many colors from this array by position, so reordering it changes the
     * colors of figures.
     */
    static final Color[] PALETTE = {
	Color.white, Color.yellow, new Color(0xff6600), new Color(0xdd0000),
	new Color(0xff0099), new Color(0x330099), new Color(0x0000dd),
	new Color(0x0099ff), new Color(0x00bb00), new Color(0x006600),
	new Color(0x663300), new Color(0x996633), new Color(0xcccccc),
	new Color(0x888888), new Color(0x444444), Color.black,
	new Color(0x8a2be2), Color.magenta, new Color(0xff1493), new Color(0x800000),
	new Color(0x8b4513), new Color(0xdaa520), new Color(0x808000), new Color(0x6b8e23),
	new Color(0x006400), new Color(0x008000), new Color(0x32cd32), new Color(0x00fa9a),
	new Color(0x008080), new Color(0x20b2aa), new Color(0x4169e1), new Color(0x000080),
	new Color(0x4b0082), new Color(0xba55d3), new Color(0x800080), new Color(0xc71585),
	new Color(0xdc143c), Color.lightGray, Color.gray, Color.darkGray, Color.black
    };

    /**
     * Built-in macros. parseMacroCall searches them by name before the figure's own macros.
     */
    static Vector macroDefinitions = new Vector();

    // built-in macro definitions (Compass and Vector Sum)
    static {
      // Layout of a macro body: input count, command-row count, output count, the labelled output
      // as an Integer, the sub-element counts of the inputs, then the input types and the rows. A second method follows with the
      // same layout.
      Vector compassDef = new Vector();
      // parseMacroCall compares this name with the text of the call line.
      String compassName = "Compass";
      Vector compassCommands1 = new Vector();
      Vector subElementCounts1 = new Vector();
      // These fields are read at offsets +0, +1, +3 and +4 from the method start that
      // MacroDef.applyMacro returns.
      compassDef.addElement("3");
      compassDef.addElement("3");
      compassDef.addElement("1");
      compassDef.addElement(new Integer(1));
      // In the first method the three inputs are points with no sub-elements, so argument numbers
      // 0 to 2 name the inputs and macroBase is 3. The rows then become 3 for Mid, 4 for Sym and 5
      // for Cir.
      compassCommands1.addElement("point");
      subElementCounts1.addElement(new Integer(0));
      compassCommands1.addElement("point");
      subElementCounts1.addElement(new Integer(0));
      compassCommands1.addElement("point");
      subElementCounts1.addElement(new Integer(0));
      compassDef.addElement(subElementCounts1);
      // Each command row is: tag, three flags, argument count, extra argument, then one Integer
      // per argument slot.
      compassCommands1.addElement("Mid");
      compassCommands1.addElement("0");
      compassCommands1.addElement("0");
      compassCommands1.addElement("0");
      compassCommands1.addElement("2"); // arg count
      compassCommands1.addElement("1"); // extra arg
      compassCommands1.addElement(new Integer(1));
      compassCommands1.addElement(new Integer(2));
      // Sym uses input 0 and argument 3, the Mid row just above.
      compassCommands1.addElement("Sym");
      compassCommands1.addElement("0");
      compassCommands1.addElement("0");
      compassCommands1.addElement("0");
      compassCommands1.addElement("2");
      compassCommands1.addElement("1");
      compassCommands1.addElement(new Integer(0));
      compassCommands1.addElement(new Integer(3));
      // Cir is the only row here whose second flag is "1", which parseElement treats as a new
      // visible output. Rows with "0" there are built as hidden intermediates.
      compassCommands1.addElement("Cir");
      compassCommands1.addElement("1");
      compassCommands1.addElement("1");
      compassCommands1.addElement("0");
      compassCommands1.addElement("2");
      compassCommands1.addElement("2");
      compassCommands1.addElement(new Integer(2));
      compassCommands1.addElement(new Integer(4));
      compassDef.addElement(compassCommands1);
      Vector compassCommands2 = new Vector();
      Vector subElementCounts2 = new Vector();
      // The second method takes a segment with 2 sub-elements and a point, so macroBase is 2 + 2 =
      // 4. Arguments 2 and 3 are the segment's sub-elements, and the rows become 4, 5 and 6.
      compassDef.addElement("2");
      compassDef.addElement("3");
      compassDef.addElement("1");
      compassDef.addElement(new Integer(1));
      compassCommands2.addElement("segment");
      subElementCounts2.addElement(new Integer(2));
      compassCommands2.addElement("point");
      subElementCounts2.addElement(new Integer(0));
      compassDef.addElement(subElementCounts2);
      compassCommands2.addElement("Mid");
      compassCommands2.addElement("0");
      compassCommands2.addElement("0");
      compassCommands2.addElement("0");
      compassCommands2.addElement("2");
      compassCommands2.addElement("1");
      compassCommands2.addElement(new Integer(1));
      compassCommands2.addElement(new Integer(3));
      compassCommands2.addElement("Sym");
      compassCommands2.addElement("0");
      compassCommands2.addElement("0");
      compassCommands2.addElement("0");
      compassCommands2.addElement("2");
      compassCommands2.addElement("1");
      compassCommands2.addElement(new Integer(0));
      compassCommands2.addElement(new Integer(4));
      compassCommands2.addElement("Cir");
      compassCommands2.addElement("1");
      compassCommands2.addElement("1");
      compassCommands2.addElement("0");
      compassCommands2.addElement("2");
      compassCommands2.addElement("2");
      compassCommands2.addElement(new Integer(3));
      compassCommands2.addElement(new Integer(5));
      compassDef.addElement(compassCommands2);
      MacroDef compass = new MacroDef(compassName, compassDef);
      macroDefinitions.addElement(compass);
      Vector vectorSumDef = new Vector();
      String vectorSumName = "Vector Sum";
      Vector vectorSumCommands = new Vector();
      Vector vectorSumSubElementCounts = new Vector();
      // Three inputs with 2 + 2 + 0 sub-elements give macroBase 7. Arguments 3 to 6 are
      // sub-elements of the two vectors, and the five rows become 7 to 11.
      vectorSumDef.addElement("3");
      vectorSumDef.addElement("5");
      vectorSumDef.addElement("2");
      vectorSumDef.addElement(new Integer(2));
      vectorSumCommands.addElement("vector");
      vectorSumSubElementCounts.addElement(new Integer(2));
      vectorSumCommands.addElement("vector");
      vectorSumSubElementCounts.addElement(new Integer(2));
      vectorSumCommands.addElement("point");
      vectorSumSubElementCounts.addElement(new Integer(0));
      vectorSumDef.addElement(vectorSumSubElementCounts);
      vectorSumCommands.addElement("Mid");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("2"); // arg count
      vectorSumCommands.addElement("1"); // extra arg
      vectorSumCommands.addElement(new Integer(4));
      vectorSumCommands.addElement(new Integer(6));
      vectorSumCommands.addElement("Sym");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("2");
      vectorSumCommands.addElement("1");
      vectorSumCommands.addElement(new Integer(3));
      vectorSumCommands.addElement(new Integer(7));
      vectorSumCommands.addElement("Mid");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("2");
      vectorSumCommands.addElement("1");
      vectorSumCommands.addElement(new Integer(1));
      vectorSumCommands.addElement(new Integer(8));
      vectorSumCommands.addElement("Sym");
      vectorSumCommands.addElement("0");
      // This Sym and the final Vec have the second flag "1", which gives the two new outputs
      // declared by the output count "2" above.
      vectorSumCommands.addElement("1");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("2");
      vectorSumCommands.addElement("1");
      vectorSumCommands.addElement(new Integer(0));
      vectorSumCommands.addElement(new Integer(9));
      vectorSumCommands.addElement("Vec");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("1");
      vectorSumCommands.addElement("0");
      vectorSumCommands.addElement("2");
      vectorSumCommands.addElement("2");
      vectorSumCommands.addElement(new Integer(6));
      vectorSumCommands.addElement(new Integer(10));
      vectorSumDef.addElement(vectorSumCommands);
      MacroDef addVectors = new MacroDef(vectorSumName, vectorSumDef);
      macroDefinitions.addElement(addVectors);
      macroDefinitions.trimToSize();
    }

    /**
     * Linear congruential generator: seed wraps on int overflow, and bits 16 to 30 divided by
     * 0x7fff give a value from 0.0 to 1.0 inclusive. From seed 1 the new seed is 1*214013 +
     * 2531011 = 2745024, whose bits give 41, so the result is 41/32767, about 0.00125.
     */
    public static double nextRandom() {
	seed = seed*214013 + 2531011;
	return (((double)((seed>>16)&0x7fff))/0x7fff);
    }

    /**
     * Loads the message bundle for a two-letter code, falling back to the default bundle when none
     * is packaged. It then copies the three byte-to-char tables used by readLine and rebuilds Path
     * and Handle texts with the new locale.
     */
    private void loadLanguage(String language) {
 	InputStream languageStream; 
 	locale = new Locale(language,"",""); 
        // Copies the field, not the argument, so callers set language before calling. onRelease
        // compares the two fields to detect a pending change.
        pendingLanguage = this.language;
 	try {
	  InputStream stream;
	  stream = openLanguageStream(language);
	  if (stream == null) {
	    System.out.println("languages_" + 
			       locale + ".properties not found in jar archive : default english language used");
	    // With no bundle for the code, both language fields become "en" so that the menu and the
	    // loaded bundle agree.
	    pendingLanguage = this.language = "en";
	    stream = this.getClass().getResourceAsStream("languages.properties");
	  }
	  messages = new PropertyResourceBundle(stream);
	  stream.close();
	  try {
	    // Each table must hold at least 128 characters, one for each byte from 128 to 255, or
	    // getChars throws.
	    messages.getString("tabMacUni").getChars(0,128,macChars,0);
	    messages.getString("tabWinUni").getChars(0,128,winChars,0);
	    messages.getString("tabDosUni").getChars(0,128,dosChars,0);
	  } catch (MissingResourceException missingMacEx) {
	    // A bundle without the tables borrows them from the default bundle, while messages stays
	    // the chosen language.
	    languageStream = this.getClass().getResourceAsStream("languages.properties"); 
	    ResourceBundle defaultMessages = new PropertyResourceBundle(languageStream);
	    languageStream.close();
	    defaultMessages.getString("tabMacUni").getChars(0,128,macChars,0);
	    defaultMessages.getString("tabWinUni").getChars(0,128,winChars,0);
	    defaultMessages.getString("tabDosUni").getChars(0,128,dosChars,0);
	  }
          // elements is still null during init's first call, so only later language switches reach
          // this loop.
          if (elements != null) {
	    for (int i = 0; i < elements.size(); i++) {
	      CurveBase element = (CurveBase)elements.elementAt(i);
	      if (element instanceof Path) {
	        ((Path)element).locale = locale;
		((Path)element).reset();
	      } else if (element instanceof Handle) {
	        ((Handle)element).locale = locale;
		((Handle)element).reset();
	      }
	    }
	  }
	} catch (Exception e) {
	  // Any failure is only printed, and messages keeps whatever bundle it last held.
	  System.out.println("languages.properties not found in jar archive : " + e);
 	}
    }

    /**
     * Shared by all instances; paintControls and drawMenuItem pick icons by fixed index.
     */
    static public Image[] icons = new Image[ICON_COUNT];
    /**
     * Bundle keys for the controller tooltip: mode and buttonHover values 1 to 8 map to entries 0
     * to 7.
     */
    static final String[] modeNames = {"animation", "choice", "backward", "forward","drag",
				 "trace", "spring", "figure"};
    boolean showTip = false;
    FontMetrics fontMetrics;
    int dragStartX, dragStartY;
    int originX = 0, originY = 0;
    int pointerX = 0, pointerY = 0;
    int lastClickX = 0, lastClickY = 0;
    Container frame = null;
    /**
     * Position of the next character in figureBuffer when the figure comes from the "input"
     * parameter.
     */
    int readIndex = 0;
    /**
     * Length of figureBuffer. Any nonzero value makes readLine and loadFigure read from
     * figureBuffer instead of reader.
     */
    int textLength = 0;
    static int seed = 1;
    /**
     * lastChar is the last code read. prevChar keeps the first line's terminator so that
     * loadFigure can detect CR LF endings.
     */
    int lastChar = 0;
    int prevChar;
    /**
     * Limits error dialogs to the first error; later ones are only printed.
     */
    boolean errorShown = false;
    /**
     * These select which table readLine uses for bytes 128 to 255.
     */
    boolean macOsFigure = false;
    boolean dosEncoding = false;
    String version = "1.0";
    String osName;
    boolean crlf;
    boolean lf;
    /**
     * Becomes NETSCAPE or MICROSOFT in init, depending on the applet context's class name.
     */
    String platform = "APPLICATION";
    DataInputStream reader = null;
    /**
     * tokenizer, token and line are parser state shared by loadFigure and every parse method. Each
     * method advances them, so the order of calls decides what the next method reads.
     */
    StringTokenizer tokenizer;
    String token = "";
    String lastToken = "";
    String line = "";

    /**************************************************************************/
    /*                            Mac encoding                                */
    /**************************************************************************/

    static final int BUFFER_SIZE = 4096;
    String[] fontList = Toolkit.getDefaultToolkit().getFontList();
    /**
     * Entry b - 128 holds the character for byte b; loadLanguage fills all 128 entries of each
     * table.
     */
    static char[] macChars = new char[128];
    static char[] winChars = new char[128];
    static char[] dosChars = new char[128];

    /**************************************************************************/
    /*                             Macros                                     */
    /**************************************************************************/
    
    ElementRecord currentElement;
    static final double VERSION = 1.2;
    /**
     * Macros defined in the figure's "Used" section; null when the file has none.
     */
    Vector macros = null;
    /**
     * Element objects and packed indexes named by the current macro call. An entry of macroArgs
     * carries the element index in its low 16 bits and, above them, an optional code plus 1.
     */
    Vector macroElements;
    Vector macroArgs; 
    /**
     * Index of the last macro output already consumed by parseElement.
     */
    int macroCount = 0;
    MacroDef currentMacro = null;
    /**
     * Start of the chosen method inside the macro definition, as returned by applyMacro.
     */
    int macroOffset;
    /**
     * Offset of the current row in macroData.
     */
    int macroPos = 0;
    /**
     * Input types followed by the command rows of the current method: element macroOffset + 5 of
     * the definition.
     */
    Vector macroData = null; 
    int lastIndex = 0;
    /**
     * macroInputCount is the number of inputs and macroCommandCount sizes macroMap. macroBase is
     * the inputs plus their sub-elements, the first argument number that names a row.
     */
    int macroInputCount;
    int macroCommandCount;
    int macroBase;
    int labelledOutput;
    /**
     * Entry r belongs to argument number macroBase + r. It holds the element index once the row is
     * built, or minus the row's offset in macroData while the row is still pending.
     */
    int[] macroMap;
    int macroMapPos = 0;
    /**
     * indexOf(tag) gives the character position that ElementRecord.create takes as the type index,
     * so the text must keep its order. A tag that is not found stops loading with the unsupported
     * message.
     */
    static final String TYPE_CODES =
      "PtPt/LineSegRayVecTrBissPerpIntCirArcPolParMidPBissSymReflInvTranTextNumLgthAreaSloAngValEq"+
      "/CoTransfRotDilAxesAnglePRegPolRegFormulaLocusConGridPerp?Par?IsOn?Equi?Col?Table";
    /**
     * Figure text from the "input" parameter, with its markers already replaced.
     */
    StringBuffer figureBuffer;

    static final int OP_NONE = 0, OP_SELECT = 1, OP_DRAG = 2, OP_ZOOM = 3, OP_SCROLL = 4;
				
    /**
     * Reads the parameters in an order where later ones rely on earlier results. First come the
     * bundle and platform, then the colors and border for the background image, then the icon
     * strip and toolbar size, then the figure. Last come step, loop, autocontrol, trace and
     * spring, which refer to loaded elements.
     */
    public void init() {
      super.init();
      System.out.println("Cabri Java 1.0.1 release 14-July-2001\n"+
			 "Copyright © 1998-2001 by Example Geometry Lab\n"+
			 "See http://www.geometry-lab.example/applet for new release.");
      appletContext = getAppletContext();
      String contextName = appletContext.toString();
      // The browsers are told apart only by the prefix of the applet context's class name.
      if (contextName.startsWith("netscape.applet.")) {
	platform = "NETSCAPE";
      } else if (contextName.startsWith("com.ms.applet.")) {
	platform = "MICROSOFT";
      } 
      // No clipboard under MICROSOFT, or when access throws SecurityException; popups then only
      // show their text.
      if (!platform.equals("MICROSOFT")) {    
        try {
	  clipboard = getToolkit().getSystemClipboard();
        } catch (SecurityException e) {
	  clipboard = null;
        }
      }
      String paramLang = getParameter("lang");
      if (paramLang != null) {
	language = paramLang;
      } else {
	language = "en";
      }
      // The bundles and languageCodes use "cz", so "cs" is mapped to it.
      if (language.equals("cs")) {
	language = "cz";
      }
      loadLanguage(language);
      // Probes each packaged bundle so that paintControls can grey out the languages that are
      // missing.
      for (int i = 0; i < languageCodes.length(); i+=2) {
	int lang = i / 2;
	languageAvailable[lang] = openLanguageStream(languageCodes.substring(i,i+2))!= null;
      }
      try {
	osName = System.getProperty("os.name");
      } catch (SecurityException e) {
	System.out.println("Could not read system properties : "+e+
			   "SECURITY EXCEPTION !");
      }

      // Walks up to the enclosing Frame, on which cursors are set and over which dialogs are
      // centred.
      frame = getParent();
      while( !(frame instanceof Frame) && frame !=null){
	frame= frame.getParent();
      }
      setCursorType(Cursor.CROSSHAIR_CURSOR);
      appletSize = this.getSize();
      setLayout(null);

      mediaTracker = new MediaTracker(this);
      elements = new Vector();
      adjacency = new Vector();
      elementTypes = new Vector();
      elementArgs = new Vector();
      elementCodes = new Vector();
      constructions = new Vector(); 
      selectedPoints = new Vector(); 
      selection = new Vector(); 
      hoverElement = null;
      initializing = true;
      this.addMouseListener(this);
      addMouseMotionListener(this);

      // Starting point for the tooltip delay measured in run.
      lastClickTime = new Date().getTime();

      String colorReq = getParameter("bgcolor");  // Read Background Color parameter

      // "#" followed by hex digits is read as hex, anything else as decimal. new Color(int) uses
      // the low 24 bits as RGB, so "#ff0000" gives red and "255" gives blue. Bad numbers fall back
      // to white here and to black for the border.
      if (colorReq != null){
	try{
	  if (colorReq.startsWith("#"))
	    bgColor = new Color(Integer.parseInt(colorReq.substring(1),16));                  // Hex value
	  else
	    bgColor = new Color(Integer.parseInt(colorReq));
	}
	catch (NumberFormatException e){
	  System.out.println("BGCOLOR param not a number ");
	  bgColor = Color.white;
	}
      } else bgColor = Color.white;

      colorReq = getParameter("bordercolor"); // Read border Color parameter
      if (colorReq != null){
	try{
	  if (colorReq.startsWith("#"))
	    borderColor = new Color(Integer.parseInt(colorReq.substring(1),16));                  // Hex value
	  else
	    borderColor = new Color(Integer.parseInt(colorReq));
	} catch (NumberFormatException e){
	  System.out.println("BORDERCOLOR param not a number ");
	  borderColor = Color.black;
	}
      } else borderColor = Color.black;

      String borderProp = getParameter("border");

      if (borderProp == null)  // Read border parameter
	borderWidth = 1;
      else {
	try{
	  borderWidth = Integer.parseInt(borderProp);
	} catch (NumberFormatException e){
	  System.out.println("BORDER param not integer");
	  borderWidth = 1;
	}
      }
      String xPosProp = getParameter("xposition"); // read XPOSITION parameter
      if (xPosProp != null){
	try{
	  // originX and originY shift the figure on screen: screen x = figure x + originX.
	  originX = Integer.parseInt(xPosProp);
	} catch (NumberFormatException e){
	  System.out.println("XPOSITION param not in integer notation ");
	  originX = 0;
	}
      }
      String yPosProp = getParameter("yposition"); // read YPOSITION parameter
      if (yPosProp != null){
	try{
	  originY=Integer.parseInt(yPosProp);
	} catch (NumberFormatException e){
	  System.out.println("YPOSITION param not in integer notation ");
	  originY = 0;
	}
      }

      String opaqueProp = getParameter("opaque"); // read OPAQUE parameter
      if (opaqueProp == null) 
	opaque = false;
      else {
	try{
	  // Boolean.valueOf is true only for "true" in any case, so other text gives false rather than
	  // an exception.
	  opaque = Boolean.valueOf(opaqueProp).booleanValue();
	} catch (Exception e){
	  System.out.println("OPAQUE param not TRUE or FALSE ");
	  opaque = false;
	}
      }
      // backImage gets its background once here; drawBackground repeats the fill later to erase
      // traces.
      try { // Prepare empty background image

	backImage = createImage(appletSize.width, appletSize.height);
	backGraphics = backImage.getGraphics();
	try {

          String imageFileName = getParameter("background"); // read background image URL parameter

	  // The background URL is also opened, and closed, as backgroundStream; if that open fails, the
	  // catch below clears backgroundImage only when backgroundStream is still null.
	  if (imageFileName != null ) {
	    missingBackground = imageFileName;
	    backgroundImage = getImage( getDocumentBase(), imageFileName);
	    figureUrl = new URL(getDocumentBase(), imageFileName);
	    URLConnection figureConnection = figureUrl.openConnection();
	    figureConnection.setUseCaches(true);
	    backgroundStream = new DataInputStream(figureUrl.openStream());
	    backgroundStream.close();
	  }
	} catch (SecurityException e) {

	} catch (Exception e){
	  if (backgroundStream == null) {
	    System.out.println(" Missing background image : " + 
			       missingBackground);
	    backgroundImage = null;
	  }
	}
	// Image ID 0 is the background. A load error or an interruption falls back to the plain color.
	if (backgroundImage != null){
	  try {
	    mediaTracker.addImage(backgroundImage, 0);
	    mediaTracker.waitForID(0);
	    if (mediaTracker.isErrorID(0))
	      backgroundImage = null;
	  } catch(InterruptedException e){
	    backgroundImage = null;
	  }
	  if ( backgroundImage != null) {
	    // The image is tiled across the area inside the border.
	    for (int x = borderWidth; x < appletSize.width-1-borderWidth;x += backgroundImage.getWidth(null)) {
	      for (int y = borderWidth; y < appletSize.height-1-borderWidth; y+= backgroundImage.getHeight(null)){
		backGraphics.drawImage(backgroundImage, x, y, this);
	      }
	    }
	  }
	  else {
	    backGraphics.setColor(bgColor);
	    backGraphics.fillRect(0, 0, appletSize.width,appletSize.height);
	  }
	}
	else{
	  backGraphics.setColor(bgColor);
	  backGraphics.fillRect(0, 0, appletSize.width, appletSize.height);
	}
                
	// With borderWidth 2, rectangles are drawn at insets 0 and 1, each 2 pixels smaller in width
	// and height than the previous one.
	if (borderWidth > 0){
	  backGraphics.setColor(borderColor);
	  for (int counter = 0; counter < borderWidth; counter++)
	    backGraphics.drawRect(counter, counter, 
				  appletSize.width -1-2*counter,
				  appletSize.height-1-2*counter);
	}

	// Keeps the traces that are later drawn into backGraphics inside the border.
	backGraphics.clipRect(borderWidth, borderWidth, 
			      appletSize.width - 2*borderWidth,
			      appletSize.height - 2*borderWidth);
	offscreenImage = createImage(appletSize.width, appletSize.height);
	offscreenGraphics = offscreenImage.getGraphics();
	// initialize font

	Font currentFont= null;

	// TimesRoman 10 is used only when the OS name contains both "Mac" and "Win"; otherwise
	// SansSerif 9 is used. fontMetrics later sizes the menus and tooltips.
	if (osName.indexOf("Mac")!=-1 && osName.indexOf("Win")!=-1){
	  currentFont = new Font("TimesRoman",Font.PLAIN,10);
	}
	else{
	  currentFont = new Font("SansSerif",Font.PLAIN,9);
	}
	fontMetrics = offscreenGraphics.getFontMetrics(currentFont);
	offscreenGraphics.setFont(currentFont);

	offscreenGraphics.clipRect(0, 0, 
				   appletSize.width, appletSize.height);
      }
      catch (OutOfMemoryError e) {
	// On OutOfMemoryError the images may stay null; paint and update draw nothing while
	// offscreenGraphics is null.
	Runtime.getRuntime().gc();
      }
                
      String controllerProp = getParameter("controller"); // read CONTROLLER parameter
		
      if (controllerProp == null) 
	controllerVisible = true;
      else {
	try {
	  controllerVisible =Boolean.valueOf(controllerProp).booleanValue();
	} catch (Exception e){
	  System.out.println("CONTROLLER param not TRUE or FALSE ");
	  controllerVisible = true;
	}
      }
      // The controller icons are loaded only when the controller is allowed.
      if (controllerVisible) { 
	try {
	  InputStream resourceStream = getClass().getResourceAsStream("tools.gif");
	  BufferedInputStream imageIn = new BufferedInputStream(resourceStream);
	  byte[] imageData = new byte[10000];
	  // A single read of at most 10000 bytes is taken as the whole strip.
	  int byteCount = imageIn.read(imageData, 0, 10000);
	  toolsImage = Toolkit.getDefaultToolkit().createImage(imageData, 0, byteCount);
	  // Icon k is the 16 by 16 square starting at x = 16k. Tracker IDs 1 to 25 keep the icons
	  // apart from the background's ID 0.
	  for (int counter = 0; counter < ICON_COUNT; counter++){
	    tempImage = createImage(new FilteredImageSource(toolsImage.getSource(), 
							    new CropImageFilter(counter*ICON_SIZE, 0, 
										ICON_SIZE, ICON_SIZE)));
	    mediaTracker.addImage(tempImage, counter+1);
	    icons[counter] = tempImage;
	  }
	  // Six 16-pixel buttons sit right of toolbarStart, and the slider lies left of it. With width
	  // 400 and border 1 the inner width is 398, so toolbarStart is 398 - 96 = 302. At 112 or less
	  // it drops to 16.
	  int availableWidth = (appletSize.width - 2*borderWidth);
	  if (availableWidth <= 7*BUTTON_SIZE)
	    toolbarStart = ICON_SIZE;
	  else
	    toolbarStart = (availableWidth-6*BUTTON_SIZE);
		    
	  // The slider starts at its right end, which matches stepIndex at visibleCount.
	  sliderPos = toolbarStart;
	  mediaTracker.waitForAll();
	} catch (Exception e) {
	  // Only a missing strip disables the controller; other errors leave it on.
	  if (toolsImage == null) {
	    System.out.println("Missing tools.gif file image... ");
	    controllerVisible = false;
	  }
	}
      }

      String inputProp = getParameter("input");
				
      if (inputProp != null) {
	// The HTML parameter cannot hold quotes, so each "<QUOTE>" marker, which is 7 characters long,
	// becomes a double quote.
	int quoteIndex = inputProp.indexOf("<QUOTE>");
	// Each marker is replaced in turn, so a<QUOTE>b becomes a"b.
	String buffer = "";
	while (quoteIndex != -1){
	  buffer = buffer.concat(inputProp.substring(0,quoteIndex)) + "\""; /* quote */
	  inputProp = inputProp.substring(quoteIndex+7);
	  quoteIndex=inputProp.indexOf("<QUOTE>");
	}
	String text = buffer + inputProp;
		
	int lineIndex=text.indexOf("<BR>");
	String lines = "";
	while (lineIndex != -1){
	  lines = lines.concat(text.substring(0,lineIndex));     /* return */
	  // A <BR> adds a newline only on Windows under the two recognised browser contexts. Otherwise
	  // the text on each side of it is joined directly.
	  if (osName.indexOf("Win")>-1 &&
	      (platform.equals("MICROSOFT") || 
	       platform.equals("NETSCAPE")))
	    lines += "\n";

	  text = text.substring(lineIndex+4);
	  lineIndex=text.indexOf("<BR>");
	}
	figureBuffer = new StringBuffer(lines + text);

	// A nonzero textLength switches the readers to figureBuffer.
	textLength = figureBuffer.length();
      } 

      String zipProp = getParameter("zipfile");
      System.gc();		

      String fileProp = getParameter("file");
      figureUrl = null;
      // With no file, zip or input text an error is shown, and elements stays empty.
      if (zipProp == null && fileProp == null && textLength==0){
	showError("Missing Cabri figure file\n"+
		  "File parameter not found",2, "Missing figure file");

      } else {
	if (fileProp != null || zipProp != null ) { 
	  try { 
	    // Waits for the background image (ID 0) before opening the figure.
	    mediaTracker.waitForID(0);
	  } catch(InterruptedException e){
	    showError(
		      "Bad URL for Cabri figure : "+fileProp+"\n"+
		      "File not found", 2, "Bad URL");
	  }
	
	  try{
	    // When both parameters are given, the zip URL is opened and fileProp names the entry
	    // inside it.
	    if (zipProp == null) {
	      figureUrl = new URL(getDocumentBase(), fileProp);
	    } else {
	      figureUrl = new URL(getDocumentBase(), zipProp);
	    }
	  } catch (MalformedURLException e){
           
	    if (zipProp == null)
	      showError(
			"Malformed URL for Cabri figure : "+fileProp+"\n"+
			figureUrl, 2, "Malformed URL");
	    else
	      showError(
			"Malformed URL for Cabri figure zip archive: "+zipProp+"\n"+
			figureUrl, 2, "Malformed URL");
	    figureUrl = null;
	  }
	    
	} // if (fileProp != null)
	  
	// loadFigure(null) reads a plain file, or the first file entry when the URL ends in .zip.
	if (zipProp == null) { 
	  loadFigure(null);
	}  else { 
	  loadFigure(fileProp);
	}
      }

      savedColors = new Vector();
      visibleElements = new Vector();
      visibleCount = 0;
      // Walks backwards and inserts at 0, so visibleElements keeps file order and savedColors uses
      // the same indexes.
      for (int i = elements.size()-1; i>=0; i--) {
	CurveBase element = (CurveBase)elements.elementAt(i);
	if (element.shown) {
	  visibleCount++;
	  visibleElements.insertElementAt(element, 0);
	  savedColors.insertElementAt(element.color, 0); 
	} 
      } 
      savedColors.trimToSize();
      visibleElements.trimToSize();
      StringTokenizer st; 
      // step holds "type,number" pairs; the type token is read but not checked.
      String stepProp = getParameter("step");
	
      if (stepProp != null && (figureUrl !=null || textLength != 0)) {
	try {
	  st = new StringTokenizer(stepProp, ", ");
	  if (st.countTokens() >= 2) {
	    while (st.hasMoreTokens()) {
	      token = st.nextToken();
	      int number = Integer.parseInt(st.nextToken());
	      if (number > this.elements.size()) {
		System.out.println("STEP param wrong : illegal element number "+number);
	      } else {
		CurveBase e = (CurveBase)this.elements.elementAt(number - 1);
		stepIndex = this.visibleElements.indexOf(e) +1;
		// An element at index 3 of visibleElements gives stepIndex 4. With visibleCount 10 and
		// toolbarStart 302, sliderPos is 4 * (302 - 32 + 5) / 10 + 27 = 4 * 275 / 10 + 27 = 137.
		sliderPos = stepIndex * (this.toolbarStart - 2*ICON_SIZE + 5) / this.visibleCount  + 2*ICON_SIZE - 5;
                  
		if (controllerVisible)
		  autoControl = true;
	      } 
	    }
	  } else {
	    System.out.println("STEP param wrong : not valid element couple");
	  }
	} catch(Exception e){
	  System.out.println("STEP param wrong : not valid element couple");
	}
      } 
      // Without a valid step, every visible element is shown.
      if (stepIndex < 0 || stepIndex > visibleCount) {
	stepIndex = visibleCount;
      }
      String loopProp = getParameter("loop");
	
      if (loopProp != null){
	try{
	  // loop=true starts animation mode 1, and shows the bar when the controller is allowed.
	  if (Boolean.valueOf(loopProp).booleanValue() ) {
	    mode = 1;
	    autoControl = controllerVisible;
	  }
	} catch (Exception e){
	  System.out.println("LOOP param not TRUE or FALSE ");
	}
      }

      String autoControlProp = getParameter("autocontrol");  // read AUTOCONTROL parameter
	
      if (autoControlProp != null){
	try{
	  // autocontrol overrides what loop and step set, but only when the controller is allowed.
	  autoControl = controllerVisible && Boolean.valueOf(autoControlProp).booleanValue();
	} catch (Exception e){
	  System.out.println("AUTOCONTROL param not TRUE or FALSE ");
	  autoControl = false;
	}
      }

      String traceProp = getParameter("trace");
      // trace takes "type,number" pairs, such as "point,3". The type must equal the element's
      // typeName.
      if (traceProp != null && (figureUrl != null || textLength != 0)) {
	try {
	  st = new StringTokenizer(traceProp, ", ");
	  if (st.countTokens() >= 2) {
	    while (st.hasMoreTokens()) {
	      String kind = st.nextToken();
	      int number = Integer.parseInt(st.nextToken());
	      if (number > this.elements.size()) { 
		System.out.println("TRACE param wrong : illegal element number "+number);
	      } else { 
		CurveBase e = (CurveBase)this.elements.elementAt(number-1);
		if (!e.typeName.equals(kind)) { 
		  System.out.println("TRACE param wrong : wrong element "+kind+" "+number);
		} else {   
		  e.traced = true;
		}
	      } 
	    }
	  } else {
	    System.out.println("TRACE param wrong : not valid value ");
	  }
	} catch(Exception e){
	  System.out.println("TRACE param wrong : not valid value ");
	}
      } 

      String springProp = getParameter("spring");

      // spring takes groups "type,number,size,w,h" for points and "type,number,pos,x,y,size,w,h"
      // for other elements. The first wrong group ends the loop through break, keeping the springs
      // built so far.
      if (springProp != null && (figureUrl !=null || textLength != 0)) {
	try {
	  st = new StringTokenizer(springProp, ", ");
	  if (st.countTokens() >= 2) {
	    while (st.hasMoreTokens()) {

	      String posKey = "pos";
	      String sizeKey = "";
	      int px0 = 0, py0 = 0, pw = 0, ph = 0;
	      double dw = 0, dh = 0;
	      String kind = st.nextToken(); 

	      int number = Integer.parseInt(st.nextToken());
	      if (number > this.elements.size()) { 
		System.out.println("SPRING param wrong : non-existent element number "+number);
		break;
	      }
	      CurveBase e = (CurveBase)this.elements.elementAt(number-1);
	      if (! e.typeName.equals(kind)) { 
		System.out.println("SPRING param wrong : wrong element "+kind+" "+number);
		break;
	      }
	      if ( ! kind.equals("point") ) {
		posKey = st.nextToken();
		px0 = Integer.parseInt(st.nextToken());
		py0 = Integer.parseInt(st.nextToken());
	      }
	      sizeKey = st.nextToken();
	      pw = Integer.parseInt(st.nextToken());
	      ph = Integer.parseInt(st.nextToken());
	      if ( posKey.equals("pos") && sizeKey.equals("size")) { 
		Point2 point0;
		if (! ( e instanceof Point2 )) { 
		  // Values are in tenths of a unit: with scale 30, pos 20,10 gives 60,30 pixels and size
		  // 10,5 gives 30,15. A point starts from its own position instead.
		  point0 = new Point2(px0*this.scale/10, py0*this.scale/10);
		  point0.link(e, 0L);
		} else { 
		  point0 = new Point2(((Point2)e).posX, ((Point2)e).posY);
		}
		dw = pw*this.scale/10;
		dh = ph*this.scale/10;
		Construction construction = new Construction(e, point0, new Point2(point0.posX + dw, point0.posY + dh), null, this);
		construction.update();
		construction.reset();
		this.constructions.addElement(construction);
		// Only these element kinds are started here. springsMoving makes update step every spring
		// in the list.
		if (construction.element instanceof Point2 && ((Point2)construction.element).attached
		    || construction.element instanceof DependentPoint
		    || construction.element instanceof Path
		    || construction.element instanceof Arc && !(construction.element instanceof LabelElement)
		    || construction.element instanceof Handle && ((Handle)construction.element).mode == 1) 
		  construction.start();
		springsMoving = true;
	      } else { 
		System.out.println("SPRING param wrong : wrong coding : "+
				   posKey+" ≠ pos "+posKey+" or "+sizeKey+" ≠ size");
		break;
	      }
	    }  
	  } else {
	    System.out.println("SPRING param wrong : not valid value ");
	  }
	} catch (Exception ex) {
	  System.out.println(ex+"SPRING param wrong : not valid value");
	}
	  
      } 
      // From here on the mouse handlers act.
      initializing = false;
    }

    /**************************************************************************/
    /*                         Parsing the resource file                      */
    /**************************************************************************/
 
    static ResourceBundle messages;
 
    /**
     * Returns the packaged bundle stream for a code, or null when it is absent. The file is
     * "languages.properties" for en and "languages_" plus the code otherwise.
     */
    private InputStream openLanguageStream(String language) {
	String suffix = "";
	InputStream stream;
	if (!language.equals("en")) {
	  suffix = "_" + language;
	}
	String fileName = "languages" +suffix + ".properties";
	stream = this.getClass().getResourceAsStream(fileName);
	return stream;
    }

    /**
     * Starts a new animation thread only when none is running; onEnter calls this each time the
     * pointer comes in.
     */
    public void start() {
      if (thread == null) {
	thread = new Thread(this);
	thread.start();
      }
    }

    /**
     * Runs at minimum priority while thread still refers to it. In blinking mode each cycle paints
     * the chosen points white for 100 ms, then restores savedColors for 100 ms. Otherwise it shows
     * a tooltip after CLICK_DELAY_MS of rest on the controller and advances the animation or a
     * held step button. It then repaints and sleeps 13 ms, or 1 s between animation steps.
     */
    public void run() {
      Thread currentThread = Thread.currentThread(); 
      currentThread.setPriority(Thread.MIN_PRIORITY);

      while (thread == currentThread) {
	if (blinkingPoints) {
	  // blink the selectable points
          for (int i = 0; i < stepIndex; i++) {
            CurveBase element = (CurveBase)visibleElements.elementAt(i);
	    // With no menu choice every movable point blinks; with a choice only that element blinks.
	    if (pressedElement == null && element.movable && element instanceof Point2
	    	|| pressedElement != null && element.equals(pressedElement))  {
              element.setColor(Color.white);
            }
	  }
	  try {
	    Thread.sleep(100); //ms
	  } catch (InterruptedException e) {}
	  repaint(); 
          for (int i = 0; i < savedColors.size(); i++) {
            Color color = (Color)savedColors.elementAt(i);
            ((CurveBase)visibleElements.elementAt(i)).setColor(color);
	  }
	  try {
	    Thread.sleep(100); //ms
	  } catch (InterruptedException e) {}
	  repaint();
	} else	{ 
	  long time = new Date().getTime();
	  // buttonHover 0 means the pointer is off the buttons. The tooltip also waits until idle,
	  // when no button is held.
	  if (time - lastClickTime > CLICK_DELAY_MS && buttonHover != 0 && overController && !stopped && idle) {
	    lastClickTime = time;
	    showTip = true;
	  }
	  // Animation steps wrap: with visibleCount 10, a stepIndex of 10 becomes 0, then grows by one
	  // per second until it reaches 10, where mode returns to 0.
	  if (mode == 1) {
	    stepIndex = (stepIndex + 1)%(visibleCount+1);
	    this.sliderPos = stepIndex * (this.toolbarStart - 2*ICON_SIZE + 5) / this.visibleCount  + 2*ICON_SIZE - 5;
	  } else if (!idle && mode == 3 && (time - lastClickTime) > CLICK_DELAY_MS) { 
	    lastClickTime = time;
            --stepIndex;
            if (stepIndex < 0) { 
		stepIndex = 0;
	    }
	    this.sliderPos = stepIndex * (this.toolbarStart - 2*ICON_SIZE + 5) / this.visibleCount  + 2*ICON_SIZE - 5;
	  } else if (!idle && mode == 4 && (time - lastClickTime) > CLICK_DELAY_MS) { 
	    lastClickTime = time;
            ++stepIndex;
            if (stepIndex > visibleCount) {
		stepIndex = visibleCount;
	    }
	    this.sliderPos = stepIndex * (this.toolbarStart - 2*ICON_SIZE + 5) / this.visibleCount  + 2*ICON_SIZE - 5;
	  } 
	  repaint();
	  try {
	      if (mode == 1) {
		  if (stepIndex != visibleCount)
		      Thread.sleep(1000); //ms
		  else 
		      mode = 0;
	      } else { 
		  Thread.sleep(13); //ms
	      }
	  } catch (InterruptedException e) {}
	} 
      }
    }

    /**
     * Only copies the composed frame; all drawing happens in update.
     */
    public void paint(Graphics g) { 
      if (offscreenGraphics != null) {
	  g.drawImage(offscreenImage, 0, 0, this);
      }
    }
				
    /**
     * Starts from backImage, steps the springs, then draws fills and outlines of the first
     * stepIndex visible elements. Next come spring arrows in mode 7, the hover hint and the
     * controller, and paint copies the frame out. Traced elements are also drawn into
     * backGraphics, so their trail stays until drawBackground clears it.
     */
    public void update(Graphics g){ 
        Color traceColor = new Color(0xdd00dd);

	if (offscreenGraphics != null) { 
	    offscreenGraphics.drawImage(backImage, 0,0,null);
	    offscreenGraphics.clipRect(borderWidth, borderWidth, 
	   		     appletSize.width - 2*borderWidth,
			     appletSize.height - 2*borderWidth);

	    // Springs move only in mode 0.
	    if (springsMoving && mode == 0) {
		// Spring animation runs for REPAINT_LIMIT frames unless some construction is running;
		// repaintCount is what undoDrag rewinds.
		if (this.repaintCount > REPAINT_LIMIT && runningCount == 0) { 
		    springsMoving = false;
		} else { 
		    this.repaintCount++;
		} 
                clipBounds = g.getClipBounds();
		for (int i = 0; i < constructions.size(); i++) {
		    ((Construction)(constructions.elementAt(i))).step(1);
		} 
	    }

	    // When not opaque, all fills are drawn first, so every outline ends up on top of them.
	    if (!opaque) {
		for (int i = 0; i < stepIndex; i++) {
		    CurveBase element = (CurveBase)visibleElements.elementAt(i);
		    if (element.shown && (element.enabled || element.atInfinity) && element.fillSet) {
			element.draw(offscreenGraphics);
			if (element.traced && (mode == 6 || mode == 0)) {
			    element.draw(backGraphics);
			} 
		    }
		}
	    }

	    for (int i = 0; i < stepIndex; i++) {
		CurveBase element = (CurveBase)visibleElements.elementAt(i);
		if (opaque && element.fillSet) {
		    element.draw(offscreenGraphics);
		    if (element.traced && (mode == 6 || mode == 0)) {
			element.draw(backGraphics);
		    } 
		}
		if (element.shown && (element.enabled || element.atInfinity)) {
		    // In trace mode a traced element shows in traceColor on screen only. Its own color is
		    // restored at once.
		    if (element.traced && mode == 6) {
			Color colorSave = element.color;
			element.color = traceColor;
			element.paintSelected(offscreenGraphics, true);
			element.color = colorSave;
		    } else {
			element.paintSelected(offscreenGraphics, true);
			if (element.traced && (mode == 6 || mode == 0)) {
			    element.paintSelected(backGraphics, false);
			} 
		    }
		}
	    }
	    if (mode == 7 && constructions.size() > 0) {
		int restingCount = constructions.size(); 
		// The spring being drawn follows the pointer in figure coordinates and is drawn
		// separately; the others are drawn as they stand.
		if ( draggingNew )  {
		    restingCount = restingCount - 1; 
		    Construction construction = (Construction)constructions.lastElement(); 
		    construction.tip.posX =pointerX - originX ;
		    construction.tip.posY =pointerY - originY ;
		    construction.deltaX = construction.tip.posX - construction.origin.posX;
		    construction.deltaY = construction.tip.posY - construction.origin.posY;
		    construction.draw(offscreenGraphics);
		} 
		for (int i = 0; i < restingCount; i++) {
		    ((Construction)constructions.elementAt(i)).draw(offscreenGraphics);
		} 
	    }

	    // The hint shows while hovering, unless a menu choice is held during a press. When
	    // menuIndex is above 0, drawConfused is used instead of drawHint.
	    if (hasHover && (pressedElement == null || idle) && hoverElement != null) {
		if (hoverElement.traced && mode == 6) {
		    Color colorSave = hoverElement.color;
		    hoverElement.color = traceColor;
		    hoverElement.drawHint(mouseX, mouseY, offscreenGraphics, appletSize, language);
		    hoverElement.color = colorSave;
		} else { 
                  if (menuIndex > 0) { 
		    hoverElement.drawConfused(mouseX, mouseY, offscreenGraphics, appletSize, language, menuIndex);
		  } else { 
		    hoverElement.drawHint(mouseX, mouseY, offscreenGraphics, appletSize, language);
		  } 
		} 
	    }
	    paintControls();
	    paint(g);
	} 

    }
				
    /**
     * Stops the thread and drops it. onExit calls this, and onEnter restarts the thread through
     * start.
     */
    public void stop(){
        if(thread != null){
	    thread.stop();
            thread = null;
	}
    }
				
    /**
     * Releases the graphics and lists, and sets initializing again so that the handlers do nothing
     * afterwards.
     */
    public void destroy(){
      if (offscreenGraphics != null) {
	offscreenGraphics.dispose();
      }
      if (backGraphics != null) {
	backGraphics.dispose();
	if (backgroundImage != null) {
	  backgroundImage.flush();
	}
      }
      elements = null;
      visibleElements = null;
      adjacency = null;
      savedColors = null;
      selection = null;
      selectedPoints = null;
      constructions = null;
      if (macros != null) { 
	macros = null;
      }
      currentElement = null;
      initializing = true;
    }

    /**
     * Puts the springs back where they began. With several springs, or one on a DependentPoint,
     * each is stepped backwards once per frame counted in repaintCount, last spring first. A
     * single other spring uses updatePosition instead. Every spring is then reset and animation
     * stops.
     */
    private void undoDrag() {
        Construction construction;
	if (this.repaintCount > 0 && constructions.size() > 0)  {
	    construction = (Construction)constructions.elementAt(0);
	    CurveBase target = construction.element; 
	    if (constructions.size() > 1 || target instanceof DependentPoint) {
		while ( this.repaintCount > 0 ) {
		    for (int i = constructions.size() - 1; i >=0 ; i--) {
			construction = (Construction)constructions.elementAt(i);
			construction.step(-1);
		    }
		    this.repaintCount--;
		}  
	    } else {
		construction = (Construction)constructions.firstElement();
		construction.updatePosition();
		this.repaintCount = 0;
	    }
	}
	for (int i = 0; i < constructions.size(); i++) {
            construction = (Construction)constructions.elementAt(i);
	    construction.reset();
	}
	this.springsMoving = false;
    }
				
    public void mouseClicked(MouseEvent event){}
								  
    /**
     * The popup trigger or button 2 opens popups. Ctrl or button 3 counts as the right button,
     * used for panning.
     */
    public void mousePressed(MouseEvent event){
      Point point = event.getPoint();
				
      int clicks = event.getClickCount();
      if (! event.isPopupTrigger() && (event.getModifiers() & InputEvent.BUTTON2_MASK) == 0) 
      	popupTrigger=false;
      else
      	popupTrigger=true;
      if ((event.getModifiers() & InputEvent.CTRL_MASK) == 0 && (event.getModifiers() & InputEvent.BUTTON3_MASK) == 0)
      	rightButton = false;
      else
      	rightButton=true;
      onPress(point.x, point.y, clicks);
    }
				
    public void mouseDragged(MouseEvent event){
      // Shift during a drag turns on snapping through dragSnapped.
      if ((event.getModifiers() & InputEvent.SHIFT_MASK) != 0)
      	snapDrag=true;
      else
      	snapDrag=false;
      Point point = event.getPoint();
      onDrag(point.x, point.y);
    }
				
    public void mouseMoved(MouseEvent event){
      Point point = event.getPoint();
      if ((event.getModifiers() & InputEvent.CTRL_MASK) == 0 && (event.getModifiers() & InputEvent.BUTTON3_MASK) == 0)
      	rightButton = false;
      else
      	rightButton=true;
      move(point.x, point.y);
    }
				
    public void mouseReleased(MouseEvent event){
      Point point = event.getPoint();
      int clicks = event.getClickCount();
				
      onRelease(point.x, point.y, clicks);
    }
				
    public void mouseEntered(MouseEvent event) {
      Point point = event.getPoint();
      onEnter(point.x, point.y);
    }
				
    public void mouseExited(MouseEvent event){
      Point point = event.getPoint();
      onExit(point.x, point.y);
    }
				
    /**
     * Restores the max-heap rule under 1-based node i within positions 0 to n, where n is the last
     * 0-based index in the heap. The larger child rises, the old node sinks, and the call recurses
     * from the child. Children of 1-based i sit at 0-based 2i-1 and 2i; when n equals 2i-1 only
     * the left child exists.
     */
    private void siftDown(Vector numbers, int n, int i) {
        int kmax=0;
	int maxKid=0;
        Integer node;
        Integer leftKid; 
        Integer rightKid;
        node = (Integer)numbers.elementAt(i-1);
        if(n>2*i-1) {
            leftKid = (Integer)numbers.elementAt(2*i-1);
            rightKid = (Integer)numbers.elementAt(2*i);
            if(leftKid.intValue() > rightKid.intValue()){
                maxKid=2*i-1;
                kmax=leftKid;
	    } else{
                maxKid=2*i;
                kmax = rightKid;      
	    }
	} else if (n==2*i-1) {
            leftKid = (Integer)numbers.elementAt(2*i-1);
            maxKid=2*i-1;
            kmax = leftKid;
	}
        if (kmax > node.intValue()) {
            Integer kid;
            if (maxKid == 2*i-1)
                kid = (Integer)numbers.elementAt(2*i-1);
            else
                kid = (Integer)numbers.elementAt(2*i);
            numbers.setElementAt(kid,i-1); 
            numbers.setElementAt(node, maxKid);
            siftDown(numbers,n, maxKid+1);
	}    
    } 
    
    /**
     * Depth-first walk of adjacency from number that appends each reachable index once, with
     * series serving as the visited set. The start is added only if some path leads back to it.
     */
    public void collectReachable(Integer number, Vector series) {
    	Vector children = (Vector)adjacency.elementAt(number);
    	for (int index = 0; index < children.size(); index++) { 
    	    Integer currentNumber = (Integer)children.elementAt(index); 
    	    if (!series.contains(currentNumber) ) {
    		series.addElement(currentNumber);
    		collectReachable(currentNumber, series);
    	    }
    	}
    }
    
    /**
     * Sorts Integers ascending in place. It builds a max heap over positions 0 to size-1, then
     * repeatedly swaps the top to the end and re-sifts a heap one shorter. For [3,1,2] the heap is
     * already built, and the swaps give [2,1,3] and then [1,2,3]. Empty and single-element vectors
     * are left as they are.
     */
    public void heapSort(Vector numbers) {
        Integer temp;
        int i;
	int n = numbers.size() - 1;
        i=(n+1)/2;
        while (i>0) {
            siftDown(numbers,n, i);
            i--;
	}
        i=n;
        while (i>0) {
	    temp=(Integer)numbers.elementAt(0);
            Integer n_num = (Integer)numbers.elementAt(i);
            numbers.setElementAt(temp,i);
            numbers.setElementAt(n_num,0);
            siftDown(numbers,i-1,1);
            i--;
	}
    }
    
    /**
     * Recomputes the dependents in the order given. A point on a curve equal to the dragged element is
     * skipped, since its position was just set.
     */
    public void refreshList(CurveBase element, Vector indexes) { 
	int number;
    	for (int index = 0; index < indexes.size(); index++) { 
    	    number = ((Integer)indexes.elementAt(index)).intValue();
    	    CurveBase elementi = (CurveBase)elements.elementAt(number); 
	    if (!(elementi instanceof Point2)
		|| !((Point2)elementi).attached
		|| elementi != element)
    		elementi.reset();
    	}
    }
    
    /**
     * Moves element from (x1,y1) to (x2,y2), given in screen pixels and turned into figure
     * coordinates by subtracting the origin. It then resets the dependents listed in indexes.
     * Shift selects dragSnapped instead of drag. Non-movable elements and a stopped applet skip
     * the move but still refresh.
     */
    public void moveElement(CurveBase element, int x1, int y1, int x2, int y2, Vector indexes) {
	if (element instanceof Point2 && element.movable) {
	    Point2 point = (Point2)element; 
	    if (point.attached) { 
        	// Points on a curve are projected onto it (parentCurve) instead of being moved freely.
        	point.parentCurve.projectPoint((double)x2-originX, (double)y2-originY, point);
    	    } else { 
    	    	if (element.movable && !stopped) { 
		    if (snapDrag)
			element.dragSnapped(x1-originX,y1-originY,(double)x2-originX,(double)y2-originY);
		    else 
			element.drag(x1-originX,y1-originY,(double)x2-originX,(double)y2-originY);
    	    	}  
	    }
    	} else {
    	    if (element.movable && !stopped) {
		if (snapDrag)
		    element.dragSnapped(x1-originX,y1-originY,(double)x2-originX,(double)y2-originY);
		else 
		    element.drag(x1-originX,y1-originY,(double)x2-originX,(double)y2-originY);
	    }
    	}
    	
    	// Labels, Handles attached to an element, have no dependents to refresh.
    	if ( !(element instanceof Handle) || ((Handle)element).parentElement == null ) {
    		refreshList(element, indexes); 
    	}
    }
    
    /**
     * Sets the cursor on the enclosing Frame that init found.
     */
    private void setCursorType(int type) {
	frame.setCursor(Cursor.getPredefinedCursor(type));
    }
    
    /**************************************************************************/
    /*                              Managing borders                          */
    /**************************************************************************/
    int borderWidth = 1;
    /**
     * Border and background colors from the bordercolor and bgcolor parameters.
     */
    Color borderColor;
    Color bgColor = Color.white;
    Image cursorImage;
    /**
     * Background file name, kept for the error message.
     */
    String missingBackground;
    Image backgroundImage;

    /**************************************************************************/
    /*                              System Clipboard                          */
    /**************************************************************************/
  
    Clipboard clipboard = null;
    
    /**
     * Ends a press. It handles controller hits or click actions, restores colors, and applies a
     * pending language to every CabriJava applet in the page. It also ends momentary modes,
     * finishes a new spring, clears the selection and sets the cursor.
     */
    public void onRelease(int x, int y, int clicks) {
	idle = true;
    	if (!initializing) { 
	    if (autoControl) {
		lastClickTime = new Date().getTime();
		showTip = false;
	    } 
	    popupTrigger=false;
	    tooltip = "";
	    // Tests whether the pointer is in the controller strip, the bottom BUTTON_SIZE pixels
	    // inside the border. buttonHover 1 is the animation icon, 2 the slider, and 3 + (x -
	    // toolbarStart)/16 a button; for example x - border = toolbarStart + 20 gives 4.
	    if (autoControl && (x >= borderWidth && y < appletSize.height-borderWidth)
		&& (x <= appletSize.width - borderWidth && y >= appletSize.height-borderWidth-BUTTON_SIZE)  )  {
		overController = true;
		if (x <= appletSize.width-borderWidth) { 
		    int xButton = x - borderWidth;
		    if ( xButton < ICON_SIZE) 
			buttonHover = 1;
		    else if (xButton <= toolbarStart)
			buttonHover = 2;
		    else 
			buttonHover = 3 + (xButton - toolbarStart) / BUTTON_SIZE;
		} else {
		    buttonHover = 0;
		}
	    } else {
		// A single click toggles springsMoving after 100 ms; a second click stops that thread and
		// toggles the controller instead.
		Thread clickAction = new DelayedAction(this, 100, new Callback() {
		    public void fire(){
			if (constructions.size() > 0) 
			    if (!dragged) 
				springsMoving = !springsMoving;
		    }
		});
		if (clicks == 1) { 
		    clickAction.start();
		} else if (clicks>1) {
		    clickAction.stop();
		    if (controllerVisible) 
			autoControl = ! autoControl;
		    else
			autoControl = false;
		    // A double click leaves every mode, rewinds the springs, and clears traces by
		    // redrawing the background. It toggles the springs unless the bar is now shown.
		    mode = 0;
		    if (repaintCount > 0)
    			undoDrag();
		    if (mode != 6) { 
			drawBackground();
		    } 
		    if (constructions.size() > 0) 
			if (!autoControl)
			    springsMoving = !springsMoving;
		} 
	    } 
	    // Undoes the blinking colors.
	    for (int i = 0; i < savedColors.size(); i++) {
		Color color = (Color)savedColors.elementAt(i);
		((CurveBase)visibleElements.elementAt(i)).setColor(color);
	    }
	    // Blinking and the menu choice end unless a choice is pressed and something is still
	    // hovered.
	    if (pressedElement == null || hoverElement == null) { 
		blinkingPoints = false;
		pressedElement = null;
	    } 
			     
	    // A language chosen in the popup menu is loaded here and pushed to every other CabriJava
	    // applet that the context lists.
	    if (!pendingLanguage.equals(language)) {  
		language = pendingLanguage; 
		loadLanguage(language);
		CabriJava current;
		for (Enumeration appletEnum = appletContext.getApplets(); appletEnum.hasMoreElements(); ) {
		    Applet applet = (Applet)appletEnum.nextElement();
		    if (applet != this && applet instanceof CabriJava){
			current = (CabriJava)applet;
			current.language = language;
			current.loadLanguage(language);
		    }
		} 
	    } 
	    // Slider, back and forward (modes 2 to 4) last only while the button is held.
	    if (mode >= 2 && mode <= 4) { 
		mode = 0;
	    }
	    if (mode == 7 && draggingNew) { 
		Construction construction = (Construction)this.constructions.lastElement();  
		draggingNew = false;
		// A spring whose x plus y distance is 5 pixels or less is dropped, so a plain click in
		// spring mode does not leave one. For example, an origin at (10,10) released at (12,13)
		// gives 2 + 3 = 5, so that spring is removed.
		if (Math.abs(construction.origin.posX - x + originX) 
		    + Math.abs(construction.origin.posY - y +originY) > 5) {
		    construction.tip.posX = x - originX;
		    construction.tip.posY = y - originY ; 
		    construction.update();
		    if ( construction.element instanceof Point2 && ((Point2)construction.element).attached
			 || construction.element instanceof DependentPoint
			 || construction.element instanceof Path
			 || construction.element instanceof Arc && !(construction.element instanceof LabelElement)
			 || construction.element instanceof Handle && ((Handle)construction.element).mode == 1 ) 
			construction.start();
		} else { 
		    constructions.removeElementAt(constructions.size() - 1);
		    repaintCount = 0;
		}
	    }

	    // The next press rebuilds the selection; onDrag only uses it while dragPending is set.
	    selection = null;
	    // With a menu open (menuIndex above 0), hoverElement survives the release.
	    if (menuIndex < 1) { 
		hoverElement=null;
	    }  
	    menuIndex=-1;
	    pointCount=0;
			
	    // Shows the default cursor over the bar, the hand for panning, and the crosshair
	    // otherwise.
	    if (autoControl && (x >= borderWidth && y < appletSize.height-borderWidth)
		&& (x <= appletSize.width - borderWidth && y >= appletSize.height-borderWidth-BUTTON_SIZE)  )
		setCursorType(Cursor.DEFAULT_CURSOR);
	    else if (mode != 5 && (mode != 0 || !rightButton))
		setCursorType(Cursor.CROSSHAIR_CURSOR);
	    else 
		setCursorType(Cursor.HAND_CURSOR);
    	} 
    }
				
    //-----------------------------------------------------------------------------------
				
    public void onPress(int x, int y, int clicks) {
      // Starts a press. Inside the controller strip it picks a mode from the button under x.
      // Elsewhere, depending on mode, it opens popups, toggles tracing, adds or removes springs,
      // prepares a drag of hoverElement (found earlier by move) or starts panning.
      idle = false;
      dragged = false;
      lastClickX = x;
      lastClickY = y;
      if (autoControl) {
	lastClickTime = new Date().getTime();
	showTip = false;
      } 

      if ( autoControl && (x >= borderWidth && y < appletSize.height-borderWidth)
	   && (x <= appletSize.width - borderWidth && y >= appletSize.height-borderWidth-BUTTON_SIZE) ) { 
	toolDrag = false; 
	// Pressing the active button again sets mode back to 0.
	int modeSave = mode;
	mode = 0;
	int xButton = x - borderWidth;
	if ( xButton < ICON_SIZE) {
	  mode = 1;
	} else if (xButton <= toolbarStart) {
	  mode = 2;
	  // Grabbing the knob within 10 pixels left of sliderPos keeps that offset. Elsewhere the knob
	  // jumps so that it ends 5 pixels right of the pointer. The knob stays between 27 and
	  // toolbarStart.
	  if (xButton < sliderPos && xButton > sliderPos - 10)
	      sliderDelta = sliderPos - xButton;
	  else
	      sliderDelta = 5;
	  sliderPos = xButton + sliderDelta;
	  if (sliderPos > toolbarStart) {
	      sliderPos = toolbarStart;    
	      sliderDelta = 0;
	  } else if ( sliderPos < 27 ) { 
	      sliderPos = 27;
	      sliderDelta = 0; 
	  } 
	  // Rounds to the nearest step, the inverse of the sliderPos formula. With visibleCount 10,
	  // toolbarStart 302 and sliderPos 137 it gives (10 * 110 + 137) / 275 = 4.
	  stepIndex = (this.visibleCount * (this.sliderPos - 2*ICON_SIZE + 5) + (this.toolbarStart - 2*ICON_SIZE + 5)/2) / (this.toolbarStart - 2*ICON_SIZE + 5);
	} else { 
	  mode = 3 + (xButton - toolbarStart) / BUTTON_SIZE;
	} 
	if (modeSave == mode) { 
	  mode = 0;
	} else { 
	  if (mode != 6)
	    drawBackground();
	  if (mode == 8) { 
	    // Download asks for confirmation only when the figure came from a file or zip, and the
	    // system is Windows or the URL is not a file: URL.
	    if (this.textLength == 0 && (osName.indexOf("Win")>-1 || figureUrl.toString().indexOf("file:")==-1) ) {
	      setCursorType(Cursor.HAND_CURSOR);
	      showConfirm(messages.getString("download"), 2, messages.getString("really"));
	    } else { 
	      mode = 0;
	    }
	  } else if (mode == 3) {  
	    this.stepIndex--;
	    if (stepIndex < 0) {
		this.stepIndex = 0;
	    }
	    this.sliderPos = stepIndex * (this.toolbarStart - 2*ICON_SIZE + 5) / this.visibleCount  + 2*ICON_SIZE - 5;
	  } else if (mode == 4) { 
            ++stepIndex;
            if (stepIndex > visibleCount) {
		stepIndex = visibleCount;
	    }
	    this.sliderPos = stepIndex * (this.toolbarStart - 2*ICON_SIZE + 5) / this.visibleCount  + 2*ICON_SIZE - 5;
	  } else if (mode == 7 && constructions.size() > 0) {
	      // Pressing the spring button resets every spring to its start.
	      repaintCount = 0;
	      for (int i = 0; i < constructions.size(); i++) {
		  ((Construction)constructions.elementAt(i)).reset();
	      }
	      return;
	  }
	}
      } else if (popupTrigger && menuIndex <= 0) { 
          // On a popup click, picks the first enabled element within 5 pixels of the pointer. A
          // later point replaces it when the first pick is not a point.
          hoverElement = null;
	  boolean graphicObject = false;
          for (int i = 0; i < stepIndex; i++) {
              CurveBase element = (CurveBase)visibleElements.elementAt(i);
              if (element.enabled && element.containsPoint(x-originX, y-originY, 5) &&
		  (!graphicObject || !(hoverElement instanceof Point2) && element instanceof Point2)) {
		  graphicObject = true;
		  hoverElement = element;
	      } 
          }
          // With the bar active, copies "typeName number " (the 1-based number) to the clipboard.
          // For a ValueElement, its text then replaces that in the clipboard.
          if (hoverElement!=null && mode != 7 && tooltip.equals("") && autoControl)  { 
              tooltip = hoverElement.typeName+" "+(elements.indexOf(hoverElement)+1)+" ";
	      if (clipboard != null) { 
		  StringSelection contents = new StringSelection(tooltip);
		  clipboard.setContents(contents, contents);
		  if (hoverElement instanceof ValueElement ) {
		      contents = new StringSelection(((ValueElement)hoverElement).text);
		      clipboard.setContents(contents, contents);
		  } 
	      }
	  } else if (this.constructions.size() > 0 && mode == 7 && this.springPickAllowed) {
	      // In spring mode the copied note uses the spring parameter's own format, such as
	      // "segment 4 pos 20,30 size 10,10 ", with pixels converted to tenths of a unit. That
	      // text can therefore be pasted into the parameter.
	      for (int i = 0; i < constructions.size(); i++) {
		  Construction construction = (Construction)this.constructions.elementAt(i);
		  Segment segment =  new Segment(construction.origin, construction.tip);
		  if (segment.containsPoint(x-originX, y-originY, 5)) { 
		      CurveBase target = construction.element;
		      this.tooltip = target.typeName+" "+(elements.indexOf(target)+1);
		      if (!(target instanceof Point2 )) { 
			  tooltip += " pos "+(int)(construction.origin.posX * 10 / this.scale)+ 
			      ","+(int)(construction.origin.posY * 10/ this.scale);
		      } 
		      this.tooltip += " size "+(int)((construction.tip.posX - construction.origin.posX) * 10 / this.scale) + 
			  ","+(int)((construction.tip.posY - construction.origin.posY)* 10 / this.scale)+" ";
		      if (clipboard != null) { 
			  StringSelection contents =  new StringSelection(tooltip);
			  clipboard.setContents(contents, contents);
		      } 
		      break;
		  }
	      }
          }

      } else if (mode != 5 && (mode != 0 || !rightButton)) {
	  // Trace mode toggles tracing of the hovered element; values and handles cannot be traced.
	  if (mode == 6 && menuIndex < 1) { 
              if (hoverElement != null && !(hoverElement instanceof ValueElement) && !(hoverElement instanceof Handle)) { 
		  hoverElement.traced = !hoverElement.traced;
	      } 
	  } else if (mode == 7 && menuIndex < 1) {  
	      // Spring mode removes every spring within 10 pixels of the press, and i-- revisits the
	      // shifted index. If none was hit, a press on a movable element starts a new spring that
	      // update draws to the pointer. The element must not be a Path, nor a Handle unless its
	      // mode is 1.
	      int position = -1;
	      if (constructions.size() > 0) {
		  for (int i = 0; i < constructions.size(); i++) {
		      Construction construction = (Construction)this.constructions.elementAt(i);
		      Segment segment =  new Segment(construction.origin, construction.tip);
		      if (segment.containsPoint(x - originX, y - originY, 10)) { 
			  position = i;
			  if (construction.running) {
			      runningCount--;
			  } 
			  constructions.removeElementAt(i--);
		      } 
		  } 
	      }
	      if (position == -1 && hoverElement != null && hoverElement.movable && 
		  !(hoverElement instanceof Path) &&
		  (!(hoverElement instanceof Handle) || ((Handle)hoverElement).mode == 1)) { 

		  pointerX = x; 
		  pointerY = y;
		  draggingNew = true; 
		  Construction construction; 
		  Vector deps = null;
		  // An existing spring on the same element is replaced, and its drawables go to the new
		  // spring.
		  for (int i = 0; i < constructions.size(); i++) {
		      construction = (Construction)this.constructions.elementAt(i);
		      if (construction.element.equals(hoverElement)) {
			  if (construction.running) {
			      runningCount--;
			  }
			  deps = construction.drawables; 
			  constructions.removeElementAt(i);
			  break;
		      } 
		  } 
		  Point2 point0;
		  // A non-point is grabbed through a point at the pointer linked to it; a point uses its
		  // own position.
		  if (! ( hoverElement instanceof Point2 )) {
		      point0 = new Point2(x - originX, y - originY);
		      point0.link(hoverElement, 0L);
		  }
		  else {
		      point0 = new Point2(((Point2)hoverElement).posX, ((Point2)hoverElement).posY);
		  } 
		  constructions.addElement(new Construction(hoverElement, point0, 
							    new Point2(), deps, this));
		  return;
	      }
	  } else if (hoverElement != null) {
	      // Drag setup: the offset records where the drag starts, minus the handle offset for
	      // Handles.
	      setCursorType(Cursor.HAND_CURSOR);
	      if (hoverElement instanceof Handle) { 
		  dragOffsetX = x - (int)((Handle)hoverElement).offsetX;
		  dragOffsetY = y - (int)((Handle)hoverElement).offsetY;
	      } else { 
		  dragOffsetX = x;
		  dragOffsetY = y;
	      } 
	      dragPending = true; 
	      pressedElement = null;
	      blinkingPoints = false;
	      // A label attached to a parent element is moved without building a selection.
	      if (hoverElement instanceof Handle && (((Handle)hoverElement).parentElement != null)) {  
		  return;
	      } 
	      // With several candidates under the pointer, the press shows a menu instead of dragging.
	      // Label texts are cut to 5 characters plus "...".
	      if (menuIndex>0 && mode != 7) {
		  // build the labels of the selection menu
		  for (int counter = 0; counter <= menuIndex; counter++) {
		      CurveBase menuItem = buttonElements[counter]; 
		      if (!menuItem.useLabel)
			  buttonLabels[counter] = messages.getString(menuItem.typeName);    
		      else 
			  buttonLabels[counter] = menuItem.label; 
		      if (menuItem.labelHandle != null) { 
			  String labelText = menuItem.labelHandle.text;
			  if (labelText.length() > 5) { 
			      labelText = labelText.substring(0,5) + "...";
			  } 
			  buttonLabels[counter] = buttonLabels[counter] + " " + labelText ;
		      } 
		  }
		  dragPending = false;
		  return;
	      } 
	      // Collects the dependents of the pressed element in ascending index order for
	      // moveElement, and the pinned points among them, which must not move.
	      selection=new Vector();
	      selectedPoints=new Vector();
	      collectReachable(Integer.valueOf(Integer.toString(elements.indexOf(hoverElement))),selection);  
	      heapSort(selection);
	      CurveBase elementi;
	      for (int counter = 0; counter < selection.size(); counter++) { 
		  Integer index = (Integer)selection.elementAt(counter);
		  elementi = (CurveBase)elements.elementAt(index.intValue());
		  if (elementi instanceof Point2 && elementi.pinned)
		      selectedPoints.addElement(elementi);
	      } 
	  } else {
	      // A single press on empty space starts blinking the movable points, showing what can be
	      // dragged.
	      if (!blinkingPoints && clicks == 1) {
		  for (int counter = 0; counter < stepIndex; counter++) {
		      CurveBase element = (CurveBase)visibleElements.elementAt(counter);
		      if (element.movable && element instanceof Point2) {
			  element.setColor(Color.white);
		      }
		  }
		  blinkingPoints = true;
	      }
	      dragPending = false;
	      hasHover = false;
	  } 
      } else {
	  // Panning starts here; dragStart is the pointer in figure coordinates.
	  toolDrag = true;
	  dragStartX = x - originX;
	  dragStartY = y - originY;
	  setCursorType(Cursor.HAND_CURSOR);
      }
    }
    
    //-----------------------------------------------------------------------------------
				
    public void onEnter(int x, int y) {
      // Restarts the thread and sets the cursor for the area the pointer entered.
      getAppletContext().showStatus("Cabri Java version 1.0.1 © 1998-2001 by Example Geometry Lab see http://www.geometry-lab.example/applet");
      stopped=false;
      pointerX = x; 
      pointerY = y;
      if (!initializing) {
	  if ( controllerVisible && autoControl && y >= appletSize.height-borderWidth-BUTTON_SIZE) { 
	      setCursorType(Cursor.DEFAULT_CURSOR); 
	  } else if ( hoverElement != null && hoverElement.movable  ) {
	      setCursorType(Cursor.HAND_CURSOR);
	  } else {
	      setCursorType(Cursor.CROSSHAIR_CURSOR);
	  } 
	  start();
      }
    }
				
    public void onExit(int x, int y) {
      // Clears the hover and tooltip, marks the applet stopped and stops the thread, so nothing
      // animates or drags while the pointer is outside.
      hasHover = false;      
      showTip = false;
      pointerX = x; 
      pointerY = y;
      this.repaint();
      if (!initializing) {
	  setCursorType(Cursor.DEFAULT_CURSOR); 
      }      
      stopped=true;			
      stop();
    }
				
    /**
     * Drags during loading, outside the applet, or begun as popups are ignored.
     */
    public void onDrag(int x, int y) {
      if (initializing || stopped) return;

      pointerX = x; 
      pointerY = y;
      if (popupTrigger)
        return;

      if (autoControl) {
	lastClickTime = new Date().getTime();
	showTip = false;
      } 
      // The slider drag keeps working within 20 pixels above or below the strip, with the same
      // clamp and rounding as onPress.
      if ( mode == 2 && y < appletSize.height-borderWidth+20 && y >= appletSize.height-borderWidth-BUTTON_SIZE-20) {
	sliderPos = x - borderWidth + sliderDelta;
	if (sliderPos > toolbarStart) {
	    sliderPos = toolbarStart;    
	    sliderDelta = 0;
	} else if ( sliderPos < 27 ) { 
	    sliderPos = 27;
	    sliderDelta = 0; 
	} 
	stepIndex = (this.visibleCount * (this.sliderPos - 2*ICON_SIZE + 5) + (this.toolbarStart - 2*ICON_SIZE + 5)/2) / (this.toolbarStart - 2*ICON_SIZE + 5);
	if (!initializing)  
	    setCursorType(Cursor.DEFAULT_CURSOR);
      } else if (mode != 5 && (mode != 0 || !rightButton) || !toolDrag) {
          // Covers everything except panning: the pressed element moves only if onPress prepared a
          // drag.
          if (mode != 6 && mode != 7 && hoverElement != null && dragPending) {
	      // Saves the pinned points' positions, and the pressed point's position, parameter and
	      // angle, so that a refused move can be undone.
	      double[] oldX = new double[selectedPoints.size()];
	      double[] oldY = new double[selectedPoints.size()];
	      boolean moved = false;
	      Point2 pressed = hoverElement instanceof Point2 ? (Point2)hoverElement : new Point2();
	      double pressedX = pressed.posX, pressedY = pressed.posY, pressedParameter = pressed.parameter;
	      double pressedAngle = pressed instanceof ParamPoint ? ((ParamPoint)pressed).angle : 0;
	      if (selectedPoints.size() != 0) { 
		  for (int j=0;j< selectedPoints.size(); j++){
		      Point2 p0 = (Point2)selectedPoints.elementAt(j);
		      oldX[j] = p0.posX;
		      oldY[j] = p0.posY;
		  }
	      } 
	      moveElement(hoverElement, dragOffsetX, dragOffsetY, x, y, selection);

	      // a fixed point that moved means the drag is not allowed
	      if (selectedPoints.size() != 0) { 
		  for (int j=0;j< selectedPoints.size(); j++){
		      Point2 p0 = (Point2)selectedPoints.elementAt(j);
		      if (   (p0.posX != oldX[j])
			  || (p0.posY != oldY[j])) { 
			  moved = true;
			  break;
		      }
		  }
	      } 
              if (moved) { 
		  // The drag is refused when a fixed point moved: the element moves back the same way, and
		  // a pressed point goes back where it was.
		  moveElement(hoverElement, x, y, dragOffsetX, dragOffsetY, selection);
		  if (pressed == hoverElement) {
		      pressed.posX = pressedX;
		      pressed.posY = pressedY;
		      pressed.parameter = pressedParameter;
		      if (pressed instanceof ParamPoint) ((ParamPoint)pressed).angle = pressedAngle;
		      refreshList(pressed, selection);
		  }
		  return;
	      }
	      // The move was accepted, so the next event moves on from this position.
	      dragged = true;
	      if (hoverElement instanceof Point2 && hoverElement.movable) { 
		  Point2 p0 = (Point2)hoverElement;
		  if (p0.attached) {
		      // The next move starts from the point's new position on its curve.
		      dragOffsetX = (int)Math.round(p0.posX);
		      dragOffsetY = (int)Math.round(p0.posY);
		  } else {
		      if (hoverElement.movable && !stopped) {
			  dragOffsetX = x;
			  dragOffsetY = y;
		      } 
		  } 
	      } else { 
		  if (hoverElement.movable && !stopped) {
		      if (hoverElement instanceof Handle) {
			  dragOffsetX = x - (int)((Handle)hoverElement).offsetX;
			  dragOffsetY = y - (int)((Handle)hoverElement).offsetY;
		      } else { 
			  dragOffsetX = x;
			  dragOffsetY = y;
		      } 
		  } 
	      } 

	      // Any accepted drag resets the springs and blocks spring picking.
	      if (constructions.size() > 0) {
		  this.repaintCount = 0;
		  springPickAllowed = false;
		  for (int i = 0; i < constructions.size(); i++) {
		      ((Construction)constructions.elementAt(i)).reset();
		  }
	      } 
	  }
	  hasHover = false;	
      } else {
	  // Panning keeps the grabbed figure point under the pointer. Pressing at x 100 with originX 0
	  // stores dragStartX 100; dragging to 130 then sets originX to 30.
	  originX = x - dragStartX;
	  originY = y - dragStartY;    
      }
    }
    
    /**
     * Runs on each pointer move. Over the controller it records which button is under the pointer.
     * Elsewhere it finds hoverElement among the first stepIndex visible elements within 5 pixels,
     * and fills buttonElements with overlapping candidates for the selection menu.
     */
    public void move(int x, int y) {
	overController = false;
	showTip = false;
	pointerX = x; 
	pointerY = y;
	if (autoControl) {
	    lastClickTime =new Date().getTime();
	    showTip = false;
	} 
	if (autoControl && (x >= borderWidth && y < appletSize.height-borderWidth)
             && (x <= appletSize.width - borderWidth && y >= appletSize.height-borderWidth-BUTTON_SIZE)  )  {
	    hasHover = false;
	    overController = true;
	    if (x <= appletSize.width-borderWidth) { 
		int xButton = x - borderWidth;
		int hover;
		if ( xButton < ICON_SIZE) 
		    hover = 1;
		else if (xButton <= toolbarStart) 
		    hover = 2;
		else 
		    hover = 3 + (xButton - toolbarStart) / BUTTON_SIZE;
		if (hover != buttonHover) { 
		    buttonHover = hover;
		}
	    } else {
		buttonHover = 0;
	    }
	    if (!initializing)  	
		setCursorType(Cursor.DEFAULT_CURSOR);
	} else if (mode != 5 && (mode != 0 || !rightButton)) {
	    if (initializing) {
		return;
	    }
	    // While a menu choice is pressed and still under the pointer, it stays the hover element.
	    if ( pressedElement == null ||
		 !(pressedElement.containsPoint(x - originX, y - originY, 5))) { 
		CurveBase element; 
		hoverElement = null;
		boolean notInMenu;
		menuIndex=-1;
		pointCount=0;
		for (int i = 0; i < stepIndex; i++) {
		    element = (CurveBase)visibleElements.elementAt(i);
		    if (element.enabled) {
			if (element.containsPoint(x-originX, y-originY, 5)) { 
			    // Left out of the menu are fixed non-points (outside trace and spring modes),
			    // handles, constraints and values.
			    notInMenu = !element.movable && !(element instanceof Point2) && mode != 6 && mode != 7;
			    notInMenu = notInMenu || element instanceof Handle || element instanceof GeometricConstraint || element instanceof ValueElement;
			    // The first hit, or a later hit while the current one cannot move, takes over. If
			    // it belongs in the menu, it restarts the menu at slot 0.
			    if (hoverElement==null || (!hoverElement.movable && mode != 6 && mode != 7) ) {
				hoverElement = element;
				if (!notInMenu) {
				    menuIndex=0;
				    buttonElements[menuIndex]=element;
				    if (element instanceof Point2)
					pointCount++;
				} 
			    } else if (! (hoverElement instanceof Point2)) {
				// Over a non-point, a point restarts the menu at slot 0, and other candidates are
				// appended.
				if (!notInMenu){
				    if (element instanceof Point2) { 
					pointCount++;
					menuIndex=0;
				    } else {
					menuIndex++;
				    }
				    buttonElements[menuIndex] = element;
				    hoverElement = element;
				}
			    } else if (element instanceof Point2 && !notInMenu && element.movable) {
				// Over a point, only further movable points are appended.
				hoverElement = element; 
				pointCount++;
				menuIndex++;
				buttonElements[menuIndex] = element;
			    } 
			} else if (mode != 7 && !element.pinned && element.labelHandle != null
				   && element.labelHandle.containsPoint(x-originX,y-originY,5) ) {
			    // Outside spring mode, the label of an unpinned element can be hovered on its own,
			    // and its Handle becomes hoverElement.
			    hoverElement = element.labelHandle;
			} else  if (!(element instanceof Handle) && element.containsPoint(x-originX, y-originY, 5)){
			    if (hoverElement == null 
				|| (!(hoverElement instanceof Point2)
				    && element instanceof Point2) ) {
				hoverElement = element;
			    } 
			} 	
		    }
		}
	    } else { 
		hoverElement = pressedElement;
	    } 
	    hasHover = hoverElement != null;
	    if ( !initializing && hoverElement != null && hoverElement.movable ) {
		setCursorType(Cursor.DEFAULT_CURSOR);
	    } else {
		setCursorType(Cursor.CROSSHAIR_CURSOR);
	    }
	} else {
	    setCursorType(Cursor.HAND_CURSOR);
	}
	// Figure coordinates of the pointer, used to place the hint.
	mouseX = x - originX;
	mouseY = y - originY;
    }        

    /**************************************************************************/
    /*                           Utilities                                    */
    /**************************************************************************/
    
  private void drawBackground(){
      // Erases traces in backImage by tiling the background image, or by filling the area inside
      // the border with bgColor.
      if (backgroundImage != null){
	  for (int x = borderWidth; x < appletSize.width-1-borderWidth;x += backgroundImage.getWidth(null)) {
	      for (int y = borderWidth; y < appletSize.height-1-borderWidth; y+= backgroundImage.getHeight(null)){
		  backGraphics.drawImage(backgroundImage, x, y, this);
	      }
	  } 
      } else {
	  backGraphics.setColor(bgColor);
	  backGraphics.fillRect(borderWidth, borderWidth, 
				appletSize.width - 2*borderWidth,
				appletSize.height - 2*borderWidth);
      } 
  }
				
    /**************************************************************************/
    /*                             Controller                                 */
    /**************************************************************************/
    
    int toolbarStart = 48;
    int repaintCount = 0;
    int sliderPos; 
    int sliderDelta; 
    int buttonHover = 0;
    int mode = 0;
    boolean idle = true; 
    long lastClickTime; 

    // draws a menu item; returns true when the pointer is over it
    private boolean drawMenuItem(String text, int x, int y, Color color, int width, boolean hilite) {
	// Draws one menu row from tiles: icon 17 on the left, 18 repeated, and 19 on the right. When
	// hilite is set and the pointer is over the row, icons 22 to 24 are used instead. A text 40
	// pixels wide gives adjustedWidth 44 and itemCount 3, so 48 pixels: left, one middle, right.
	int state = 0;
	int adjustedWidth=Math.min(width+4,appletSize.width-2*borderWidth);
	// The row's top is 18 pixels above y.
	int yOfItem=y-ICON_SIZE-2;
	int itemCount=adjustedWidth/BUTTON_SIZE+1;
	int offsetX=0;
	// The row is centred on x, but pushed inside the left border, or right-aligned against the
	// right border, when it would cross them.
	if (x - adjustedWidth/2 < borderWidth) {
	  offsetX = borderWidth + 1;
	} else if (x + BUTTON_SIZE*itemCount/2 >= appletSize.width - borderWidth ) {  
	  offsetX = appletSize.width - borderWidth - BUTTON_SIZE*itemCount;
	} else {
	  offsetX = x - adjustedWidth/2;
	} 
	int xMenu=offsetX;
	offscreenGraphics.setColor(Color.lightGray);
	offscreenGraphics.drawLine(offsetX-1,yOfItem,offsetX-1,yOfItem+ICON_SIZE-1);
	if (hilite && pointerX >= offsetX-1 && pointerX < offsetX + itemCount*BUTTON_SIZE
	    && pointerY>yOfItem && pointerY<yOfItem+ICON_SIZE-1 )
		state = 5; 
	offscreenGraphics.drawImage(icons[17+state], offsetX, yOfItem, this);
	offsetX += BUTTON_SIZE;
	if (itemCount>2) {
		for (int i=2;i<itemCount;i++) {
			offscreenGraphics.drawImage(icons[18+state], offsetX, yOfItem, this);
			offsetX += BUTTON_SIZE;
		}
		offscreenGraphics.drawImage(icons[19+state], offsetX, yOfItem, this);
	}
	else offscreenGraphics.drawImage(icons[19+state], offsetX, yOfItem, this);
	offscreenGraphics.setColor(color);
	// The text is centred over the tiles, with its baseline 11 pixels below the row top.
	offscreenGraphics.drawString(text, xMenu+(itemCount*BUTTON_SIZE-adjustedWidth)/2+2, yOfItem+11);
	return state == 5; 
    } 

    /**
     * Draws the controller bar and its tooltip, the popup note, and, while a button is held,
     * either the selection menu or the language menu. The bar layout must match the hit tests in
     * onPress, move and onRelease.
     */
    private void paintControls() {
        int offsetX;
        if (autoControl) {               
            offscreenGraphics.setColor(Color.lightGray);
	    offscreenGraphics.drawLine(borderWidth, appletSize.height-borderWidth-ICON_SIZE, borderWidth, appletSize.height);
	    // The left icon toggles animation (2 or 3). The track from x 17 to toolbarStart uses icon
	    // 4 at its start, 5 in between and 6 at its end, with the knob (7, or 8 while dragged)
	    // ending at sliderPos.
	    offsetX = 17;
	    int y = appletSize.height-borderWidth-ICON_SIZE;
	    if ( mode != 1)
		offscreenGraphics.drawImage(icons[2], borderWidth + 1, y, this);
	    else
		offscreenGraphics.drawImage(icons[3], borderWidth + 1, y, this);
	    if (offsetX < toolbarStart) {
		offscreenGraphics.drawImage(icons[4], borderWidth+offsetX, y, this);
		offsetX += BUTTON_SIZE; 
		while (offsetX < toolbarStart - BUTTON_SIZE) { 
		    offscreenGraphics.drawImage(icons[5], borderWidth+offsetX, y, this);
		    offsetX += BUTTON_SIZE; 
		}
		offscreenGraphics.drawImage(icons[6], borderWidth+toolbarStart - BUTTON_SIZE, y, this); 
		if (mode != 2) 
		    offscreenGraphics.drawImage(icons[7], borderWidth+sliderPos - BUTTON_SIZE, y, this);
		else 
		    offscreenGraphics.drawImage(icons[8], borderWidth+sliderPos - BUTTON_SIZE, y, this);
		offsetX = toolbarStart;
	    }
	    // Six buttons for modes 3 to 8 follow at 16-pixel steps, each drawing the second icon of
	    // its pair while its mode is active.
	    if ( mode != 3) {
		offscreenGraphics.drawImage(icons[9], borderWidth+offsetX, y, this);
	    } else {
		offscreenGraphics.drawImage(icons[10], borderWidth+offsetX, y, this);
	    }
	    offsetX += BUTTON_SIZE;
	    if ( mode != 4) {
		offscreenGraphics.drawImage(icons[11], borderWidth+offsetX, y, this);
	    } else {
		offscreenGraphics.drawImage(icons[12], borderWidth+offsetX, y, this);
	    }
	    offsetX += BUTTON_SIZE;
	    if ( mode != 5) {
		offscreenGraphics.drawImage(icons[13], borderWidth+offsetX, y, this);
	    } else {
		offscreenGraphics.drawImage(icons[14], borderWidth+offsetX, y, this);
	    }
	    offsetX += BUTTON_SIZE;
	    if ( mode != 6) {
		offscreenGraphics.drawImage(icons[15], borderWidth+offsetX, y, this);
	    } else {
		offscreenGraphics.drawImage(icons[16], borderWidth+offsetX, y, this);
	    }
	    offsetX += BUTTON_SIZE;
	    if ( mode != 7) {
		offscreenGraphics.drawImage(icons[20], borderWidth+offsetX, y, this);
	    } else {
		offscreenGraphics.drawImage(icons[21], borderWidth+offsetX, y, this);
	    }
	    offsetX += BUTTON_SIZE;
	    if ( mode != 8) {
		offscreenGraphics.drawImage(icons[0], borderWidth+offsetX, y, this);
	    } else {
		offscreenGraphics.drawImage(icons[1], borderWidth+offsetX, y, this);
	    }
	    offsetX += BUTTON_SIZE; 
	    // The tooltip text is the bundle entry for modeNames[buttonHover - 1].
	    if (showTip && buttonHover > 0 && buttonHover < 9) { 
		offscreenGraphics.setColor(Color.black);
		String hint = messages.getString(modeNames[buttonHover-1]); 
		drawMenuItem(hint,pointerX,pointerY,Color.black, fontMetrics.stringWidth(hint), false);
	    }
	    if (popupTrigger && !tooltip.equals("") ) {
		drawMenuItem(tooltip,lastClickX,lastClickY,Color.black, fontMetrics.stringWidth(tooltip), false);
	    } 
	}
                
        if (!idle) {
            // All labels are measured so that every row gets the same width. The row under the
            // pointer becomes pressedElement and hoverElement and starts blinking. The early
            // return keeps the language menu from being drawn over it.
            if (menuIndex>0 && mode != 7) {
                int maximum = 0;
                int counter;
                for (counter=0; counter<=menuIndex; counter++) {
                    if (fontMetrics.stringWidth(buttonLabels[counter])>maximum)
                        maximum=fontMetrics.stringWidth(buttonLabels[counter]);
                }				    
                pressedElement = null;
                hoverElement = null;
		blinkingPoints=false;
                for (counter=0; counter<=menuIndex; counter++) {
		  if (drawMenuItem(buttonLabels[counter],lastClickX,lastClickY+15*counter,
				   buttonElements[counter].color, maximum,true)) {
		    pressedElement = hoverElement=buttonElements[counter];
		    blinkingPoints = true;
                  }
                }
                return;
            }
	    // Shows the language menu on a popup over empty space in mode 0, with rows 15 pixels
	    // apart. It is shifted up by 16 × ((position of the current code - 1) / 2) pixels; a code
	    // at character 4 moves it up 16. Missing bundles are grey, and pendingLanguage is reset
	    // every frame, so it only holds the row under the pointer.
	    if (popupTrigger && hoverElement == null && mode == 0) {
		pendingLanguage = language;
		for (int i = 0; i < languageCodes.length()/2; i++) {
		  Color color;
		  if (languageAvailable[i]) { 
		    color = Color.black;
		  } else {
		    color = Color.gray;
		  }
		  if (drawMenuItem(languageCodes.substring(2*i,2*i+2),
				   lastClickX,lastClickY-16*((languageCodes.indexOf(language)-1)/2)+15*i, 
				   color, 16, true)) { 
		    pendingLanguage = languageCodes.substring(2*i,2*i+2);
		  } 
		}
	    }
	}                             
    }    
            
    //-----------------------------------------------------------------------------------

    public void showError(String mess, int lines, String what) {
	// Always prints the message. Only the first error also opens a MessageDialog, so a cascade of
	// parse errors gives a single dialog.
	System.out.println(mess);              
	if (!errorShown) {
	    centerDialog(new MessageDialog((Frame)frame,mess,lines),
			 what);
	    errorShown=true;
	} 
    }
				
    /**
     * Asks before downloading; the dialog receives this applet to act on the answer.
     */
    private void showConfirm(String mess, int lines, String what) {
        centerDialog(new ConfirmDialog((Frame)frame,mess,lines,this), what);
    }

    /**
     * Centres the packed dialog over the frame, or aligns it to the frame's corner on any axis
     * where the dialog is larger. A frame of 800 by 600 at (100, 50) and a dialog of 200 by 100
     * give (400, 300).
     */
    public void centerDialog(Dialog d, String what) {
	int xFrame = 0, yFrame = 0;
	d.setTitle(what);
	d.pack();
	Point location = frame.getLocationOnScreen();   
	Dimension size = frame.getSize();
	Dimension dialSize = d.getSize();	
	if (size.width > dialSize.width)  
	  xFrame = (size.width - dialSize.width) / 2 + location.x;
	else xFrame = location.x; 
	if (size.height > dialSize.height)  
	  yFrame = (size.height - dialSize.height) / 2 + location.y; 
	else yFrame = location.y;
	d.setLocation(xFrame ,yFrame);
	d.setVisible(true);
	requestFocus();	
    }

				
    /**
     * Opens the figure stream, either plain or the zip entry named figureInArchive, and checks the
     * "Figure CabriII" header. It sets platform, encoding and scale, reads macro definitions and
     * the window, then parses element lines until readLine returns null. Errors show a single
     * dialog and set figureUrl to null, which makes init skip step, trace and spring unless input
     * text was given.
     */
    private void loadFigure(String figureInArchive) {
      try { 
        boolean found = false;
        ZipEntry zipEntry = null;
        ZipInputStream figureZipInputStream = null;
	if (figureUrl != null) {
	    try {
            URLConnection figureConnection = figureUrl.openConnection();
            figureConnection.setUseCaches(true);
            String name = figureUrl.getFile();
            // A file name ending in .zip (in any case), or a requested entry, switches to the zip
            // reader.
            if (figureInArchive == null && name.toLowerCase().lastIndexOf(".zip") != name.length() - 4)
		reader = new DataInputStream(figureConnection.getInputStream());
            else {
              found = false;
              figureZipInputStream= new ZipInputStream( new BufferedInputStream(figureConnection.getInputStream()));
              zipEntry = null;
              while(!found) { 
                // Directories are skipped, and entries are compared by their name after the last
                // "/". A null figureInArchive takes the first file.
                while ((zipEntry = figureZipInputStream.getNextEntry())!=null){
                  if (!zipEntry.isDirectory())
                    break;
                }
                if (zipEntry == null)
                  break;
                name = zipEntry.getName();
                if (name.lastIndexOf("/") > -1) {
                  name=name.substring(name.lastIndexOf("/") + 1,
				      name.length());
		}
                if (figureInArchive == null || name.equals(figureInArchive)) {
                  found = true;
                  reader = new DataInputStream(figureZipInputStream);
                  break;
                }
              }
              if (!found) {
           	showError("Zipfile : figure not found in "+figureUrl,1,"Zipfile error");
		figureUrl = null;
		return;
	      }
	    }
            } catch (SecurityException e) {
		showError("SecurityException\n"+"Figure file not in the folder of CabriJava archive", 2, "SecurityException");
		figureUrl = null;
		return;
	    }
	}
        line = readLine();
        prevChar = lastChar;
	do {
	  if (textLength == 0) { 
	    lastChar = reader.read();
	  } else {
	    lastChar = figureBuffer.charAt(readIndex++);
	  }
	} while ((char)lastChar == 0 ) ;
            
	// prevChar holds the first line's terminator, and the loop reads the next non-zero character.
	// A CR followed by LF sets crlf, which readLine uses to drop the LF after each CR.
	crlf = (char)prevChar == 13 && (char)lastChar == 10;
	lf = (char)lastChar == 10;
        tokenizer = new StringTokenizer(line == null ? "" : line, " ,:\"");
        if (!tokenizer.hasMoreTokens()) { 
	  showError("Empty Cabri figure file\n"+figureUrl, 2, "Empty figure file");
          return;
        }
        token = tokenizer.nextToken();
	if (!token.equals("Figure") && ! token.equals("FIGURE")) {
	  showError("Invalid figure\n"+figureUrl, 2, "Invalid figure ");
	  return;
	}
	token = tokenizer.nextToken();
	if (!token.equals("CabriII")) {
	  showError("Invalid figure : not a Cabri II file \n"+figureUrl, 2, "Invalid figure");
	  return;
        }
        token = tokenizer.nextToken();
        token = tokenizer.nextToken();
	// The fourth header token names the platform. MS-Windows sets its own unitScale; MacOS, or a
	// token starting with "1", selects Mac characters and scale 30. Anything else uses scale 30,
	// and DOS also selects DOS characters.
	if (token.equals("MS-Windows")) { 
	  macOsFigure = false;
	  dosEncoding = false;
	  unitScale = 37.795275590551;
	  scale = unitScale; 
	} else if (token.equals("MacOS") || token.startsWith("1")) { 
	  macOsFigure = true;
	  dosEncoding = false;
	  macStyle = true;
	  unitScale = 30;
	  scale = unitScale; 
	} else { 
	  unitScale = 30;
	  scale = unitScale; 
	  if (token.equals("DOS")) { 
	    macOsFigure = false;
	    dosEncoding = true;
	  } 
	} 
	// When the platform token starts with "1", it already is the version.
	if (!token.startsWith("1"))
	  version=tokenizer.nextToken();
	else
	  version=token;
        // An optional token overrides the scale; text that is not a number keeps the scale just
        // chosen.
        if (tokenizer.hasMoreTokens()){ 
          token = tokenizer.nextToken();
	  double  check = 0;
	  try { 
	    check = (new Double(token)).doubleValue() ;
	  } catch (NumberFormatException e) {
	    check = unitScale;
	  } finally {  
	    unitScale = check;
	    scale = unitScale;
	  } 
	} 
	// The number of lines skipped before the section line depends on the source: one more for
	// input text, and one more for CR LF files.
	if (textLength != 0) {
	  this.line = readLine();
	} 
        if (crlf) {
	  this.line = readLine();
	} 
        this.line = readLine();
        tokenizer = new StringTokenizer(line, " ,:\"");
        token = tokenizer.nextToken();
        // "Used" opens the macro section. Two lines are skipped, definitions are read until a line
        // starts with "Figure", and then two more lines are skipped.
        if (token.equals("Used")){
          macros=new Vector();
          line = readLine();
          line = readLine();
          tokenizer = new StringTokenizer(line, " ,:\"");
          token = tokenizer.nextToken();
          while (!token.equals("Figure")) {
            parseMacroDef();
            tokenizer = new StringTokenizer(line, " ,:\"");
            token = tokenizer.nextToken();
          }
          line = readLine();
          line = readLine();
          tokenizer = new StringTokenizer(line, " ,:\"");
          token = tokenizer.nextToken();
        }
        // The Window line gives the figure corner, scaled with origin 0.
        if (token.equals("Window")){
	  token = tokenizer.nextToken();
	  token = tokenizer.nextToken();
	  token = tokenizer.nextToken();
	  windowX=scaleValue(token, 0);
	  token = tokenizer.nextToken();
          token = tokenizer.nextToken();
	  windowY=scaleValue(token, 0);
	  line = readLine();
        }
        boolean end = false;
        while (line!=null && !end){
	  tokenizer = new StringTokenizer(line, " ,:\"");
          currentElement = new ElementRecord(this); 
	    
          if (tokenizer.hasMoreTokens()) {
            // A line starting with a number begins an element, and "Ma" begins a macro call. A
            // quoted line is a text label that may span several lines, followed by its position
            // and box size and then the element's number line.
            if (!line.startsWith("\"")){
	      token = tokenizer.nextToken();
	      currentElement.text="";
	      try {  
		currentElement.number = (new Double(token)).doubleValue();
		currentElement.quoted = false;
	      } catch (NumberFormatException e) {
		// Any other non-numeric line is replaced by the next line, which the loop below tokenizes.
		if (token.equals("Ma")) {
		  parseMacroCall();
		} else {  
		  line = readLine();
		  tokenizer = new StringTokenizer(line, " ,:\"");
		}
	      }
	    } else {
	      currentElement.text = readLabel();
	      line = line.substring(line.lastIndexOf("\""));
	      tokenizer = new StringTokenizer(line, " ,:\"");
	      currentElement.quoted = true;
	      token = tokenizer.nextToken();
	      token = tokenizer.nextToken();
	      // After the closing quote, one skipped token precedes the x, y pair and another precedes
	      // the width, height pair.
	      currentElement.posX = Integer.parseInt(token);
	      token = tokenizer.nextToken();
	      currentElement.posY = Integer.parseInt(token);
		  
	      token = tokenizer.nextToken();
	      token = tokenizer.nextToken();
	      currentElement.boxWidth = Integer.parseInt(token);
	      token = tokenizer.nextToken();
	      currentElement.boxHeight = Integer.parseInt(token);
	      line = readLine();
	      if (line != null) {
		tokenizer = new StringTokenizer(line, " ,:\"");
		token = tokenizer.nextToken();
		currentElement.number = (new Double(token)).doubleValue();
	      }
	    }
	    // Each remaining token is a type tag. parseElement reads the rest of the record from the
	    // following lines, then create builds the element from the TYPE_CODES position, and attach
	    // is called with any non-null result.
	    while (tokenizer.hasMoreTokens() && !end) {
	      token = tokenizer.nextToken();
	      currentElement.type = token;

	      end = parseElement();
	      if (!end) {
                int index = TYPE_CODES.indexOf(currentElement.type);
                if (index == -1) { 
                  end = true;
		  showError(messages.getString("unsupported") + "  :\n" + currentElement.type, 2, messages.getString("notyet") );
                  break;
                }
                CurveBase element = currentElement.create(index); 
                if (element != null) { 
                  currentElement.attach(element);
                }
              }
	    }
          }
          line = readLine();
        }
        if (textLength == 0)
	  reader.close();
        if (figureZipInputStream != null)
	  figureZipInputStream.close();
        elements.trimToSize();
        adjacency.trimToSize();
	elementTypes = null;
	elementArgs = null;
	elementCodes = null;
        if (macros != null)
          macros.trimToSize();
        // Label offsets are scaled by scale / originalScale; for example, 45 / 30 = 1.5 turns an
        // offset of 10 into 15.
        if ( scaled) {
            double ratio = this.scale / originalScale;
            for (int i = 0; i < elements.size(); i++) {
		CurveBase element = (CurveBase)elements.elementAt(i);
		if (element.labelHandle != null) { 
		    element.labelHandle.offsetX = element.labelHandle.offsetX * ratio;
		    element.labelHandle.offsetY = element.labelHandle.offsetY * ratio;
		} 
            } 
        }        
      } catch (FileNotFoundException e){
        showError( "Missing Cabri figure file\n"+figureUrl , 2, "Missing figure file");
        figureUrl = null;
      } catch (Exception e){          
        // currentElement is null if the failure comes before the element loop.
        showError((currentElement == null ? "" : currentElement.number+" "+currentElement.type+" ")+e+"\n"+token+" "+line, 2, "Illegal data");
        figureUrl = null;
        try {
          if (reader != null)
            reader.close();
        } catch (Exception x) {}
      }
    }
				
    /**
     * Reads one line from reader or figureBuffer, skipping zero characters and stopping at CR or
     * LF. Bytes 128 to 255 go through macChars (Mac figures read from a stream), dosChars or
     * winChars, and codes of 256 or more are dropped. A stream line stops at 4096 characters.
     * Errors open the error dialog and return the text read so far.
     */
    public String readLine(){
        char[] lineChars = new char[BUFFER_SIZE];
        int n = 0;
        try {
	      do {
		if (textLength == 0) { 
		  lastChar = reader.read();
		} else {
		  lastChar = figureBuffer.charAt(readIndex++);
		  if (readIndex >= textLength)
		    return null;
		}
	      } while ((char)lastChar == 0 ) ;
              // With CR LF endings the previous call stopped at the CR, so a leading LF is skipped
              // here.
              if (textLength == 0 && (char)lastChar == 10 && crlf) {
		do {
		  lastChar =  reader.read();
		} while ((char)lastChar == 0 ) ;
	      } 
	      while ((n < BUFFER_SIZE && textLength == 0 && lastChar > -1)
		|| (textLength != 0 && readIndex < textLength - 1) ) {
		  if ((char)lastChar == 13 || (char)lastChar == 10)
		      break;
		  if (lastChar >= 0 && lastChar < 256) { 
		      // For example, byte 0xE9 in a Windows figure becomes winChars[0x69].
		      if (lastChar >= 128) {
			  if (macOsFigure && textLength == 0) {
			      lineChars[n++] = macChars[lastChar-128];
			  } else if (dosEncoding) { 
			      lineChars[n++] = dosChars[lastChar -128];
			  } else { 
			      lineChars[n++] = winChars[lastChar -128];
			  } 
		      } else { 
			  lineChars[n++] = (char)lastChar;
		      }
		  } 
		  do {
		    if (textLength == 0) { 
		      lastChar = reader.read();
		    } else {
		      lastChar = figureBuffer.charAt(readIndex++);
		    }
		  } while ((char)lastChar == 0 ) ;
	      }
	      // End of input returns null, which ends loadFigure's element loop.
	      if (textLength == 0 && lastChar == -1 ||
		  (textLength != 0 && readIndex >= textLength))
		  return null;
        } catch(Exception e) {
            showError("Illegal data in Cabri file \n ("+e+")", 2, "Illegal data");
        }
        return new String(lineChars, 0, n);
    }	 
				
    /**
     * Collects a quoted label that may span lines. Lines are joined with newlines until one holds
     * a closing quote followed by a comma; then the opening quote is dropped and each doubled
     * quote becomes one. The line "a""b", 1 yields a"b.
     */
    private String readLabel(){
        int index;
        String label="";
        try {
            boolean end=false;
            while (!end){
		index=line.lastIndexOf("\",");
		// Two quotes and a comma after another character are an escaped quote followed by a comma
		// inside the text, so reading goes on to the next line.
		if ( index == -1 || ( index > 1 && line.substring(index-1, index).equals("\"") && !line.substring(index-2,index-1).equals("\"") ) ) {
		    label=label.concat(line);
		    label=label.concat("\n");
		    line=readLine();
		} else {
		    label=label.concat(line.substring(0,index));
		    end=true;
		}   
            }
            String tempText="";
            label=label.substring(1);
            index=label.indexOf("\"\"");
            while (index!=-1){
		tempText=tempText.concat(label.substring(0,index+1));
		if (label.length()>index+1)
		    label=label.substring(index+2);
		else
		    label="";
		index=label.indexOf("\"\"");
            }
            label=tempText.concat(label);
        } catch(Exception e) {
            showError("Label not supported form\n ("+e+")", 2, "Illegal element");
        }
        return label;
    }
				
    /**
     * A trailing "_" marks a repeating decimal. The last character is repeated until the token has
     * 16 characters, not counting a leading minus, so "0.3_" becomes "0.3333333333333333".
     */
    public double parseNumber(String text) {
	if (text.endsWith("_")) {
	    String newToken = text.substring(0, text.length() - 1);
	    StringBuffer bufferToken = new StringBuffer(newToken);
	    int digitCount = newToken.length();
	    if (newToken.startsWith("-"))
		digitCount--;
	    for (int i = 1; i < 17 - digitCount; i++) {
		bufferToken.append(bufferToken.charAt(bufferToken.length() - 1));
	    }
	    text = bufferToken.toString();
	}
	return new Double(text).doubleValue();
    }
		
    /**
     * Converts figure units to pixels and subtracts an origin; "2" with scale 30 and origin 0
     * gives 60.
     */
    public double scaleValue(String text, double curOrigin) {
	return parseNumber(text)*scale - curOrigin;
    }

				
    /**************************************************************************/
    /*                          Parsing the figure file                       */
    /**************************************************************************/
    
    private void parseMacroCall(){
        // Reads a "Ma" line. The macro name runs from character 4 up to ", Const", and each
        // following triple gives an input element and a code. The method finds the definition
        // (built-ins first), asks applyMacro for the method start, and sets up macroMap, macroBase
        // and the other per-call fields that parseElement uses.
        int j,k;
        try{  
            // A new call drops the previous call's state.
            if (currentMacro!=null) {
                macroElements=null;
                macroArgs=null;
                currentMacro=null;
                currentElement.isNew=false;
            }
            macroElements=new Vector();
            macroArgs=new Vector();
            token = tokenizer.nextToken(",:");
	    int macroNameEnd = this.line.indexOf(", Const");
            String macroName = this.line.substring(4, macroNameEnd);
            token = tokenizer.nextToken(" ,:");
            while (!token.equals("Const"))
                token = tokenizer.nextToken(" ,:");
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken(" ,:");
                j=Integer.parseInt(token);
                token = tokenizer.nextToken(" ,:");
                token = tokenizer.nextToken(" ,:");
                int q=Integer.parseInt(token);
                k=j-1; 
                // Third numbers above 127 are folded down by 255 and 127, then packed above bit
                // 16. Element 5 with 130 gives 3, so k = (3 << 16) + 4 = 196612, from which
                // resolveMacroArgs later reads code 2 and element 4.
                if (q>127) {
                    if (q>255)
                        q-=255;
                    if (q>127)
                        q-=127;
                    k=(q<<16)+k;
                }
                macroArgs.addElement(new Integer(k));
                macroElements.addElement(elements.elementAt(j-1));
            }
            lastIndex = elements.size() - 1;
            boolean found=false;            
            for (int i=0; i<macroDefinitions.size(); i++) {
                if (((MacroDef)macroDefinitions.elementAt(i)).name.equals(macroName)){
                    found=true;
                    currentMacro = (MacroDef)macroDefinitions.elementAt(i);
                }
            }            
            if (!found) {
                for (int i=0; i<macros.size() && !found; i++) {
                    if (((MacroDef)macros.elementAt(i)).name.equals(macroName)) {
                        found=true;
                        currentMacro = (MacroDef)macros.elementAt(i);
                    }
                }
            }
            if (!found) {
                showError("Unknown Macro "+macroName,1,"Illegal macro");
            } 
            // applyMacro returns the start of the chosen method inside definition.
            macroOffset = currentMacro.applyMacro(this); 
	    macroCount = 0;
	    macroInputCount = Integer.parseInt((String)currentMacro.definition.elementAt(macroOffset));
	    macroCommandCount = Integer.parseInt((String)currentMacro.definition.elementAt(macroOffset + 1));
	    macroMap = new int[macroCommandCount];
	    macroMapPos = 0;
	    int subElementCount = 0;
            Vector subElementCounts = (Vector)currentMacro.definition.elementAt(macroOffset+4);
            for (int i=0; i<subElementCounts.size(); i++) {
                subElementCount += ((Integer)subElementCounts.elementAt(i)).intValue();
	    }
            // For the built-in Vector Sum, 3 inputs and 2 + 2 + 0 sub-elements give macroBase 7,
            // and macroPos starts at 3, just past the input types.
            macroBase = macroInputCount + subElementCount;
	    macroPos = macroInputCount;
            // A labelled output of 0 is treated as 1.
            labelledOutput = ((Integer)currentMacro.definition.elementAt(macroOffset+3)).intValue();
            if (labelledOutput == 0)
                labelledOutput++;
        } catch(Exception e) {
            showError("Macro "+currentElement.number+" not supported form\n ("+e+")", 2, "Illegal macro");
        }
    }
				
    /**
     * Maps a color code by its position in the code string, and cases that share a color fall
     * through empty blocks. A code that is not found (position -1), or sits at an unlisted
     * position, gives black.
     */
    private Color parseColor(String colorCode){
        String colors = "WYORPVBBllBlGdGBrdBrGrlGrdGrwhltpkkipagpatskbplmredkoyegrygrspgcydobblblvmadepmrnsabgorolvolddkgmegligmsgtealsgrobnvyindmeoprpmvrcrsgC0g80g40bk"; 
        Color color = Color.black; 
        try{
            switch (colors.indexOf(colorCode)){
            case 0: {}
            case 28: {color=Color.white; break;}
            case 1: {}
            case 53: {color=Color.yellow; break;}
            case 2: {color=PALETTE[2]; break;}
            case 3: {color=PALETTE[3]; break;}
            case 4: {color=PALETTE[4]; break;}
            case 5: {color=PALETTE[5]; break;}
            case 6: {}
            case 141: {color=Color.black; break;}
            case 7: {color=PALETTE[6]; break;}
            case 9: {color=PALETTE[7]; break;}
            case 12: {color=PALETTE[8]; break;}
            case 13: {color=PALETTE[9]; break;}
            case 15: {color=PALETTE[11]; break;}
            case 17: {color=PALETTE[10]; break;}
            case 20: {color=PALETTE[13]; break;}
            case 22: {color=PALETTE[12]; break;}
            case 25: {color=PALETTE[14]; break;}
            case 30: {color=new Color(0xffb6c1); break;}
            case 33: {color=new Color(0xf0e68c); break;}
            case 36: {color=new Color(0x98fb98); break;}
            case 39: {color=new Color(0xafeeee); break;}
            case 42: {color=new Color(0x87ceeb); break;}
            case 45: {color=new Color(0xdda0dd); break;}
            case 48: {color=Color.yellow; break;}
            case 50: {color=new Color(0xff8c00); break;}
            case 55: {color=new Color(0xadff2f); break;}
            case 58: {color=Color.green; break;}
            case 60: {color=new Color(0x00ff7f); break;}
            case 63: {color=Color.cyan; break;}
            case 65: {color=new Color(0x1e90ff); break;}
            case 68: {color=Color.blue; break;}
            case 70: {color=PALETTE[16]; break;}
            case 73: {color=Color.magenta; break;}
            case 75: {color=PALETTE[18]; break;}
            case 78: {color=PALETTE[19]; break;}
            case 81: {color=PALETTE[20]; break;}
            case 84: {color=PALETTE[21]; break;}
            case 87: {color=PALETTE[22]; break;}
            case 90: {color=PALETTE[23]; break;}
            case 93: {color=PALETTE[24]; break;}
            case 96: {color=PALETTE[25]; break;}
            case 99: {color=PALETTE[26]; break;}
            case 102: {color=PALETTE[27]; break;}
            case 105: {color=PALETTE[28]; break;}
            case 108: {color=PALETTE[29]; break;}
            case 111: {color=PALETTE[30]; break;}
            case 114: {color=PALETTE[31]; break;}
            case 117: {color=PALETTE[32]; break;}
            case 120: {color=PALETTE[33]; break;}
            case 123: {color=PALETTE[34]; break;}
            case 126: {color=PALETTE[35]; break;}
            case 129: {color=PALETTE[36]; break;}
            case 132: {color=Color.lightGray; break;}
            case 135: {color=Color.gray; break;}
            case 138: {color=Color.darkGray; break;}
            default : {color=Color.black; break;}
            }				
        } catch(Exception e) {
            showError("Color "+currentElement.number+" not supported form\n ("+e+")", 2, "Illegal color");
        }
        return color;        
    }
    
    /**
     * Builds the pending macro rows listed in args (macroData offsets, ascending) as hidden
     * elements, in order. Each new index goes into macroMap and into numArgs at the same position.
     * Every negative argument of record, which is minus a row offset, is then replaced by the
     * index built for that row. args and numArgs must pair up by position once both are sorted.
     */
    private  void buildMacro(ElementRecord record, Vector args, Vector numArgs) {
	ElementRecord element = new ElementRecord(this); 
	int macroArg; 
	for ( int i = 0; i < args.size(); i++) {
		int inputPos = ((Integer)args.elementAt(i)).intValue();
		element.type=(String)macroData.elementAt(inputPos);
		element.code=Long.parseLong((String)macroData.elementAt(inputPos+3));
		element.argCount = Integer.parseInt((String)macroData.elementAt(inputPos+4));
                element.extraArg = Integer.parseInt((String)macroData.elementAt(inputPos+5));
                // Tr rows take extraArg 4 unless the figure came from MacOS, as in parseElement.
                if (element.type.equals("Tr") && !macOsFigure) {
                    element.extraArg = 4;
                }
                // A Formula row keeps its formula text after its arguments and the "F" marker.
                if (element.type.equals("Formula")) {
                    element.formula=(String)macroData.elementAt(inputPos+7+element.argCount);
                }
                element.args = new Vector();
		for (int j=0; j<element.argCount; j++) {
		    macroArg =((Integer)macroData.elementAt(inputPos+6+j)).intValue();
		    // Input arguments unpack a code from macroArgs' high bits; row arguments use the index
		    // already built.
		    if (macroArg < macroBase) { 
			int objNumber = (((Integer)macroArgs.elementAt(macroArg)).intValue());
			long highPart = objNumber >> 16; 
			if (highPart > 0) {
			    element.code = highPart - 1;
			    objNumber %= 0x10000;
			} 
			element.args.addElement(new Integer(objNumber)); 
		    } else {
			element.args.addElement(new Integer(macroMap[macroArg - macroBase])); 
		    }
		}
                CurveBase newElement = element.create(TYPE_CODES.indexOf(element.type)); 
                element.shown = false;
                if (newElement != null) {
                    element.attach(newElement);
		} 
		// numArgs holds macro argument numbers on entry and element indexes on exit.
		int output = ((Integer)numArgs.elementAt(i)).intValue();
		numArgs.setElementAt(new Integer(elements.size()-1), i);
		macroMap[output - macroBase] = elements.size() -1;
	}
	for (int i = 0; i < record.args.size(); i++) { 
	    int outpNumber = ((Integer)record.args.elementAt(i)).intValue();
	    if (outpNumber < 0) {
		int pos =  args.indexOf(new Integer(-outpNumber));
		record.args.setElementAt(numArgs.elementAt(pos), i); 
	    }
	} 
    } 

    /**
     * Adds a pending row (by offset) and its argument number to refs and numArgs once. It then
     * follows those of the row's arguments that name still-pending rows, so buildMacro gets every
     * row the current element needs.
     */
    private void  collectMacroDeps(int currentNumber, int offset, Vector refs, Vector numArgs) {
      if ( !refs.contains(new Integer(offset) )) {
	refs.addElement(new Integer(offset));
	numArgs.addElement(new Integer(currentNumber));
	int argCount = Integer.parseInt((String)macroData.elementAt(offset+4));
	for (int i=0; i<argCount; i++) {
	  currentNumber =((Integer)macroData.elementAt(offset+6+i)).intValue();
	  if (currentNumber >= macroBase) {
	    int nb = macroMap[currentNumber - macroBase];
	    if (nb < 0) { 
	      collectMacroDeps(currentNumber, -nb, refs, numArgs);
	    } 
	  } 
	} 
      } 
    }

  private int findMacroIndex(ElementRecord record) {
    // index of a recorded command with the same type, reference and arguments
    Vector macAdd;
    int result = -1;
    // Searches newest first and returns the first entry with the same type, code and Integer
    // arguments in order, or -1. Only Integer entries of the stored list are compared, and a match
    // needs the last stored entry to be an Integer that agrees.
    for (int i = elementTypes.size() - 1; i >= 0; i--) {
      if (((String)elementTypes.elementAt(i)).equals(record.type) &&
	  ((Long)elementCodes.elementAt(i)).longValue() == record.code) {
	macAdd = (Vector)elementArgs.elementAt(i);
	int compCount = 0; 
	for (int j = 0; j < macAdd.size(); j++) {
	  if ((macAdd.elementAt(j) instanceof Integer)) {
	    Integer arg = (Integer)macAdd.elementAt(j); 
	    Integer compArg = (Integer)record.args.elementAt(compCount); 
	    if (arg.intValue() != compArg.intValue()) { 
	      break; 
	    } 
	    compCount++; 
	    if (j == macAdd.size() - 1) {  
	      result = i;
	      break;
	    } 
	  }
	}
	if (result != -1) {
	  return result;
	} 
      } 
    }
    return result;
  } 

    /**
     * Turns the argument numbers of the row at macroPos into element numbers for element.args.
     * Inputs come from macroArgs and built rows from macroMap. A pending row is resolved
     * recursively first: a new row equal to an existing element reuses that element; otherwise it
     * is queued with collectMacroDeps, and its argument stays negative for buildMacro to replace.
     */
    private void resolveMacroArgs(ElementRecord element, Vector refs, Vector numArgs) {
	Vector currentElementArgs = new Vector();
	int currentNumber, objNumber, offset;
	for (int i=0; i<element.argCount; i++) {
	    currentNumber = ((Integer)macroData.elementAt(macroPos+6+i)).intValue();
	    if (currentNumber < macroBase) { 
		objNumber = (((Integer)macroArgs.elementAt(currentNumber)).intValue());
		long highPart = objNumber >> 16;
		if (highPart > 0) {   
		    element.code = highPart - 1;
		    objNumber %= 0x10000;
		}
		currentElementArgs.addElement(new Integer(objNumber));
	    } else {
		offset = macroMap[currentNumber - macroBase];
		if (offset < 0) {
		    // command not built yet: resolve it first
		    ElementRecord buffer = new ElementRecord(this); 
		    // macroPos is borrowed for the nested row and restored afterwards.
		    int positionSave = macroPos;
		    macroPos = -offset; 
		    buffer.isNew = macroData.elementAt(macroPos+2).equals("1");
		    buffer.type=(String)macroData.elementAt(macroPos);
		    buffer.code=Long.parseLong((String)macroData.elementAt(macroPos+3));
		    buffer.argCount = Integer.parseInt((String)macroData.elementAt(macroPos+4));
		    resolveMacroArgs( buffer, refs, numArgs); 
		    objNumber = -1;
		    if (buffer.isNew) { 
			objNumber = this.findMacroIndex(buffer);  
		    } 
		    if (objNumber == -1) { 
			collectMacroDeps(currentNumber, macroPos, refs, numArgs); 
		    } else { 
			offset = objNumber;
			macroMap[currentNumber - macroBase] = offset;
		    } 
		    macroPos = positionSave;	
		}
		currentElementArgs.addElement(new Integer(offset)); 
	    }
	}
	element.args = currentElementArgs;		
    }
    
    /**
     * Reads an element record after its type tag: the header numbers, the style line (through
     * parseStyle) and the construction line of arguments. For a macro output it takes the type,
     * code and arguments from the macro rows instead, after building hidden intermediate rows, and
     * advances macroPos and macroMap. A true result ends loadFigure's loop.
     */
    private boolean parseElement() {
        boolean result=false;
	int currentNumber;
        try{
	  boolean inMacro = currentElement.type.equals("Ma");
	  if ( inMacro ) {
 	    boolean isLabel = currentElement.quoted; 
	    currentElement.quoted = false;  
	    token = tokenizer.nextToken();
	    token = tokenizer.nextToken();
	    token = tokenizer.nextToken();
	    // The macro output number follows a two-character prefix in the third token.
	    currentElement.index = Integer.parseInt(token.substring(2));
	    lastToken ="";
	    // The first output of a call loads the row list.
	    if (macroCount == 0){  
	      macroData =(Vector)currentMacro.definition.elementAt(macroOffset+5);      
	    } 
	    // skip the commands preceding this element
	    while (currentElement.index - macroCount > 1){ 
		// Skipped rows stay pending, stored as a negative offset, so resolveMacroArgs can build
		// them if a later row needs them. macroCount counts the new outputs passed over.
		macroMap[macroMapPos]=-macroPos;
		macroMapPos++;
		currentElement.isNew=macroData.elementAt(macroPos+2).equals("1");
		currentElement.argCount = Integer.parseInt((String)macroData.elementAt(macroPos+4));
		if (macroData.elementAt(macroPos).equals("Formula")){
		    macroPos += 2;
		} 
		macroPos += 6 + currentElement.argCount; 
	        if (currentElement.isNew) {
		  macroCount++;
		}
            }
            // build the intermediate commands
            while (macroData.elementAt(macroPos+2).equals("0") ) {  
		    // Rows with second flag "0" are hidden intermediates, built now, before the output row
		    // they lead to.
		    currentElement.type = (String)macroData.elementAt(macroPos);
		    currentElement.code = Long.parseLong((String)macroData.elementAt(macroPos+3));
		    currentElement.argCount = Integer.parseInt((String)macroData.elementAt(macroPos+4));
		    currentElement.extraArg = Integer.parseInt((String)macroData.elementAt(macroPos+5));
		    if (currentElement.type.equals("Tr") && !macOsFigure) {
			currentElement.extraArg = 4;
		    }
		    if (currentElement.type.equals("Formula")) 
        	    {  
			currentElement.formula = (String)macroData.elementAt(macroPos + 7 + currentElement.argCount);
		    }
		    Vector currentMacroArgs = new Vector();
		    Vector inputIndexes = new Vector();
		    resolveMacroArgs(currentElement, currentMacroArgs, inputIndexes); 
		    if ( currentMacroArgs.size() > 0)  {
			heapSort(currentMacroArgs); 
			heapSort(inputIndexes); 
			buildMacro(currentElement, currentMacroArgs, inputIndexes); 
		    } 
		    int currentElementIndex = TYPE_CODES.indexOf(currentElement.type);
		    currentElement.isNew = false; 
		    CurveBase newElement = currentElement.create(currentElementIndex); 
		    currentElement.shown = false;
		    if (newElement != null) {
		      currentElement.attach(newElement);
		    } 
		    // Records the built index for this row.
		    macroMap[macroMapPos] = elements.size() -1;
		    macroMapPos++;
		    if (macroData.elementAt(macroPos).equals("Formula")) {
			macroPos += 2;
		    } 
		    macroPos += 6 + currentElement.argCount; 
	    } 
	    currentElement.quoted = isLabel; 
	    // Now at the row for this output.
	    currentElement.type = (String)macroData.elementAt(macroPos);
	    TYPE_CODES.indexOf(currentElement.type);
	    currentElement.code = Long.parseLong((String)macroData.elementAt(macroPos+3));
	    currentElement.argCount = Integer.parseInt((String)macroData.elementAt(macroPos+4));
	    macroCount = currentElement.index;
	    // Locus takes its code from the file line rather than from the row.
	    if (currentElement.type.equals("Locus")) {
		token = tokenizer.nextToken();
		currentElement.code = Long.parseLong(token);
	    } 
	    token = tokenizer.nextToken();
	    token = tokenizer.nextToken();
	    currentElement.extraArg = Integer.parseInt(token);
	    if (currentElement.type.equals("Tr") && !macOsFigure) {
		currentElement.extraArg = 4;
	    }
	    if (currentElement.type.equals("Formula")) 
	    {   
		currentElement.formula = (String)macroData.elementAt(macroPos + 7 + currentElement.argCount);
	    }
	  } else {
	    // A plain element ends any macro call in progress.
	    if (currentMacro!=null) {
		macroElements=null;
		macroArgs = null;
		currentMacro=null;
		currentElement.isNew=false;
	    }
	    // The header gives the code, a skipped token, the argument count, another skipped token
	    // and the extra argument.
	    token = tokenizer.nextToken();
	    currentElement.code = Long.parseLong(token);
	    token = tokenizer.nextToken();
	    token = tokenizer.nextToken();   // arg count
	    currentElement.argCount = Integer.parseInt(token);
	    token = tokenizer.nextToken();
	    token = tokenizer.nextToken();
	    currentElement.extraArg = Integer.parseInt(token);
	    if (currentElement.type.equals("Tr") && !macOsFigure) {
		currentElement.extraArg = 4;
	    }
	  }
	  line = readLine();
	  tokenizer = new StringTokenizer(line," ,:\"");
	  token = tokenizer.nextToken();
	  parseStyle(token);
	  // In macros, rows whose type ends with "?" have no construction line to read.
	  if (inMacro && currentElement.type.endsWith("?")) {
	     token = "";
	  } else { 
	      line = readLine();
	      tokenizer = new StringTokenizer(line," ,:\"");
	      if (tokenizer.hasMoreTokens())
		  token = tokenizer.nextToken();
	      else 
		  token = "";
	  } 
	  lastToken = token;
	  currentElement.args = new Vector();
	  // Macro arguments come from the rows, and pending rows are built first. macroPos then moves
	  // past this row, and its map entry is set to elements.size(), the index the element gets
	  // once loadFigure attaches it.
	  if (inMacro) {
	      Vector currentMacroArgs = new Vector();
	      Vector inputIndexes = new Vector();
	      resolveMacroArgs(currentElement, currentMacroArgs, inputIndexes); 
	      if (currentMacroArgs.size() > 0)  {
		  heapSort(currentMacroArgs); 
		  heapSort(inputIndexes); 
		  buildMacro(currentElement, currentMacroArgs, inputIndexes); 
	      }
	      if (macroPos < macroData.size() && macroData.elementAt(macroPos).equals("Formula")) {
		  macroPos += 2;
	      } 
	      macroPos += 6 + currentElement.argCount; 
	      macroMap[macroMapPos]= elements.size();
	      macroMapPos++;
	      currentElement.isNew = true;  
	  } 
            
	  // "Const" lists 1-based element numbers, stored 0-based, until "Val" or "TP".
	  if (token.equals("Const")) {
	      boolean loop = true;
	      while (loop) { 
		  token = tokenizer.nextToken();
		  if (token.equals("Val") || token.equals("TP")) 
		      break; 
		  currentNumber = Integer.parseInt(token)-1; 
		  currentElement.args.addElement(new Integer(currentNumber));
		  if (!tokenizer.hasMoreTokens())
		      break;
	      }
	  } 
	  // Values after "Val" or "TP" are kept as raw strings.
	  if (token.equals("Val")  || token.equals("TP")) {
	      while (tokenizer.hasMoreTokens()) {
		  token = tokenizer.nextToken();
		  currentElement.args.addElement(token);
	      }
	      return false;
	  }
        } catch(Exception e) {
	    showError("Element "+currentElement.number+" not supported form\n ("+e+")",2, "Illegal element ");
	} 
	return result;
    }
		
    /**
     * Reads the style line: drawing and fill colors, then either the number format ("NbD") or the
     * line thickness, then the style value, the shown flag ("V") and the pinned flag ("St").
     */
    private void parseStyle(String thisToken){
	currentElement.color=parseColor(thisToken);
	token = tokenizer.nextToken();
	currentElement.background=parseColor(token);
			
	token = tokenizer.nextToken();
	if (token.equals("NbD")){
	    currentElement.styleKind = 2;
		  
	    token = tokenizer.nextToken();
	    currentElement.decimals = Integer.parseInt(token); 
	    // For example, -130 becomes 130 & 127 = 2 decimals.
	    currentElement.decimals = Math.abs(currentElement.decimals)&127;
	    token = tokenizer.nextToken();
	    currentElement.unit = tokenizer.nextToken();
	    currentElement.unit.charAt(currentElement.unit.length()-1);
	    // "deg" is shown as a degree sign.
	    if (currentElement.unit.equals("deg"))
		currentElement.unit="°";
	    currentElement.thickness =0;
	} else {  
	  // "BTh" reads the thickness number and sets styleKind 1. Otherwise "t" gives 1, "tT" gives
	  // 2, anything else gives 3, and the three tokens after it are skipped.
	  if (token.equals("BTh")) { 
	      currentElement.styleKind=1;
	      token = tokenizer.nextToken();
	      currentElement.thickness = Integer.parseInt(token);
	  } else if (token.equals("t")) {
	      currentElement.thickness = 1;
	  } else if (token.equals("tT")){
	      currentElement.thickness = 2;
	  } else  
	      currentElement.thickness = 3;
	  token = tokenizer.nextToken();
	  token = tokenizer.nextToken();
	  token = tokenizer.nextToken();
	}
        token = tokenizer.nextToken();
        token = tokenizer.nextToken();
        currentElement.style = Integer.parseInt(token);
	token = tokenizer.nextToken();
	// The element is shown for "V" or "T", and pinned for "St".
	currentElement.shown = token.equals("V") || token.equals("T");
	token = tokenizer.nextToken();
        currentElement.pinned = token.equals("St");
    }
		
    /**
     * Appends one row after its tag: first flag, second flag (returned as isNew when "1"), code,
     * argument count and extra argument, skipping the tokens in between. Each argument after
     * "Const" follows as a 0-based Integer. A non-number ends the list; if "formula" follows, "F"
     * and the formula with all spaces removed are appended.
     */
    private boolean parseMacroRow(Vector macAdd){
        boolean isNew=false;
        token = tokenizer.nextToken();
	token = tokenizer.nextToken();
	macAdd.addElement(token);
	token = tokenizer.nextToken();
        macAdd.addElement(token);
	if (token.equals("1")){
            isNew=true;
        }
	token = tokenizer.nextToken();
	macAdd.addElement(token);
	token = tokenizer.nextToken();
	token = tokenizer.nextToken();
	macAdd.addElement(token);
        token = tokenizer.nextToken();
        token = tokenizer.nextToken();
	macAdd.addElement(token);
	while (!token.equals("Const"))
	    token = tokenizer.nextToken();
	boolean err=false;
        while (tokenizer.hasMoreTokens() && !err){
	    try{
		token = tokenizer.nextToken();
		int argIndex=Integer.parseInt(token)-1;
		macAdd.addElement(new Integer(argIndex));
	    } catch (NumberFormatException e){
		while (tokenizer.hasMoreTokens() && !token.equals("formula"))
		    token = tokenizer.nextToken();
		if (token.equals("formula")){
		    macAdd.addElement("F");
		    String formula = line.substring(line.indexOf("formula:")+9);
		    // For example, "a + b" becomes "a+b".
		    while(formula.lastIndexOf(" ")!=-1) {
			formula = formula.substring(0,formula.lastIndexOf(" "))+ 
			    formula.substring(formula.lastIndexOf(" ")+1,formula.length());
		    }
		    macAdd.addElement(formula);
		}
		err = true;
	    }
	}
		
        return isNew;
    }
		
    /**
     * Reads a macro header "name, subject" and skips 17 icon lines when present, or one line
     * otherwise. It then parses methods while lines start with "Mth" or "Help", and adds the
     * MacroDef to macros.
     */
    private void parseMacroDef(){
        try{
            Vector macAdd = new Vector();
            int commaIndex=line.lastIndexOf(",");
            String name = line.substring(0,commaIndex);
            String subject = line.substring(commaIndex+2);
            line = readLine();
            if (line.startsWith("Icon")){
                for (int i=0; i<17; i++)
                    line = readLine();
            } else {
                line = readLine();
            }
            tokenizer = new StringTokenizer(line,",:\"");
            token = tokenizer.nextToken();
            while (token.equals("Mth") || token.equals("Help")){
                parseMacroMethod(macAdd);
            }
            macAdd.trimToSize();
            MacroDef macro = new MacroDef(name, macAdd, subject);            
            macros.addElement(macro);
        } catch(Exception e) {
            showError("Macro "+currentElement.number+" not supported form\n ("+e+")", 2, "Illegal macro");
        }
    }
		
    /**
     * Appends one method to macAdd in the layout read by parseMacroCall: three header values, a
     * count at methodStart + 3, the sub-element counts, and a vector of input types followed by
     * rows. Help text is skipped up to "Mth".
     */
    private void parseMacroMethod(Vector macAdd){
        int rowsLeft=0, labelledRow=0;
        int methodStart=0;            
        try{
            Vector macro = new Vector();
	    Vector subElementCounts = new Vector();
            if (token.equals("Help")) {
                while (!token.equals("Mth")) {
                    line = readLine();
                    tokenizer = new StringTokenizer(line,",:\"");
                    if (tokenizer.hasMoreTokens())
                        token = tokenizer.nextToken();
                }
            }
            line = readLine();
            tokenizer = new StringTokenizer(line," ,:\"");
            token = tokenizer.nextToken();
	    token = tokenizer.nextToken();
	    methodStart = macAdd.size();
	    macAdd.addElement(token);
            token = tokenizer.nextToken();
	    token = tokenizer.nextToken();
            macAdd.addElement(token);
            token = tokenizer.nextToken();
	    token = tokenizer.nextToken();
	    macAdd.addElement(token);
	    token = tokenizer.nextToken();
	    token = tokenizer.nextToken();
            // The row count is stored at +3 first. Once the declared number of rows has been read,
            // it is replaced by labelledRow, which is 1 plus the new rows seen so far.
            rowsLeft=Integer.parseInt(token);
            macAdd.addElement(new Integer(rowsLeft));
	    line = readLine();
	    line = readLine();
            tokenizer = new StringTokenizer(line,",:\"");
            token = tokenizer.nextToken();
	    // Input lines give a type and its sub-element count, up to the "Const" line.
	    while (!token.equals("Const")){
		macro.addElement(token);
                token = tokenizer.nextToken(" ,");
		token = tokenizer.nextToken(" ,");
		subElementCounts.addElement(new Integer(Integer.parseInt(token)));
		line = readLine();
                tokenizer = new StringTokenizer(line,",:\"");
                token = tokenizer.nextToken();
            }
            macAdd.addElement(subElementCounts);
            line = readLine();
            tokenizer = new StringTokenizer(line," ,:\"");
            token = tokenizer.nextToken();
	    labelledRow = 1;
	    boolean end=false;
	    while (!end){
                if (token.equals("Mth")) {  
                    end=true;
                } else {
                    macro.addElement(token);
                    boolean isNew=parseMacroRow(macro);
		    if (isNew)
			labelledRow++;
		    rowsLeft--;
		    if (rowsLeft==0){
			macAdd.setElementAt(new Integer(labelledRow),methodStart+3);  
		    }
		    line = readLine();
		    tokenizer = new StringTokenizer(line," ,:\"");
		    if (tokenizer.hasMoreTokens())
			token = tokenizer.nextToken();
		    else { 
			// A blank line ends the method, and the next line supplies the token that
			// parseMacroDef checks.
			end = true;
                        line = readLine();
                        tokenizer = new StringTokenizer(line,",:\"");
                        token = tokenizer.nextToken();
		    } 
                }
            }
            subElementCounts.trimToSize();
            macro.trimToSize();
            macAdd.addElement(macro);
        } catch(Exception e) {
            showError("Macro method "+currentElement.number+" not supported form\n ("+e+")", 2, "Illegal macro definition");
        }
    }
}

/**
 * A thread that sleeps delayMillis and then calls callback.fire on itself; onRelease uses it to
 * delay a single-click action by 100 ms.
 */
class DelayedAction extends java.lang.Thread {
    private final CabriJava owner;
    private int  delayMillis;
    private Callback callback;
	
    public DelayedAction(CabriJava outer, int  delayMillis, Callback callback)  {
	owner = outer;
	this.delayMillis= delayMillis;
	this.callback= callback;				       
    }
				   
    public void run() {
	try {
	    Thread.sleep(delayMillis);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // fire runs even when the sleep was interrupted.
        callback.fire();
    }
}

/**
 * One action that DelayedAction runs after its delay.
 */
interface Callback {
    void fire();
}
