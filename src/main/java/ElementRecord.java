/*
 * Turns one parsed definition record at a time into a figure element and registers it with figure.
 * The record's fields (type, code, args, argCount, colours and flags) describe the element. create
 * picks a builder by numeric kind; the builder resolves the Integer indices at the front of args
 * through figure.elements and reads any String fields after them; attach then styles the element,
 * appends it and links it to its arguments. Label, number, table and property builders also pull
 * lines with figure.readLine, so their reads must follow the line order of the input. token,
 * buffer, text and runs are scratch fields that parseText, formatNumber, parseFontSpec and
 * layoutLabel read and overwrite in turn, and when figure.currentMacro is set some builders place
 * elements at random or skip stored values.
 */
import java.awt.Color;
import java.text.NumberFormat;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <b>ElementRecord</b> class creates and initializes the figure objects
 * (points, lines, curves, labels, numbers and formulas) from the parsed definition data.
 */
public class ElementRecord {
    /**
     * The main Cabri presentation class.
     */
    CabriJava figure;

    /**
     * The object's type name
     */
    String type;

    /**
     * Element color
     */
    Color color = Color.black;

    /**
     * Fill color
     */
    Color background = Color.white;

    /**
     * Text runs (LegendItem), each with its own font
     */
    Vector runs = null;

    /**
     * Fill flag and style index
     */
     int style;

    /**
     * Line thickness
     */
    int thickness;

    /**
     * Number of Decimal Places (ex: 3 for 1.111)
     */
    int decimals;

    /**
     * Unit appended to displayed numbers
     */
    String unit;

    /**
     * Text of the current label.
     */
    String text;

    /**
     * boxHeight and boxWidth are the label box size that layoutLabel passes to Handle. The
     * builders that read a box from args use locals of the same names, so these fields keep their
     * values.
     */
    int index = 0, boxHeight;

    /**
     * Copied to element.shown in attach and required there before a macro label is added.
     */
    boolean shown = true;

    /**
     * The St flag: pins the element together with its defining points
     */
    boolean pinned = false;

    /**
     * Set from the "A" flag by createTextLabel and createNumberLabel and copied into the new
     * Handle's snapped field.
     */
    boolean isAbsolute = false;

    /**
     * Set true by a "P" flag in the same two builders and copied into the Handle's moved field.
     */
    boolean isPercent = false;

    /**
     * Construction code of the current object.
     */
    long code;

    /**
     * argCount is how many leading entries of args are Integer element indices; any String fields
     * follow them. extraArg is halved for Arc and Line targets in createLocus, and a value of 3
     * makes createTextLabel type its label as a number.
     */
    int argCount, extraArg, styleKind;

    /**
     * Arguments of the current object.
     */
    Vector args;

    /**
     * Label position.
     */
    double posX = 0, posY = 0;

    int boxWidth;

    /**
     * Whether a text label is laid out for the element.
     */
    boolean quoted = false;

    /**
     * Together with figure.currentMacro, false selects the replay path in createAngleMark,
     * createNumberLabel and createIntersection.
     */
    boolean isNew = true;

    /**
     * number appears only in error messages, where it identifies the record being built.
     */
    double number;

    /**
     * Expression of a formula
     */
    String formula;

    /**
     * Tokenizer of the current line.
     */
    StringTokenizer tokenizer;

    /**
     * token holds the last field taken from args or a tokenizer. buffer holds the current input
     * line, which parseText and formatNumber consume and overwrite.
     */
    String token = "", buffer = "";

    static final int ALIGN_NONE = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2, ALIGN_JUSTIFY = 3, ALIGN_FILL = 4;
    /**
     * Multiplied into box widths with *=, which truncates: 10 becomes 12, 7 becomes 8.
     */
    static final double WIDTH_FACTOR = 1.2;
    static final double PERCENT_SCALE = 100.0;
    /**
     * attach tests type names against this string by substring search. A type counts if its
     * name occurs anywhere in it: "Seg" does, "Circle" does not.
     */
    static final String TYPE_NAMES = "LineVecSegRayParPerpMidTrPolCirArcInvSymBissPBissAnglePRegPolRegConAxes";
    /**
     * toPostfix identifies a function by the position where its lower-cased name first occurs in
     * this string, so the order of the names fixes the case labels there. For example "sqr" is
     * found at 9 and "sqrt" at 12.
     */
    static final String FUNCTION_NAMES = "sincostansqrsqrtlnlog10absarcsinarccosarctanexprandomraclg10minmaxasinacosatanfloorceilingroundsinhshcoshtanhchthargshargchargtharcsharccharcsinharccoshasinhacosh√signearctharctanhatanh";
    /**
     * toPostfix cuts off the first of these that occurs after the first character of a number
     * token, and convertUnit switches on its index, so order matters. In "5km2" the entry "km2" is
     * found before "m2", which would have left "5k". The indices must stay in step with the cases
     * of convertUnit.
     */
    static final String[] UNITS = { "km2", "mm2", "cm2", "m2", "mm", "cm", "km",
    "inch2", "feet2", "foot2", "mile2",  "inch", "feet", "foot", "miles2", "mile", "m", "°", "deg", "gr", "rd", "rad" };

    /**
     * ctor
     *
     * @param fig the Cabri presenter object
     */
    public ElementRecord(CabriJava fig) {
        figure = fig;
    }

    /**
     * Maps a palette code 0..40 to a colour. Any other code is reported with number and gives
     * black. PALETTE must have at least 41 entries.
     */
    private Color colorFor(int code) {
        Color color = Color.black;
        if (code >= 0 && code <= 40)
            color = CabriJava.PALETTE[code];
        else {
            figure.showError("Color code " + number + " not supported", 1, "Illegal color");
        }
        return color;
    }

    /**
     * Parses a list of text runs. For each run, key/value tokens give the end of the previous run,
     * then the font name, size, colour and style. text must be set first, because run ends are
     * checked against text.length(), and an end past the text becomes -1. A spec shorter than a
     * full run throws NoSuchElementException to the caller. The resulting LegendItem list is left
     * in runs.
     */
    private void parseFontSpec(String spec) {
        // The first entry is split on spaces, colons and commas. The calls with explicit
        // delimiters below replace that set for every later nextToken call on this tokenizer.
        tokenizer = new StringTokenizer(spec, " :,");
        runs = new Vector();
        LegendItem previous = null, run = null;

        while (tokenizer.hasMoreTokens()) {
            run = new LegendItem();

            // Each run starts with a key and the end position of the run before it. The first run
            // has no earlier run, so its end value is read and dropped.
            token = tokenizer.nextToken(); // key
            token = tokenizer.nextToken(); // end of the previous run

            if (previous != null) {
                // Example: with text "Hello", an end of 3 is kept, while an end of 5 or more
                // becomes -1.
                previous.end = Integer.parseInt(token);
                if (previous.end >= text.length()) previous.end = -1;
            }

            // The font name runs up to the next comma. Its first character is the separator in
            // front of it, as in the example, and is cut off.
            run.fontName = tokenizer.nextToken(","); // " Times"
            run.fontName = run.fontName.substring(1);

            // A name listed in figure.fontList is used exactly as it is.
            boolean found = false;
            for (int i = 0; i < figure.fontList.length; i++)
                if (figure.fontList[i].equals(run.fontName)) {
                    found = true;
                    break;
                }

            // Failing that, the first word of the name is searched for inside each listed font,
            // and the first font that contains it is taken.
            if (!found) {
                String firstWord = new StringTokenizer(run.fontName, " ").nextToken();

                for (int i = 0; i < figure.fontList.length; i++)
                    if (figure.fontList[i].indexOf(firstWord) > -1) {
                        run.fontName = figure.fontList[i];
                        found = true;
                        break;
                    }
            }

            boolean isSystemFont = false;
            // Names still unmatched are mapped by fragment to the Java logical fonts Serif,
            // Monospaced or SansSerif. A System font maps according to the host OS and also forces
            // the default size and style set below.
            if (!found) {
                if (run.fontName.indexOf("imes") != -1)
                    run.fontName = "Serif";
                else if (run.fontName.indexOf("ourier") != -1)
                    run.fontName = "Monospaced";
                else if (run.fontName.indexOf("elvetica") != -1)
                    run.fontName = "SansSerif";
                else if (run.fontName.indexOf("System") != -1) {
                    isSystemFont = true;
                    if (figure.osName.indexOf("Mac") > -1)
                        run.fontName = "Charcoal";
                    else if (figure.osName.indexOf("Win") > -1)
                        run.fontName = "System";
                    else
                        run.fontName = "SansSerif";
                } else
                    run.fontName = "SansSerif";
            }

            // From here on the delimiters include the double quote, and this set stays in force
            // for the key and end of the next run as well.
            token = tokenizer.nextToken(" ,:\""); // key
            token = tokenizer.nextToken(" ,:\""); // font size

            run.fontSize = Integer.parseInt(token);

            token = tokenizer.nextToken(" ,:\""); // key
            token = tokenizer.nextToken(" ,:\""); // color code
            run.color = colorFor(Integer.parseInt(token));

            token = tokenizer.nextToken(" ,:\""); // key
            token = tokenizer.nextToken(" ,:\""); // style value

            // A size of 0 or a System font ignores the parsed style and uses size 12, with style 1
            // on Windows and 0 elsewhere. The style token is read in every case, which keeps the
            // tokenizer in step for the next run.
            if (run.fontSize == 0 || isSystemFont) {
                run.fontSize = 12;
                if (figure.osName.indexOf("Win") > -1)
                    run.fontStyle = 1;
                else
                    run.fontStyle = 0;
            } else
                run.fontStyle = Integer.parseInt(token);

            runs.addElement(run);
            previous = run;
        }
        figure.tokenizer = tokenizer;
    }

    /**
     * Builds the text label attached to a point, line or arc. anchorX/anchorY is the element's anchor,
     * and posX/posY are turned from offsets relative to it into screen coordinates. Exceptions are
     * reported with number.
     */
    private void layoutLabel(CurveBase element, double anchorX, double anchorY) {
        try {
            // In macro replay, unless the last token was "Val", the font spec comes from
            // figure.line instead of a freshly read line.
            if (figure.currentMacro != null && !figure.lastToken.equals("Val"))
                buffer = figure.line;
            else
                buffer = figure.readLine();

            parseFontSpec(buffer);

            // Offsets become screen coordinates only for an enabled element whose anchor
            // coordinates are both below 1e7 in magnitude. Example: posX 10, anchorX 0, windowX 0
            // and an applet width of 401 give 2 + 10 + 200 = 212.
            if (element.enabled && Math.abs(anchorX) < 1e7 && Math.abs(anchorY) < 1e7) {
                posX = 2 + posX - anchorX - figure.windowX + (figure.appletSize.width - 1) / 2;
                posY = posY - anchorY + figure.windowY + (figure.appletSize.height - 1) / 2;
            } else {
                // Otherwise the label goes to the fixed place (5, 1).
                posX = 5;
                posY = 1;
            }

            // Outside Mac and DOS figures the first run takes the element's colour, replacing the
            // colour code read from the spec.
            if (!figure.macOsFigure && !figure.dosEncoding & runs != null)
                ((LegendItem) runs.firstElement()).color = color;

            // The box size comes from the fields boxHeight and boxWidth, not from the locals that
            // the label builders use.
            element.labelHandle = new Handle(element, text, runs, posX, posY, boxHeight, boxWidth);
            element.labelHandle.parent = figure;

            if (element.enabled)
                element.labelHandle.adjustOffset(posX, posY, element);
        } catch (Exception e) {
          figure.showError("Text label " + number + " not supported form\n (" + e + ")", 2,"Illegal text label");
        }
    }

    /**
     * Appends a created element to the figure and grows the parallel lists adjacency, elementTypes,
     * elementArgs and elementCodes by one each. One index therefore refers to the same element in
     * all of them. It then adds back links from each argument to the new element and lays out its
     * label when quoted is set.
     */
    public void attach(CurveBase element) {
        Vector elDeps;
        element.setColor(color);

        // The fill colour is set only for a non-zero style. Thickness and style index are set in
        // every case.
        if (style != 0) {
             element.setFillColor(background);
        }
        element.setThickness(thickness);
        // style is taken modulo 16 for the index, so a style of 18 gives 2.
        element.setStyleIndex(style % 16);
        element.shown = shown;
        if (pinned) {
            element.pinned = true;
            element.movable = false;
            pinWithPoints(element);
        }

        // Inside a macro, a shown element takes the macro's display name as its label only when
        // macroCount equals labelledOutput and that name is not empty.
        if (figure.currentMacro != null && shown && figure.macroCount == figure.labelledOutput && !figure.currentMacro.displayName.equals("")) {
            element.useLabel = true;
            element.label = figure.currentMacro.displayName;
        }

        element.parent = figure;
        // After this call the new element's index is elements.size() - 1. The back links below use
        // adjacency.size() - 1 as that same index, which holds while the lists grow together.
        figure.elements.addElement(element);

        // add back links
        elDeps = new Vector();
        figure.adjacency.addElement(elDeps);
        figure.elementTypes.addElement(type);
        figure.elementArgs.addElement(args);
        figure.elementCodes.addElement(new Long(code));

        // For a Locus, argument 0 is left out of the links in both directions.
        int i = (type.equals("Locus")) ? 1 : 0;

        for (; i < argCount; i++) {
            // Each of the first argCount args must be the index of an element already attached,
            // because its adjacency entry is fetched and cast.
            int index1 = ((Integer) args.elementAt(i)).intValue();
            Vector dependents = (Vector) figure.adjacency.elementAt(index1);
            // global index
            dependents.addElement(new Integer(figure.adjacency.size()-1));

            figure.adjacency.setElementAt(dependents, index1);

            // Only for such types does the new element's own adjacency list also record each
            // argument, giving links in both directions. Other types keep an empty list.
            if (TYPE_NAMES.indexOf(type) >= 0) {
                elDeps.addElement(new Integer(index1));
                figure.adjacency.setElementAt(elDeps, figure.adjacency.size()-1);
            }
        }

        // The label below is placed from the element's coordinates as they stand after reset.
        element.reset();

        // position labels
        if (quoted) {
            // Point labels anchor at the point, line labels at the start point and arc labels at
            // the centre. Other element kinds get no label here, even when quoted is set.
            if (element instanceof Point2) {
                if (!type.equals("PReg"))
                    layoutLabel(element, ((Point2) element).posX, ((Point2) element).posY);
                else {
                    // For PReg the label is laid out from anchor (0, 0), and its offset is then
                    // made relative to the point by subtracting the point's coordinates.
                    layoutLabel(element, 0, 0);
                    ((Point2) element).labelHandle.offsetX = posX - ((Point2) element).posX;
                    ((Point2) element).labelHandle.offsetY = posY - ((Point2) element).posY;
                }
            } else if (element instanceof Line)
                layoutLabel(element, ((Line) element).startPoint.posX, ((Line) element).startPoint.posY);
            else if (element instanceof Arc)
                layoutLabel(element, ((Arc) element).center.posX, ((Arc) element).center.posY);
        }
    }

    /**
     * Collects a label text that may span several input lines, starting with buffer and reading
     * more lines with figure.readLine. A line whose last quote is not followed by # ends the text
     * at that quote, and a line holding only a quote ends it with nothing added; any other line is
     * kept whole with a line feed. Each quote followed by # then becomes £, and a doubled quote
     * becomes one literal quote. Example: the line a"#b" gives a£b. On an exception the error is
     * reported and the text gathered so far is returned.
     */
    private String parseText() {
        String newText = "";
        try {
            boolean flag = true;
            // A £ already in the input becomes L, so every £ in the result stands for a
            // quote-and-# mark added below.
            buffer = buffer.replace('\u00A3', 'L');

            while (flag) {
                // replace doubled quotes by a placeholder character
                while (buffer.indexOf("\"\"") != -1) {
                    int index = buffer.indexOf("\"\"");
                    buffer = buffer.substring(0, index) + "\u0178" + buffer.substring(index + 2, buffer.length());
                }

                int index4 = buffer.lastIndexOf("\"");

                // The text goes on past this line when the line has no quote, or when its last
                // quote is followed by #, since such a quote belongs to a # mark and does not
                // close the text.
                if (index4 == -1 || (index4 == 0 && buffer.length() == 1) ||
                        (buffer.length() > index4 + 1 && buffer.substring((index4 + 1), (index4 + 2)).equals("#"))) {
                    // A line that is only a quote closes the text without adding anything, so the
                    // line feed added after the previous line stays at the end.
                    if (index4 == 0 && buffer.length() == 1) flag = false;
                    else {
                        newText += buffer + "\n";
                        buffer = figure.readLine();
                        buffer = buffer.replace('\u00A3', 'L');
                    }
                } else {
                    newText += buffer.substring(0, index4);
                    flag = false;
                }
            }

            int pos = 0;
            String tmp1 = "";
            pos = newText.indexOf("\"");

            while (pos != -1) {
                String s = newText.substring(pos + 1, pos + 2);
                // Each quote followed by # is replaced by £, together with the #, and the text
                // after the pair is scanned again.
                if (s.equals("#"))
                    tmp1 += newText.substring(0, pos) + '\u00A3';
                else
                    tmp1 += newText.substring(0, pos + 1);

                if (newText.length() > pos + 1)
                    newText = newText.substring(pos + 2);
                else
                    newText = "";

                pos = newText.indexOf("\"");
            }

            newText = tmp1 + newText;
            // The placeholder for doubled quotes turns back into a literal quote only after the
            // scan, so those quotes are never taken for # marks.
            newText = newText.replace('\u0178', '"');

            // With code 2, the exact text "(£, £)" gets a semicolon between its marks unless
            // figure.language is "en".
            if (code == 2 && newText.equals("(£, £)") && !figure.language.equals("en"))
                newText = newText.replace(',', ';');

            return newText;
        } catch (Exception e) {
          figure.showError("Text not supported form\n (" + e + ")", 2, "Illegal element");
          return newText;
        }
    }

    /**
     * id indexes UNITS. The ids 2, 5, 20 and 21 (cm2, cm, rd, rad) and any unknown id fall to the
     * default and return d unchanged. Example: 3 with id 4 (mm) gives 0.3, and 90 with id 17 (°)
     * gives π/2.
     */
    private double convertUnit(double d, int id) { // convert to centimetres, square centimetres or radians
        switch (id) {
            case 0: // km2
                d = d * 1e10;
                break;

            case 1: // mm2
                d = d / 100.0;
                break;

            case 3: // m2
                d = d * 10000.0;
                break;

            case 4: // mm
                d = d / 10.0;
                break;

            case 6: // km
                d = d * 1e5;
                break;

            case 7: // inch2
                d = d * 6.4516;
                break;

            case 8: // feet2
            case 9: // foot2
                d = d * 929.0304;
                break;

            case 10: // mile2
            case 14: // miles2
                d = d * 2.5899752356e10;
                break;

            case 11: // inch
                d = d * 2.54;
                break;

            case 12: // feet
            case 13: // foot
                d = d * 30.48;
                break;

            case 15: // mile
                d = d * 160934;
                break;

            case 16: // m
                d = d * 100.0;
                break;

            case 17: // °
            case 18: // deg
                d = d * Math.PI / 180;
                break;

            case 19: // gr
                d = d * Math.PI / 200;
                break;

            default:
                break;
        }
        return d;
    }

    /**
     * Ranks operators for toPostfix: function letters 6, power 4, multiplication and division 3,
     * and addition, subtraction and the unary minus '_' 2. Anything else, such as '(' and ',',
     * ranks 0. Because '_' ranks below '^', "-a^2" becomes a 2 ^ _, the negation of the square.
     */
    private int operatorPrecedence(char c) {
        int prec = 0;

        if (Character.isLetter(c))
            prec = 6;
        else if (c == '+' || c == '-' || c == '_')
            prec = 2;
        else if (c == '*' || c == '/' || c == '÷')
            prec = 3;
        else if (c == '^')
            prec = 4;

        return prec;
    }

    /**
     * Turns an infix formula into postfix with a shunting-yard pass over the tokens of formula0.
     * Numbers become Double, with units converted to cm, cm² or radians. A recognised function
     * becomes one upper-case letter, each operator its own character, and unary minus '_'. A
     * single lower-case letter is a variable: the k-th entry of varValues is the value of the k-th
     * distinct letter in alphabetical order. varValues is cleared, refilled with the postfix
     * sequence and returned. Example: "b*a+b" with varValues [A, B] yields [B, A, '*', B, '+'].
     */
    private Vector toPostfix(String formula0, Vector varValues) {
        char cToken;
        int sign = 0, letterIndex = 0, unitPos = 0, pos;

        Vector stack = new Vector();
        Vector postfix = new Vector();
        Vector values0 = new Vector();

        // values0 keeps the variable values, because varValues itself is emptied before the
        // substitution at the end.
        for (int i = 0; i < varValues.size(); i++)
            values0.addElement(varValues.elementAt(i));

        // Operator characters and commas come back as tokens of their own; anything between them,
        // such as 12cm, sin or 1e, is one token.
        StringTokenizer strTok = new StringTokenizer(formula0, "+-*/÷^(),", true);
        // operand is true where an operand is expected: at the start, and after '(' or a binary
        // operator. A + or - found there is unary.
        boolean operand = true;

        // letterIndices marks which of the 26 letters occur. Each mark is later replaced by that
        // letter's rank among the letters that occur.
        int[] letterIndices = new int[26];
        for (int i = 0; i < 26; i++)
            letterIndices[i] = -1;

        while (strTok.hasMoreTokens()) {
            String token = strTok.nextToken();

            StringBuffer tmp1 = new StringBuffer(token);
            cToken = tmp1.charAt(0);
            char cToken2 = tmp1.charAt(tmp1.length() - 1);
            int unitIndex = -1;

            // A number or pi token ending in a letter, 2 or ° may carry a unit. The first UNITS
            // entry found after its first character is cut off, and its index is kept for
            // convertUnit. Example: 2.5mm leaves 2.5 with index 4.
            if ((Character.isDigit(cToken) || cToken == '\u03C0' || cToken == '\u220F' || token.indexOf("pi") == 0) && token.length() > 1 && (Character.isLetter(cToken2) || cToken2 == '2' || cToken2 == '°')) {
                for (int i = 0; i < UNITS.length; i++) {
                    unitPos = token.indexOf(UNITS[i]);
                    if (unitPos > 0) {
                        unitIndex = i;
                        token = token.substring(0, unitPos);
                        break;
                    }
                }
            }

            // A token holding e or E that is not a function name is a number in exponent form.
            // When it ends in e, the tokenizer has split off the sign, so the sign and the digits
            // are the next two tokens and are joined back on; 1e-5 arrives as 1e, - and 5.
            if ((Character.isDigit(cToken) || token.length() > 1) &&
                    (token.indexOf("e") > -1 || token.indexOf("E") > -1) && FUNCTION_NAMES.indexOf(token.toLowerCase()) == -1) { // exponent - put token together
                operand = false;

                if (tmp1.charAt(tmp1.length() - 1) == 'e' || tmp1.charAt(tmp1.length() - 1) == 'E') {
                    tmp1.append(strTok.nextToken()); // sign
                    tmp1.append(strTok.nextToken()); // value
                    token = tmp1.toString();
                }
                double d = new Double(token).doubleValue();
                if (sign != 0) d *= sign;
                sign = 0;
                if (unitIndex >= 0) d = convertUnit(d, unitIndex);
                postfix.addElement(new Double(d));
            } else if (Character.isDigit(cToken) || token.equals("\u03C0") || token.equals("\u220F") || token.equals("PI") || token.equals("pi")) { // number or pi
                operand = false;
                double d = Math.PI;

                if (Character.isDigit(cToken))
                    d = new Double(token).doubleValue();

                if (sign != 0) d *= sign;
                sign = 0;

                if (unitIndex >= 0)
                    d = convertUnit(d, unitIndex);

                postfix.addElement(new Double(d));
            } else if (!Character.isDigit(cToken) && token.length() > 1 || token.equals("\u03C0") || token.equals("\u221A")) { // function
                operand = false;

                // Log with a capital L means the natural logarithm, while lower-case log matches
                // log10 at position 18.
                if (token.equals("Log")) token = "ln";

                String man = token.toLowerCase();
                // The case labels below are positions in FUNCTION_NAMES. A name found at a
                // position that has no case keeps the first character of the token as read as its
                // stack entry.
                int k = FUNCTION_NAMES.indexOf(man);

                if (k >= 0) {
                    switch(k) {
                        case 0: // sin
                            cToken = 'S';
                            break;

                        case 3: // cos
                            cToken = 'C';
                            break;

                        case 6: // tan
                            cToken = 'T';
                            break;

                        case 9: // sqr
                            cToken = 'Q';
                            break;

                        case 12: // sqrt
                        case 53: // rac
                        case 162: // √
                            cToken = 'R';
                            break;

                        case 16: // ln
                            cToken = 'N';
                            break;

                        case 18: // log10
                        case 56: // lg10
                            cToken = 'L';
                            break;

                        case 23: // abs
                            cToken = 'A';
                            break;

                        case 26: // arcsin
                        case 66: // asin
                            cToken = 'I';
                            break;

                        case 32: // arccos
                        case 70: // acos
                            cToken = 'O';
                            break;

                        case 38: // arctan
                        case 74: // atan
                            cToken = 'G';
                            break;

                        case 44: // exp
                            cToken = 'E';
                            break;

                        case 47: // random
                            cToken = 'D';
                            break;

                        case 60: // min
                            cToken = 'X';
                            break;

                        case 63: // max
                            cToken = 'M';
                            break;

                        case 78: // floor
                            cToken = 'F';
                            break;

                        case 83: // ceiling
                            cToken = 'B';
                            break;

                        case 90: // round
                            cToken = 'J';
                            break;

                        case 95: // sinh
                        case 99: // sh
                            cToken = 'H';
                            break;

                        case 101: // cosh
                        case 109: // ch
                            cToken = 'K';
                            break;

                        case 105: // tanh
                        case 111: // th
                            cToken = 'P';
                            break;

                        case 113: // argsh
                        case 128: // arcsh
                        case 138: // arcsinh
                        case 152: // asinh
                            cToken = 'U';
                            break;

                        case 118: // argch
                        case 133: // arcch
                        case 145: // arccosh
                        case 157: // acosh
                            cToken = 'V';
                            break;

                        case 123: // argth
                        case 168: // arcth
                        case 173: // arctanh
                        case 180: // atanh
                            cToken = 'W';
                            break;

                        case 163: // sign
                            cToken = 'Z';
                            break;

                        default:
                            break;
                    }

                    if (sign == -1) stack.addElement(new Character('_'));
                    sign = 0;
                    stack.addElement(new Character(cToken));
                } else
                    System.out.println("Illegal function in formula : " + man);
            } else if (Character.isLowerCase(cToken)) { // variable
                operand = false;
                // Character.getNumericValue gives 10 for a up to 35 for z, so the difference is
                // the letter's place in the alphabet, with 0 for a. The index goes into the
                // postfix as an Integer and is replaced by its value at the end.
                letterIndex = (Character.getNumericValue(cToken)) - Character.getNumericValue('a');

                if (sign == -1) stack.addElement(new Character('_'));
                sign = 0;
                letterIndices[letterIndex] = 1;
                postfix.addElement(new Integer(letterIndex));
            } else if (cToken == '(') {
                operand = true;
                if (sign == -1) stack.addElement(new Character('_'));
                sign = 0;
                stack.addElement(new Character('('));
            } else if (cToken == ')') {
                // A closing bracket moves operators to the output until the matching '('. Commas
                // met on the way are dropped, but their presence is remembered.
                operand = false;
                sign = 0;
                pos = stack.size() - 1;
                boolean inputValue = false;

                while (!(stack.elementAt(pos) instanceof Character) || ((Character) stack.elementAt(pos)).charValue() != '(') {
                    if (((Character) stack.elementAt(pos)).charValue() == ',')
                        inputValue = true;
                    else
                        postfix.addElement(stack.elementAt(pos));

                    stack.removeElementAt(pos);
                    pos--;
                }
                // The '(' itself is removed. A function letter pushed before it stays on the stack
                // until a later operator or the end pops it.
                stack.removeElementAt(pos);

                // random with a comma inside its brackets, as in random(a,b), is changed from D to
                // Y; random() stays D.
                if (pos > 0 && ((Character) stack.elementAt(pos - 1)).charValue() == 'D' && inputValue)
                    stack.setElementAt(new Character('Y'), pos - 1);

            } else if ((cToken == '+' || cToken == '-') && operand) { // unary sign
                // A unary minus goes onto the stack as '_', and a unary plus is dropped.
                if (cToken == '-') stack.addElement(new Character('_'));
            } else {
                // A binary operator or comma first pops stacked operators of equal or higher rank,
                // stopping at '('. Since ',' ranks 0, it empties the stack down to the bracket,
                // which ends the argument before it.
                operand = true;
                pos = stack.size() - 1;
                int prec = operatorPrecedence(cToken);

                while (pos >= 0 && stack.elementAt(pos) instanceof Character) {
                    if (((Character) stack.elementAt(pos)).charValue() != '(' &&
                            operatorPrecedence(((Character) stack.elementAt(pos)).charValue()) >= prec) {
                        postfix.addElement(stack.elementAt(pos));
                        stack.removeElementAt(pos);
                        pos--;
                    } else
                        break;
                }
                stack.addElement(new Character(cToken));
            }
        }

        // The letters that occur are numbered 0, 1, 2 in alphabetical order; with b and d used, b
        // gets 0 and d gets 1.
        int varPosition = 0;
        for (int i = 0; i < 26; i++) {
            if (letterIndices[i] > -1) {
                letterIndices[i] = varPosition;
                varPosition++;
            }
        }

        // The remaining operators leave the stack from the top down.
        for (int i = stack.size() - 1; i >= 0; i--)
            postfix.addElement(stack.elementAt(i));

        //assign values here
        stack = null;
        varValues.removeAllElements();
        int index3;
        // Each Integer in the postfix is a letter index. It is turned into the position of that
        // letter's value and replaced by the value from values0, and varValues receives the whole
        // sequence in order.
        for (int i = 0; i < postfix.size(); i++) {
            if (postfix.elementAt(i) instanceof Integer) {
                index3 = ((Integer) postfix.elementAt(i)).intValue();
                index3 = letterIndices[index3];
                postfix.setElementAt(values0.elementAt(index3), i); // value position
            }
            varValues.addElement(postfix.elementAt(i));
        }
        postfix = null;
        return varValues;
    }

    /**
     * Reads the number or formula text in buffer and returns the label text. For a number, the
     * unit is cut off, spaces and separators are removed, decimals is counted from the digits
     * after the separator, and the decimal point is put back; the value is then formatted for
     * figure.locale with exactly decimals places plus a space. For a Formula, 10^ before an
     * exponent is rewritten to 1e and the text is kept, while a single number, or else the postfix
     * form, goes into varValues. The unit follows unless it is "WU"; on an exception the message
     * goes to standard output and the text built so far is returned.
     */
    private String formatNumber(Vector varValues) {
        double d;
        String result = "";
        try {
            // For anything but a Formula, the text is cut at the first occurrence of the unit;
            // "3,25 cm" with unit cm leaves "3,25 ".
            if (!type.equals("Formula") && !unit.equals("WU")) {
                int i = buffer.indexOf(unit);
                if (i > -1) buffer = buffer.substring(0, i);
            }

            // Outside Mac and DOS figures all spaces are removed, and decimals counts the digits
            // after the last comma, or failing that after the last point.
            if (!figure.macOsFigure && !figure.dosEncoding && !type.equals("Formula")) {
                while (buffer.lastIndexOf(" ") != -1)
                    buffer = (buffer.substring(0, buffer.lastIndexOf(" ")) + buffer.substring(buffer.lastIndexOf(" ") + 1, buffer.length()));

                int point = buffer.lastIndexOf(",");
                if (point == -1)
                    point = buffer.lastIndexOf(".");

                if (point > -1)
                    decimals = buffer.length() - point - 1;
                else
                    decimals = 0;
            }

            int point = 0;
            if (!type.equals("Formula")) { // strip thousands separators
                if (buffer.endsWith(" "))
                    buffer = buffer.substring(0, buffer.length() - 1);

                // Outside Mac and DOS figures decimals is counted once more, this time from the
                // last point first and then from the last comma.
                if (!figure.macOsFigure && !figure.dosEncoding) {
                    if (buffer.lastIndexOf(".") != -1)
                        decimals = buffer.length() - buffer.lastIndexOf(".") - 1;
                    else if (buffer.lastIndexOf(",") != -1)
                        decimals = buffer.length() - buffer.lastIndexOf(",") - 1;
                }
                // All points and commas are removed. point records that a separator was there, so
                // the decimal point can be put back below.
                while (buffer.lastIndexOf(".") != -1) {
                    point = 1;
                    buffer = (buffer.substring(0, buffer.lastIndexOf(".")) + buffer.substring(buffer.lastIndexOf(".") + 1, buffer.length()));
                }

                while (buffer.lastIndexOf(",") != -1) {
                    point = 1;
                    buffer = (buffer.substring(0, buffer.lastIndexOf(",")) + buffer.substring(buffer.lastIndexOf(",") + 1, buffer.length()));
                }
                // Leading zeros are dropped, keeping at least one character, so "005" becomes "5".
                while (buffer.length() > 1 && buffer.substring(0, 1).equals("0"))
                    buffer = buffer.substring(1);
            }
            // now the number is to parse - e.g. 33 207, 329.45
            while (buffer.lastIndexOf(" ") != -1)
                buffer = (buffer.substring(0, buffer.lastIndexOf(" ")) + buffer.substring(buffer.lastIndexOf(" ") + 1, buffer.length()));

            // Non-breaking spaces (code 160) are removed as well.
            while (buffer.lastIndexOf("\240") != -1) {
                buffer = (buffer.substring(0, buffer.lastIndexOf("\240")) + buffer.substring(buffer.lastIndexOf("\240") + 1, buffer.length()));
            }

            if (type.equals("Formula")) {
                result = buffer;

                StringBuffer sb = new StringBuffer(buffer);
                int pos0;

                // Each 10^ followed by a digit, or by a sign and a digit, becomes 1e so that
                // Double can read it: "10^5" gives "1e5" and 3*10^-2 gives 3*1e-2. Each pass takes
                // the last occurrence in buffer, and sb holds the text as it was before these
                // rewrites.
                while (buffer.lastIndexOf("10^") != -1) {
                    char nextChar = ' ', sign = ' ';
                    boolean hasSign = false;
                    pos0 = buffer.lastIndexOf("10^");
                    sign = sb.charAt(pos0 + 3);

                    if (sign == '+' || sign == '-')
                        hasSign = true;
                    if (hasSign)
                        nextChar = sb.charAt(pos0 + 4);

                    // Other occurrences change only in buffer, which lets the search move on,
                    // while result keeps them as 10^.
                    if (Character.isDigit(sign) || (hasSign && Character.isDigit(nextChar))) {
                        result = result.substring(0, pos0) + "1e" + result.substring(pos0 + 3, result.length());
                        buffer = result;
                    } else
                        buffer = buffer.substring(0, pos0) + "1e" + buffer.substring(pos0 + 3, buffer.length());
                }
                // A formula that is a plain number is stored as one Double. Anything else, such as
                // 3*1e-2, makes Double fail and goes through toPostfix, which fills varValues with
                // the postfix form, using the values already there for its variables.
                try {
                    d = (new Double(result)).doubleValue();
                    varValues.addElement(new Double(d));
                } catch (NumberFormatException e) {
                    toPostfix(result, varValues);
                }
            } else {
                // The decimal point goes back before the last decimals digits, with zeros padded
                // in front: "5" with 2 decimals becomes "005" and then "0.05".
                if (decimals > 0 && point != 0) {
                    while (buffer.length() <= decimals)
                        buffer = "0" + buffer;
                    buffer = buffer.substring(0, buffer.length() - decimals) + "." +
                            buffer.substring(buffer.length() - decimals);
                }
                d = (new Double(buffer)).doubleValue(); // re-read number here
                // The locale formatter writes the value with exactly decimals fraction digits and
                // its own separators, so 0.05 comes out as 0,05 in a French locale.
                NumberFormat nf = NumberFormat.getNumberInstance(figure.locale);
                nf.setMaximumFractionDigits(decimals);
                nf.setMinimumFractionDigits(decimals);
                result = nf.format(d) + " ";
            }

            // Any unit but "WU" is appended, to formulas and numbers alike.
            if (!unit.equals("WU"))
                result += unit;
            return result;
        } catch (Exception e) {
            System.out.println("Number parsing error :  " + e + " " + buffer);
            return result;
        }
    }

    // pin an element together with its defining points
    private void pinWithPoints(CurveBase object) {
        // Besides the object itself, the points that define it are made immovable: both ends of a
        // Line, the centre of an Arc and also its through point when it is a LabelElement, every
        // vertex of a Polygon, the three points of a Circle and the five of a ConicCurve. Other
        // kinds pin only the object itself, and the first matching branch wins.
        object.pinned = true;
        object.movable = false;
        if (object instanceof Line) { // 2 points
            ((Line) object).startPoint.movable = false;
            ((Line) object).endPoint.movable = false;
        } else if (object instanceof Arc) { // center
            ((Arc) object).center.movable = false;
            if (object instanceof LabelElement)
                ((LabelElement) object).throughPoint.movable = false;
        } else if (object instanceof Polygon) { // points
            for (int i = 0; i < ((Polygon) object).vertices.length; i++)
                ((Polygon) object).vertices[i].movable = false;
        } else if (object instanceof Circle) {
            ((Circle) object).start.movable = false;
            ((Circle) object).middle.movable = false;
            ((Circle) object).end.movable = false;
        } else if (object instanceof ConicCurve) {
            for (int i = 0; i < 5; i++)
                ((ConicCurve) object).points[i].movable = false;
        }
    }

    /**
     * Builds the element for numeric kind type1 by calling one builder. Several kinds share a
     * builder, which then tells them apart by type or argCount. An unknown kind is reported as
     * unsupported and gives null, and an exception in any builder is reported with type and number
     * and also gives null. Some builders change the field code while selecting polygon sides.
     */
    public CurveBase create(int type1) {
        CurveBase element = null;
        try {
            switch (type1) {
                case 0:
                case 2: {
                element = createPoint();
                break;
            }
                case 5:
                case 9:
                case 12:
                case 15:
            {
                element = createLine();
                break;
            }
                case 18:
                {
                element = createTriangle();
                break;
            }
                case 20:
                {
                element = createAngleBisector();
                break;
            }
                case 24:
                {
                element = createPerpendicular();
                break;
            }
                case 28:
                {
                element = createIntersection();
                break;
            }
                case 31:
                {
                element = createCircle();
                break;
            }
                case 34:
                {
                element = createArc();
                break;
            }
                case 37:
                {
                element = createPolygon();
                break;
            }
                case 40:
                {
                element = createParallel();
                break;
            }
                case 43:
                {
                element = createMidpoint();
                break;
            }
                case 46:
                {
                element = createPerpendicularBisector();
                break;
            }
                case 51:
                case 54:
                {
                element = createReflection();
                break;
            }
                case 58:
                {
                element = createInverse();
                break;
            }
                case 61:
                {
                element = createTranslation();
                break;
            }
                case 65:
                {
                element = createTextLabel();
                break;
            }
                case 69:
                case 72:
                case 76:
                case 80:
                case 83:
                case 89:
                case 90:
                case 125:
                {
                element = createNumberLabel();
                break;
            }
                case 94:
                {
                element = createMeasureTransfer();
                break;
            }
                case 100:
                {
                element = createRotation();
                break;
            }
                case 103:
                {
                element = createDilation();
                break;
            }
                case 106:
                {
                element = createAxes();
                break;
            }
                case 110:
                {
                element = createAngleMark();
                break;
            }
                case 115:
                {
                element = createRegularVertex();
                break;
            }
                case 119:
                {
                element = createRegularPolygon();
                break;
            }
                case 132:
                {
                element = createLocus();
                break;
            }
                case 137:
                {
                element = createConic();
                break;
            }
                case 140:
                {
                element = createGrid();
                break;
            }
                case 144:
                {
                // Kinds 144, 149, 153, 158 and 163 all build a GeometricConstraint and differ only
                // in the kind passed on.
                element = createProperty(GeometricConstraint.KIND_PERPENDICULAR);
                break;
            }

                case 149:
                {
                element = createProperty(GeometricConstraint.KIND_PARALLEL);
                break;
            }
                case 153:
                {
                element = createProperty(GeometricConstraint.KIND_ON_OBJECT);
                break;
            }
                case 158:
                {
                element = createProperty(GeometricConstraint.KIND_EQUAL_DISTANCE);
                break;
            }
                case 163:
                {
                element = createProperty(GeometricConstraint.KIND_COLLINEAR);
                break;
            }
                case 167:
                {
                element = createTable();
                break;
            }
                default: {
                figure.showError(CabriJava.messages.getString("unsupported") + "  :\n" + type,
                        2, CabriJava.messages.getString("notyet"));
                break;
            }
            }
        } catch (Exception e) {
            figure.showError( "" + type + " " + number + " not supported form\n (" + e + ")",
                    2, "Illegal " + type);
        }
        return element;
    }

    /**
     * Makes either a free point from stored coordinates or a point bound to the element whose
     * index is the only argument. In macro replay, unless the last token was "Val", no coordinates
     * are read and the point is placed at random on its target.
     */
    private CurveBase createPoint() {
        Point2 point = null;
        int index1 = 0, i = 0;
        if (argCount == 1) {
            index1 = ((Integer) args.elementAt(i++)).intValue();
        }
        if (figure.currentMacro != null && !figure.lastToken.equals("Val")) {
            // random position on the target object
            double t = CabriJava.nextRandom();
            for (int j = 0; j < 10; j++)
                t = CabriJava.nextRandom();

            point = new Point2(0, 0);
            CurveBase cb = (CurveBase) figure.elements.elementAt(index1);

            // DependentPoint is left out of the Line case here, so it reaches its own branch
            // below.
            if (cb instanceof Arc || cb instanceof LabelElement || cb instanceof Circle ||
                    cb instanceof Segment || cb instanceof Locus || (cb instanceof Line && !(cb instanceof DependentPoint))) {

                if (cb instanceof Locus) {
                    // index2 picks a random segment of the locus. The loop draws again until the
                    // packed value of the next vertex is at most 65535 and the distance computed
                    // from the two vertices' packed and ys values is at most 100; d1 starts at
                    // 1e5, so at least one draw is made.
                    int index2 = (int) (t * (((Locus) cb).vertexCount - 1));
                    double d1 = 1e5;
                    while (((Locus) cb).packed[index2 + 1] > 65535 || d1 > 100) {
                        t = CabriJava.nextRandom();
                        index2 = (int) (t * (((Locus) cb).vertexCount - 1));
                        d1 = Math.sqrt((((Locus) cb).packed[index2] % 65536 - ((Locus) cb).packed[index2 + 1]) *
                                (((Locus) cb).packed[index2] % 65536 - ((Locus) cb).packed[index2 + 1]) +
                                (((Locus) cb).ys[index2] - ((Locus) cb).ys[index2 + 1]) *
                                (((Locus) cb).ys[index2] - ((Locus) cb).ys[index2 + 1]));
                    }
                    // The parameter carries the segment index shifted left by
                    // Construction.SHIFT_BITS, with the random value t added on.
                    t = (index2 << Construction.SHIFT_BITS) + t;
                }
                point.setParameter(t);
            } else if ((cb instanceof DependentPoint)) {
                // For a DependentPoint, t is scaled by a tenth of the distance between its start
                // and end points.
                point.setParameter(t * ((Line) cb).startPoint.distanceTo(((Line) cb).endPoint.posX, ((Line) cb).endPoint.posY) / 10);
            } else if (cb instanceof Grid) {
                // On a Grid, a random spot within 640 by 480 from the figure origin is projected
                // onto the grid, using a fresh random value for y.
                double x = figure.originX + t * 640;
                for (int j = 0; j < 10; j++)
                    t = CabriJava.nextRandom();
                cb.projectPoint(x, figure.originY + t * 480, point);
            }
            cb.placePoint(point);
        } else {
            // With one argument the index comes first, so x and y follow it. Both are scaled with
            // the window offset and shifted by half the applet size; (width - 1) / 2 is integer
            // division, so a width of 401 or 402 gives 200.
            token = (String) args.elementAt(i++); // x
            double x = figure.scaleValue(token, figure.windowX) + (figure.appletSize.width - 1) / 2;

            token = (String) args.elementAt(i++); // y
            // y is negated because screen y grows downward in AWT.
            double y = -figure.scaleValue(token, figure.windowY) + (figure.appletSize.height - 1) / 2;

            point = new Point2(x, y);
        }

        // With one argument the point is bound to that element with code. With St that
        // element is pinned too.
        if (argCount == 1) {
            point.link((CurveBase) figure.elements.elementAt(index1), code);

            if (pinned)
                pinWithPoints((CurveBase) figure.elements.elementAt(index1));
        }
        return point;
    }

    /**
     * Builds a point from one earlier point and code, or from two earlier points and code when
     * argCount is 2.
     */
    private CurveBase createRegularVertex() {
        CurveBase mp = null;
        int index1 = 0, i = 0;
        double x = 0, y = 0;

        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 p1 = (Point2) figure.elements.elementAt(index1);

        if (argCount == 2) {
            index1 = ((Integer) args.elementAt(i++)).intValue();
            Point2 p2 = (Point2) figure.elements.elementAt(index1);
            mp = new Point2(p1, p2, code);
        } else {
            mp = new Point2(p1, code);
        }
        return mp;
    }

    /**
     * More than three args means four stored numbers follow the point: the x and y of the first
     * axis vector, then those of the second. Otherwise two more point indices follow.
     */
    private CurveBase createAxes() {
        Point2 p = null;
        Path rt = null;

        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        p = (Point2) figure.elements.elementAt(index1);
        double[] tx = new double[2], ty = new double[2];

        // args.size() counts the point index too, so more than three entries means the four stored
        // vector components are present.
        if (args.size() > 3) {
            token = (String) args.elementAt(i++);
            // Vector components are scaled with offset 0, and their y parts are negated like
            // screen y.
            tx[0] = figure.scaleValue(token, 0);
            token = (String) args.elementAt(i++);

            ty[0] = -figure.scaleValue(token, 0);
            token = (String) args.elementAt(i++);
            tx[1] = figure.scaleValue(token, 0);

            token = (String) args.elementAt(i++);
            ty[1] = -figure.scaleValue(token, 0);
            rt = new Path(p, tx, ty);
        } else {
            index1 = ((Integer) args.elementAt(i++)).intValue();
            Point2 p1 = (Point2) figure.elements.elementAt(index1);
            index1 = ((Integer) args.elementAt(i++)).intValue();
            Point2 p2 = (Point2) figure.elements.elementAt(index1);

            rt = new Path(p, p1, p2);
        }
        rt.locale = figure.locale;
        return rt;
    }

    /**
     * Builds an Angle from three points. Outside replay, a stored orientation of 1 keeps the order
     * first, second, third, while any other value reverses it to third, second, first, and the
     * stored value read by figure.parseNumber is passed along. In replay the points are used in
     * order and no stored fields are read.
     */
    private CurveBase createAngleMark() {
        CurveBase a1 = null;
        Point2 P1 = null, P2 = null, P3 = null;

        int index1 = 0, i = 0, orientation = 0;
        // During macro replay once isNew is false, the stored orientation and value are not
        // read.
        boolean replaying = (figure.currentMacro != null && !isNew);

        index1 = ((Integer) args.elementAt(i++)).intValue();
        P1 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        P2 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        P3 = (Point2) figure.elements.elementAt(index1);

        if (!replaying) {
            token = (String) args.elementAt(i++);
            orientation = Integer.parseInt(token);
            token = (String) args.elementAt(i++);
            double d1 = figure.parseNumber(token);

            if (orientation == 1)
                a1 = new Angle(P1, P2, P3, d1);
            else
                a1 = new Angle(P3, P2, P1, d1);
        } else
            a1 = new Angle(P1, P2, P3);
        return a1;
    }

    /**
     * Collects argCount points, in argument order, into a Polygon. An argument that is not a
     * Point2 throws, and create reports it.
     */
    private CurveBase createPolygon() {
        CurveBase pol = null;
        int index1 = 0, i = 0;
        Point2[] points1 = new Point2[argCount];

        for (int j = 0; j < argCount; j++) {
            index1 = ((Integer) args.elementAt(i++)).intValue();

            if ((Point2) figure.elements.elementAt(index1) != null)
                points1[j] = (Point2) figure.elements.elementAt(index1);
        }
        pol = new Polygon(points1);
        return pol;
    }

    /**
     * Builds a RegularPolygon from argCount points and a centre. The centre is the second point's
     * center when that is set. Otherwise it is the first Point2 in figure.elements within 1e-6 of
     * the points' mean in both coordinates, and it stays null when none is that close.
     */
    private CurveBase createRegularPolygon() {
        CurveBase centr = null;
        int index1 = 0, i = 0;
        Point2 center = null;
        Point2[] points1 = new Point2[argCount];

        for (int j = 0; j < argCount; j++) {
            index1 = ((Integer) args.elementAt(i++)).intValue();
            if (j == 1 && ((Point2) figure.elements.elementAt(index1)).center != null)
                center = ((Point2) figure.elements.elementAt(index1)).center;
            points1[j] = (Point2) figure.elements.elementAt(index1);
        }

        if (center == null) {
            double cx = 0, cy = 0;

            for (int j = 0; j < argCount; j++) {
                cx += points1[j].posX;
                cy += points1[j].posY;
            }

            // required location of the centre
            cx /= argCount;
            cy /= argCount;

            // Example: points (0,0), (6,0) and (3,6) have mean (3,2), and a Point2 lying there is
            // taken as the centre.
            for (int j = 0; j < figure.elements.size(); j++) {
                CurveBase p = (CurveBase) figure.elements.elementAt(j);
                if (p instanceof Point2 && Math.abs(cx - ((Point2) p).posX) < 1e-6 &&
                        Math.abs(cy - ((Point2) p).posY) < 1e-6) {
                    center = ((Point2) p);
                    break;
                }
            }
        }
        centr = new RegularPolygon(points1, center);
        return centr;
    }

    /**
     * Builds a Triangle from the first three argument points, in order.
     */
    private CurveBase createTriangle() {
        CurveBase tr = null;

        int index1 = 0, i = 0;
        Point2[] points1 = new Point2[3];

        for (int j = 0; j < 3; j++) {
            index1 = ((Integer) args.elementAt(i++)).intValue();
            points1[j] = (Point2) figure.elements.elementAt(index1);
        }
        tr = new Triangle(points1);
        return tr;
    }

    /**
     * Passes the second argument point to ArcHandle first, then the first and the third.
     */
    private CurveBase createAngleBisector() {
        CurveBase ah = null;

        int index1 = 0, i = 0;
        Point2[] points1 = new Point2[3];

        for (int j = 0; j < 3; j++) {
            index1 = ((Integer) args.elementAt(i++)).intValue();
            points1[j] = (Point2) figure.elements.elementAt(index1);
        }
        ah = new ArcHandle(points1[1], points1[0], points1[2]);
        return ah;
    }

    /**
     * The class of the first argument selects the variant. An Arc takes a point and a Handle; a
     * Path takes the axis code % 255 - 1 and a Handle; a Point2 takes a Handle and an angle;
     * anything else takes a Handle alone.
     */
    private CurveBase createMeasureTransfer() {
        CurveBase mp = null;
        int index1 = 0, i = 0;
        CurveBase obj1;

        index1 = ((Integer) args.elementAt(i++)).intValue();
        obj1 = (CurveBase) figure.elements.elementAt(index1);
        // index0 keeps the first argument, because index1 is reused for the second.
        int index0 = index1;
        index1 = ((Integer) args.elementAt(i++)).intValue();

        if (obj1 instanceof Arc) {
            int index2 = ((Integer) args.elementAt(i++)).intValue();
            mp = new ParamPoint((Arc) obj1, (Point2) figure.elements.elementAt(index1), (Handle) figure.elements.elementAt(index2));
        } else if (obj1 instanceof Path) {
            mp = new ParamPoint((Path) figure.elements.elementAt(index0), (int) (code % 255 - 1), (Handle) figure.elements.elementAt(index1));
        } else if (obj1 instanceof Point2) {
            // polar coordinates
            double alpha = 0;
            if (figure.currentMacro == null || figure.lastToken.equals("Val")) {
                token = (String) args.elementAt(i++);
                double x0 = figure.parseNumber(token);
                token = (String) args.elementAt(i++);
                // The angle is minus atan2(y, x) of the two stored numbers, negated like screen y,
                // so stored 1 and 1 give -π/4. In replay neither number is read and the angle
                // stays 0.
                alpha = -Math.atan2(figure.parseNumber(token), x0);
            }
            mp = new ParamPoint((Point2) obj1, (Handle) figure.elements.elementAt(index1), alpha);
        } else {
            mp = new ParamPoint(obj1, (Handle) figure.elements.elementAt(index1));
        }
        return mp;
    }

    /**
     * MeasurePoint takes two points, a Handle and whether a macro is active.
     */
    private CurveBase createRotation() {
        CurveBase mp = null;
        Point2 mp1 = null, mp2 = null;
        Handle h1;
        int index1 = 0, i = 0;

        index1 = ((Integer) args.elementAt(i++)).intValue();
        mp1 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        mp2 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        h1 = (Handle) figure.elements.elementAt(index1);

        mp = new MeasurePoint(mp1, mp2, h1, figure.currentMacro != null);
        return mp;
    }

    /**
     * Same argument layout as createRotation: two points, then a Handle, which build a
     * MeasurePoint2.
     */
    private CurveBase createDilation() {
        CurveBase mp = null;
        Point2 mp1 = null, mp2 = null;
        Handle h1;
        int index1 = 0, i = 0;

        index1 = ((Integer) args.elementAt(i++)).intValue();
        mp1 = (Point2) figure.elements.elementAt(index1);

        index1 = ((Integer) args.elementAt(i++)).intValue();
        mp2 = (Point2) figure.elements.elementAt(index1);

        index1 = ((Integer) args.elementAt(i++)).intValue();
        h1 = (Handle) figure.elements.elementAt(index1);

        mp = new MeasurePoint2(mp1, mp2, h1);
        return mp;
    }

    /**
     * One argument is either a Polygon, whose side comes from code, or a Segment. Two arguments
     * are the two points.
     */
    private CurveBase createPerpendicularBisector() {
        CurveBase ls = null;
        CurveBase seg1;

        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();

        if (argCount == 1) {
            if (figure.elements.elementAt(index1) instanceof Polygon) {
                Polygon poly = (Polygon) figure.elements.elementAt(index1);
                // This lowers the field code itself, which attach also reads.
                if (code > 255) code -= 255;
                // Example: code 258 becomes 3, 3 & 127 = 3, and that is taken modulo childCount.
                index1 = (((int) (code % 255) & 127) % poly.childCount);
                ls = new PerpendicularBisector(poly, index1);
            } else {
                seg1 = (CurveBase) figure.elements.elementAt(index1);
                ls = new PerpendicularBisector((Segment) seg1);
            }
        } else {
            Point2 pt1 = (Point2) figure.elements.elementAt(index1);
            index1 = ((Integer) args.elementAt(i++)).intValue();
            Point2 pt2 = (Point2) figure.elements.elementAt(index1);
            ls = new PerpendicularBisector(pt1, pt2);
        }
        return ls;
    }

    /**
     * The second argument decides what the new element follows: a polygon side or the whole
     * polygon, a Path axis, or a Line through the first argument point.
     */
    private CurveBase createParallel() {
        CurveBase dp = null;
        CurveBase seg;
        Path rt;

        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 mp = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();

        if (figure.elements.elementAt(index1) instanceof Polygon) {
            if (code > 255) code -= 255;
            Polygon poly = (Polygon) figure.elements.elementAt(index1);

            // Bit 128 of the reduced code selects the whole polygon as -1. Example: code 131 gives
            // -1, while code 5 on a polygon with three sides gives side 2.
            if (((int) (code % 255) & 128) != 0) {
                dp = new DependentPoint2(mp, poly, -1);
            } else { // sides
                index1 = (((int) (code % 255) & 127) % poly.childCount);
                dp = new DependentPoint2(mp, poly, index1);
            }
        } else if (figure.elements.elementAt(index1) instanceof Path) {
            rt = (Path) figure.elements.elementAt(index1);
            // For a Path the axis index is code % 255 - 1.
            dp = new DependentPoint2(mp, rt, (int) (code % 255 - 1));
        } else {
            seg = (CurveBase) figure.elements.elementAt(index1);
            dp = new DependentPoint2(mp, (Line) seg);
        }
        return dp;
    }

    /**
     * Uses the same selection as createParallel. Bit 128 gives -1, otherwise a side index; a Path uses
     * code % 255 - 1.
     */
    private CurveBase createPerpendicular() {
        TangentHandle ph = null;

        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 mp = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();

        if (figure.elements.elementAt(index1) instanceof Polygon) {
            // As in createParallel, a code above 255 is lowered by 255 in the field itself.
            if (code > 255) code -= 255;
            Polygon poly = (Polygon) figure.elements.elementAt(index1);

            if (((int) (code % 255) & 128) != 0) {
                ph = new TangentHandle(mp, poly, -1);
            } else { // sides
                index1 = (((int) (code % 255) & 127) % poly.childCount);
                ph = new TangentHandle(mp, poly, index1);
            }
        } else if (figure.elements.elementAt(index1) instanceof Path) {
            Path rt = (Path) figure.elements.elementAt(index1);
            ph = new TangentHandle(mp, rt, (int) (code % 255 - 1));
        } else {
            CurveBase seg = (CurveBase) figure.elements.elementAt(index1);
            ph = new TangentHandle(mp, (Line) seg);
        }
        return ph;
    }

    /**
     * Two arguments give the midpoint of two points. One argument gives the midpoint of a Polygon
     * side or of a Segment.
     */
    private CurveBase createMidpoint() {
        CurveBase m = null;
        int index1 = 0, i = 0;
        if (argCount == 2) {
            index1 = ((Integer) args.elementAt(i++)).intValue();
            Point2 pt1 = (Point2) figure.elements.elementAt(index1);
            index1 = ((Integer) args.elementAt(i++)).intValue();
            Point2 pt2 = (Point2) figure.elements.elementAt(index1);

            m = new Midpoint(pt1, pt2);
        } else {
            index1 = ((Integer) args.elementAt(i++)).intValue();

            if (figure.elements.elementAt(index1) instanceof Polygon) {
                Polygon poly = (Polygon) figure.elements.elementAt(index1);
                // This side selector takes code & 127 directly, with no reduction by 255: code 130
                // gives 2, which is then taken modulo childCount.
                index1 = ((int) (code & 127) % poly.childCount);
                m = new Midpoint(poly, index1);
            } else {
                CurveBase seg = (CurveBase) figure.elements.elementAt(index1);
                m = new Midpoint((Segment) seg);
            }
        }
        return m;
    }

    /**
     * Two arguments give a line through two points whose class follows type: Line, Seg or Vec,
     * with any other type giving a Ray. One argument gives a line or ray through the point in a
     * stored direction, or in a random one during macro replay.
     */
    private CurveBase createLine() {
        Line ln = null;
        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 pt1 = (Point2) figure.elements.elementAt(index1); // the 1st point

        if (argCount == 2) {
            index1 = ((Integer) args.elementAt(i++)).intValue();
            Point2 pt2 = (Point2) figure.elements.elementAt(index1);

            if (type.equals("Line"))
                ln = new Line(pt1, pt2);
            else if (type.equals("Seg"))
                ln = new Segment(pt1, pt2);
            else if (type.equals("Vec"))
                ln = new Vector2(pt1, pt2);
            else
                ln = new Ray(pt1, pt2);
        } else {
            DependentPoint ln1 = null;
            Ray2 ln2 = null;
            if (figure.currentMacro != null && !figure.lastToken.equals("Val")) {
                double t = CabriJava.nextRandom(); // random direction
                for (int j = 0; j < 10; j++)
                    t = CabriJava.nextRandom();

                // A random Line takes the direction (100t, 100); any other type gets a Ray2 with t
                // and 1.
                if (type.equals("Line"))
                    ln1 = new DependentPoint(pt1, 100 * t, 100.0);
                else
                    ln2 = new Ray2(pt1, t, 1);
            } else {
                // The stored direction is scaled with offset 0, and its y part is negated like
                // screen y.
                token = (String) args.elementAt(i++);
                double x0 = figure.scaleValue(token, 0);
                token = (String) args.elementAt(i++);
                double y0 = -figure.scaleValue(token, 0);
                if (type.equals("Line"))
                    ln1 = new DependentPoint(pt1, x0, y0);
                else
                    ln2 = new Ray2(pt1, x0, y0);
            }

            if (type.equals("Line"))
                ln = ln1;
            else
                ln = ln2;
        }

        return ln;
    }

    /**
     * The target's class, tested in this order, selects the variant: a Point2, a Line, or a
     * Polygon side taken from code. Any other element is cast to Path with axis code % 255 - 1.
     */
    private CurveBase createReflection() {
        CurveBase dp = null;
        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 mp = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();

        if (figure.elements.elementAt(index1) instanceof Point2) {
            dp = new DerivedPoint2(mp, (Point2) figure.elements.elementAt(index1));

        } else if (figure.elements.elementAt(index1) instanceof Line) {
            dp = new DerivedPoint2(mp, (Line) figure.elements.elementAt(index1));

        } else if (figure.elements.elementAt(index1) instanceof Polygon) {
            Polygon poly = (Polygon) figure.elements.elementAt(index1);
            // Changes the field code, as in createPerpendicularBisector.
            if (code > 255) code -= 255;
            index1 = ((((int) (code % 255) & 127) % poly.childCount));
            dp = new DerivedPoint2(mp, poly, index1);
        } else {
            Path rt = (Path) figure.elements.elementAt(index1);
            dp = new DerivedPoint2(mp, rt, (int) (code % 255 - 1));
        }
        return dp;
    }

    /**
     * The second argument must be an Arc or a Circle; for any other element the result stays null.
     */
    private CurveBase createInverse() {
        CurveBase dp = null;
        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 fp = (Point2) figure.elements.elementAt(index1);

        index1 = ((Integer) args.elementAt(i++)).intValue();
        CurveBase arc = (CurveBase) figure.elements.elementAt(index1);
        if (arc instanceof Arc)
            dp = new DragPoint(fp, (Arc) arc);
        else if (arc instanceof Circle)
            dp = new DragPoint(fp, (Circle) arc);
        return dp;
    }

    /**
     * OffsetPoint takes the point and the second argument, cast to Segment.
     */
    private CurveBase createTranslation() {
        CurveBase mp = null, seg = null;
        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 pt1 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        seg = (CurveBase) figure.elements.elementAt(index1);
        mp = new OffsetPoint(pt1, (Segment) seg);
        return mp;
    }

    /**
     * Kind 34 builds a Circle object from three points, in argument order.
     */
    private CurveBase createArc() {
        CurveBase circle = null;

        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 pt1 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 pt2 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 pt3 = (Point2) figure.elements.elementAt(index1);
        circle = new Circle(pt1, pt2, pt3);
        return circle;
    }

    private CurveBase createLocus() {
        CurveBase conic = null;
        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        Point2 pt1 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        CurveBase seg1 = (CurveBase) figure.elements.elementAt(index1);

        // flag1 is true only when code >> 15 equals exactly 1, and flag2 is bit 14 of code.
        // Example: 49152 sets both, and 16384 sets only flag2.
        boolean flag1 = (code >> 15) == 1;
        boolean flag2 = ((code >> 14) % 2) == 1;

        // Arc and line targets get extraArg halved by integer division.
        if (seg1 instanceof Arc || seg1 instanceof Line) {
            conic = new Locus(pt1, seg1, extraArg / 2, flag1, flag2, figure);
        } else
            conic = new Locus(pt1, seg1, extraArg, flag1, flag2, figure);
        return conic;
    }

    /**
     * A Grid is built on the Path that is the only argument.
     */
    private CurveBase createGrid() {
        CurveBase grid = null;
        int index1 = 0, i = 0;

        index1 = ((Integer) args.elementAt(i++)).intValue();
        Path rt = (Path) figure.elements.elementAt(index1);
        grid = new Grid(rt);
        return grid;
    }

    /**
     * One argument makes an Arc around the point, with a stored radius or, in macro replay, a
     * radius of 100 times a random value. Two arguments make a LabelElement from the two points.
     */
    private CurveBase createCircle() {
        CurveBase p = null;
        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        if (argCount == 1) {
            if (figure.currentMacro != null && !figure.lastToken.equals("Val")) {
                double t = CabriJava.nextRandom();
                for (int j = 0; j < 10; j++)
                    t = CabriJava.nextRandom();
                p = new Arc((Point2) figure.elements.elementAt(index1), t * 100.0);
            } else {
                token = (String) args.elementAt(i++); // radius
                double d = figure.scaleValue(token, 0);
                p = new Arc((Point2) figure.elements.elementAt(index1), d);
            }
        } else {
            Point2 pt1 = (Point2) figure.elements.elementAt(index1);
            index1 = ((Integer) args.elementAt(i++)).intValue();
            Point2 pt2 = (Point2) figure.elements.elementAt(index1);
            p = new LabelElement(pt1, pt2);

            // A circle whose second point is attached is not movable.
            if (pt2.attached) p.movable = false;
        }
        return p;
    }

    /**
     * Reads a text label. args holds argCount element indices (any Handle among them gets
     * embedded), then x1 and y1, a skipped field, the "A" and "P" flags, another skipped field, x0
     * and y0, another skipped field, the box width and height. The text lines
     * starting with '#' follow, then the font line.
     */
    private CurveBase createTextLabel() {
        CurveBase label = null;

        int index1 = 0, i = 0;
        Vector parts = null;
        int boxWidth = ALIGN_NONE, boxHeight = 0;

        if (argCount > 0) {
            parts = new Vector();
            for (int j = 0; j < argCount; j++) {
                index1 = ((Integer) args.elementAt(i++)).intValue();
                CurveBase cb = (CurveBase) figure.elements.elementAt(index1);
                parts.addElement(cb);
                if (cb instanceof Handle)
                    ((Handle) cb).embedded = true;
            }
        }

        token = (String) args.elementAt(i++); // x1
        int x1 = Integer.parseInt(token);

        token = (String) args.elementAt(i++); // y1
        int y1 = Integer.parseInt(token);

        i++;
        token = (String) args.elementAt(i++); // "A" flag

        if (token.equals("A")) isAbsolute = true; else isAbsolute = false;
        token = (String) args.elementAt(i++); // "P" flag

        if (token.equals("P")) isPercent = true;
        i++;

        token = (String) args.elementAt(i++); // x0
        double x0 = figure.scaleValue(token, figure.windowX);
        // sx0 and sy0 are the pixel coordinate divided by the stored one; their mean is compared
        // with figure.scale and kept as originalScale. Example: x1 = 100 with x0 = 2, and y1 =
        // -100 with y0 = 2, give 50 for both.
        double sx0 = x1/figure.parseNumber(token);

        token = (String) args.elementAt(i++); // y0
        double y0 = -figure.scaleValue(token, figure.windowY);
        double sy0 = -y1/figure.parseNumber(token);

        x0 = x0 + (figure.appletSize.width - 1) / 2;
        y0 = y0 + (figure.appletSize.height - 1) / 2;

        // A difference above 0.01 marks the figure as scaled, except in macStyle figures.
        if (!figure.macStyle && Math.abs((sx0 + sy0)/2 - figure.scale) > 0.01) {
            figure.scaled = true;
            figure.originalScale = (sx0 + sy0)/2;
        }

        i++;
        token = (String) args.elementAt(i++);
        boxWidth = (int) Math.round(figure.scaleValue(token, 0));

        // The box width is enlarged by WIDTH_FACTOR unless a Mac figure is shown on a Mac.
        if (!figure.macOsFigure || figure.osName.indexOf("Mac") <= -1)
            boxWidth *= WIDTH_FACTOR;

        token = (String) args.elementAt(i++);
        // The height is negated, like the y coordinates.
        boxHeight = -(int) Math.round(figure.scaleValue(token, 0));

        // reading #1 line
        buffer = figure.readLine();
        // The first text line begins with #, which is cut before parseText goes on to any further
        // lines.
        buffer = buffer.substring(1); //cut #
        text = parseText();

        // get text's format from the next line
        buffer = figure.readLine();
        // parseFontSpec must come after parseText, because it checks run ends against text.
        parseFontSpec(buffer);

        Handle h = new Handle(text, runs, x0, y0, boxHeight, boxWidth);
        h.inputs = parts;
        h.snapped = isAbsolute;
        h.moved = isPercent;

        // The first Handle among the arguments is taken as the target, and a mode 2 target gets
        // this label as its parentElement.
        if (parts != null) {
            int j = 0;
            while (!(parts.elementAt(j) instanceof Handle)) j++;
            Handle h1 = (Handle) parts.elementAt(j);

            if (h1.mode == 2) {
                h1.parentElement = h;

                // For extraArg 3 the label is typed as a number and copies the height of the target's
                // first run.
                if (extraArg == 3) {
                    h.typeName = "number";
                    // Only the font style of the first run is copied from the target's first run.
                    if (runs != null)
                        ((LegendItem) runs.firstElement()).fontStyle = ((LegendItem) h1.runs.firstElement()).fontStyle;
                }

                // snapped is inverted outside Mac and DOS figures.
                if (!figure.macOsFigure && !figure.dosEncoding)
                    h.snapped = !h.snapped;
            }

        }
        // The frame colour is the record's colour for every text label.
        h.frameColor = color;
        label = h;
        return label;
    }

    /**
     * Builds a measurement, value or formula label from its argument elements. Outside replay it
     * reads the stored offsets, value and flags and, when more fields follow, a box, a formatted
     * number line and a font line; in replay it reads nothing from the input. Without a box the
     * label is a mode 2 Handle built from type, parts and code; with a box it is a mode 1 text
     * Handle typed "number". A Formula becomes mode 3 in either case.
     */
    private CurveBase createNumberLabel() {
        CurveBase label = null;

        int index1 = 0, i = 0;
        double value = 0.0;
        Vector parts = null;

        boolean absol = true;
        boolean replaying = (figure.currentMacro != null && !isNew);

        double x0 = 0;
        double y0 = 0;
        int boxWidth = 0;
        int boxHeight = 0;

        // parts starts as the argument elements. For a formula it is later replaced by the postfix
        // form, with those elements as the variable values.
        parts = new Vector();
        for (int j = 0; j < argCount; j++) {
            index1 = (((Integer) args.elementAt(i++)).intValue());
            parts.addElement((CurveBase) figure.elements.elementAt(index1));
        }

        if (!replaying) {
            token = (String) args.elementAt(i++); // horizontal string offset
            // Example: an offset of 10 with windowX 0 and an applet width of 401 gives x = 10 + 1
            // + 200 = 211.
            x0 = Integer.parseInt(token) + (1.0 - figure.windowX + (figure.appletSize.width - 1) / 2);

            token = (String) args.elementAt(i++); // vertical string offset
            y0 = Integer.parseInt(token) + (figure.windowY + (figure.appletSize.height - 1) / 2);

            token = (String) args.elementAt(i++); // value

            try {
                // Lengths, and units ending in m, are divided by unitScale, while areas and units
                // ending in 2 are divided by its square; with unitScale 2, a stored 10 becomes 5
                // or 2.5.
                value = (new Double(token)).doubleValue();
                if (type.equals("Lgth") || unit.endsWith("m"))
                    value /= CabriJava.unitScale;
                else if (type.equals("Area") || unit.endsWith("2"))
                    value /= (CabriJava.unitScale * CabriJava.unitScale);
            } catch (NumberFormatException e) { // not a real number
                // A value that is not a number becomes NaN instead of failing the label.
                value = Double.NaN;
            }

            token = (String) args.elementAt(i++); // "A" flag
            if (token.equals("A")) isAbsolute = true; else isAbsolute = false;

            token = (String) args.elementAt(i++); // "P" flag

            if (token.equals("P")) isPercent = true;

            i++;

            // Further fields mean the box form: a screen position and a box size replace the
            // offsets read above.
            if (i < args.size()) {
                absol = false;
                token = (String) args.elementAt(i++); // x0
                x0 = figure.scaleValue(token, figure.windowX) + (figure.appletSize.width - 1) / 2;

                token = (String) args.elementAt(i++); // y0
                y0 = -figure.scaleValue(token, figure.windowY) + (figure.appletSize.height - 1) / 2;
                i++;

                token = (String) args.elementAt(i++);
                boxWidth = (int) Math.round(figure.scaleValue(token, 0));

                if (!figure.macOsFigure || figure.osName.indexOf("Mac") <= -1)
                    boxWidth *= WIDTH_FACTOR;

                token = (String) args.elementAt(i++);
                boxHeight = -(int) Math.round(figure.scaleValue(token, 0));

                // In a macro a Formula takes its postfix from the formula field, and no number
                // line is read.
                if (figure.currentMacro != null && type.equals("Formula")) {
                    parts = toPostfix(formula, parts); // change formula
                } else {
                    buffer = figure.readLine(); // formatted number
                    // formatNumber also fills parts for a Formula, with a single Double or the
                    // postfix form.
                    text = formatNumber(parts);
                }
            }
            buffer = figure.readLine(); // text format
            parseFontSpec(buffer);
        } else if (type.equals("Formula")) {
            parts = toPostfix(formula, parts); // change formula
        }

        // In replay parseFontSpec is not called, so runs still holds the runs of the last parsed
        // record.
        Handle h = null;
        if (!absol) {
            h = new Handle(text, runs, x0, y0, boxHeight, boxWidth);
            h.mode = 1;
            h.typeName = "number";
        } else {
            // Without box fields the Handle is built from type, parts and code, at the offsets
            // read above, or at 0 in replay.
            h = new Handle(type, parts, code, runs, x0, y0);
            h.mode = 2;
        }

        h.inputs = parts;
        if (runs != null)
            h.frameColor = ((LegendItem) runs.firstElement()).color;

        h.decimals = decimals;
        // Replay and the unit "WU" both leave the unit empty, and replay also sets the value to 0.
        if (!replaying && !unit.equals("WU"))
            h.unit = unit;
        else
            h.unit = "";

        if (!replaying)
            h.value = value;

        else
            h.value = 0;

        // A replayed Handle typed Formula also becomes mode 3.
        if (type.equals("Formula") || (replaying && h.typeName.equals("Formula")))
            h.mode = 3;

        h.locale = figure.locale;
        h.snapped = isAbsolute;
        h.moved = isPercent;

        if ((!figure.macOsFigure && !figure.dosEncoding))
            h.snapped = !h.snapped;

        h.frameColor = color;

        label = h;

        return label;
    }

    /**
     * Builds a table element from three sources: column names from the text Handles among the
     * arguments, a box from the stored fields, and rows from the lines that follow, with a font
     * line after them.
     */
    private CurveBase createTable() {
        CurveBase label = null;
        int index1 = 0, i = 0;
        int boxWidth = ALIGN_NONE, boxHeight = 0;
        double x0 = 0;
        double y0 = 0;
        Vector names = new Vector();

        if (argCount > 0) {
            for (int j = 0; j < argCount; j++) {
                index1 = (((Integer) args.elementAt(i++)).intValue());
                CurveBase elTmp = (CurveBase) figure.elements.elementAt(index1);
                // Only mode 0 Handles give a name, which is their text up to the first £.
                if (elTmp instanceof Handle && ((Handle) elTmp).mode == 0) {
                    String string = ((Handle) elTmp).text;
                    names.addElement(string.substring(0, string.indexOf("£")));
                }
            }
        }

        token = (String) args.elementAt(i++); // wx

        x0 = figure.scaleValue(token, figure.windowX);

        token = (String) args.elementAt(i++); // wy

        y0 = -figure.scaleValue(token, figure.windowY);
        x0 = x0 + (figure.appletSize.width - 1) / 2;
        y0 = y0 + (figure.appletSize.height - 1) / 2;

        i++;

        token = (String) args.elementAt(i++);
        boxWidth = (int) Math.round(figure.scaleValue(token, 0));

        if (!figure.macOsFigure || figure.osName.indexOf("Mac") <= -1)
            boxWidth *= WIDTH_FACTOR;

        token = (String) args.elementAt(i++);
        boxHeight = -(int) Math.round(figure.scaleValue(token, 0));

        // read the rows until the line starting with 'p', joining the words of a row by tabs
        buffer = figure.readLine();
        text = "";

        // Rows are read until an empty line or one starting with p. The words of a row are joined
        // by tabs and the rows by line feeds, so rows "x 1" and "y 2" give x, tab, 1, line feed,
        // y, tab, 2.
        while (buffer.length() > 0 && buffer.charAt(0) != 'p') {
            tokenizer = new StringTokenizer(buffer, " \t");

            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                text += token + "\t";
            }
            text = text.substring(0, text.length() - 1); // strip last tab
            text += "\n";
            buffer = figure.readLine();
        }

        // After an empty line, the font line is the next one.
        if (buffer.length() == 0) buffer = figure.readLine();

        if (!text.equals(""))
            text = text.substring(0, text.length() - 1); // strip last line feed

        // get text's format
        parseFontSpec(buffer);
        // One more line is read after the font line and left in buffer.
        buffer = figure.readLine();

        label = new ValueElement(names, text, runs, x0, y0, boxHeight, boxWidth);
        return label;
    }

    /**
     * Reads two captions, each as a position line, a quoted text line and a font line, and links
     * them with the constraint chosen by kind. KIND_EQUAL_DISTANCE and KIND_COLLINEAR take three
     * points, KIND_ON_OBJECT takes a point and an element, and the rest take two objects. Their sub-selectors come from code for the
     * first object and from code >> 8 for the second.
     */
    private CurveBase createProperty(int kind) {
        CurveBase rel = null;
        double x1 = 0, y1 = 0;
        Handle[] h = new Handle[2];

        int c = 0, i = 0, index1;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        int index2 = ((Integer) args.elementAt(i++)).intValue();

        // For the three-point kinds, the third index also comes from args.
        if (kind == GeometricConstraint.KIND_COLLINEAR || kind == GeometricConstraint.KIND_EQUAL_DISTANCE)
            c = ((Integer) args.elementAt(i++)).intValue();

        for (int m = 0; m < 2; m++) {
            Vector elP = new Vector();
            // Each of the two captions takes three lines: position, text and font.
            buffer = figure.readLine();
            tokenizer = new StringTokenizer(buffer, " :,");
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                elP.addElement(token);
            }

            // Tokens 0 and 1 of the position line are skipped. x and y are tokens 2 and 3, token 4
            // is skipped, then come the box width and height.
            int q = 2;
            token = (String) elP.elementAt(q++); // x

            double x11 = figure.scaleValue(token, figure.windowX) + (figure.appletSize.width - 1) / 2;
            token = (String) elP.elementAt(q++); // y

            double y11 = -figure.scaleValue(token, figure.windowY) + (figure.appletSize.height - 1) / 2;
            x1 = x11;
            y1 = y11;
            q++;

            token = (String) elP.elementAt(q++);
            int boxWidth = (int) Math.round(figure.scaleValue(token, 0));

            if (!figure.macOsFigure || figure.osName.indexOf("Mac") <= -1)
                boxWidth *= WIDTH_FACTOR;

            token = (String) elP.elementAt(q++);
            int boxHeight = -(int) Math.round(figure.scaleValue(token, 0));

            // The first character of the text line is cut before parseText, as in createTextLabel.
            buffer = figure.readLine();
            buffer = buffer.substring(1);
            text = parseText();

            // get text's format from the next line
            buffer = figure.readLine();
            parseFontSpec(buffer);

            Handle h2 = new Handle(text, runs, x1, y1, boxHeight, boxWidth);
            h2.inputs = null;
            h2.snapped = false;
            h2.moved = false;
            h2.typeName = "text";
            h2.frameColor = color;
            h2.parent = figure;
            h[m] = h2;
        }

        if (kind == GeometricConstraint.KIND_COLLINEAR || kind == GeometricConstraint.KIND_EQUAL_DISTANCE) {
            Point2 p1 = (Point2) figure.elements.elementAt(index1);
            Point2 p2 = (Point2) figure.elements.elementAt(index2);
            Point2 p3 = (Point2) figure.elements.elementAt(c);

            rel = new GeometricConstraint(kind, h, p1, p2, p3);
        } else if (kind == GeometricConstraint.KIND_ON_OBJECT) {
            Point2 pt1 = (Point2) figure.elements.elementAt(index1);
            CurveBase target = (CurveBase) figure.elements.elementAt(index2);
            rel = new GeometricConstraint(kind, h, pt1, target);
        } else {
            CurveBase first = (CurveBase) figure.elements.elementAt(index1);
            CurveBase second = (CurveBase) figure.elements.elementAt(index2);
            if (first instanceof Path && second instanceof Path) {
                // The Path axis index is the selector mod 3 minus 1, so 1 picks axes[0] and 2
                // picks axes[1].
                int ir1 = (int) code % 3 - 1;
                int ir2 = (int) (code >> 8) % 3 - 1;
                rel = new GeometricConstraint(kind,h,((Path) first).axes[ir1],
                        ((Path) second).axes[ir2]);
            } else if (!(first instanceof Path) && !(second instanceof Path)) {
                if (first instanceof Polygon && second instanceof Polygon) {
                    // Polygon sides take the low seven bits of each byte, reduced modulo childCount.
                    // With childCount at least 4, code 770 (0x0302) picks side 2 of the first
                    // polygon and side 3 of the second.
                    int fillIndex1 = (int) code & 127;
                    int fillIndex2 = ((int) code >> 8) & 127;
                    fillIndex1 %= ((Polygon) first).childCount;
                    fillIndex2 %= ((Polygon) second).childCount;
                    rel = new GeometricConstraint(kind, h, (Polygon) first, fillIndex1, (Polygon) second, fillIndex2);
                } else if (first instanceof Polygon || second instanceof Polygon) {
                    // With one Polygon, its side comes from the byte of code that matches its
                    // position: the low byte when it is first, the second byte when it is second.
                    // The other object is cast to Line.
                    if (first instanceof Polygon)
                        rel = new GeometricConstraint(kind, h, (Polygon) first, ((int) code & 127) % ((Polygon) first).childCount, (Line) second);
                    else
                        rel = new GeometricConstraint(kind, h, (Polygon) second, ((int) code >> 8 & 127) % ((Polygon) second).childCount, (Line) first);
                } else
                    rel = new GeometricConstraint(kind, h, (Line) first, (Line) second);
            } else if (first instanceof Path) {
                // The Path is first, so its axis comes from code % 3 - 1, and a second Polygon
                // takes its side from the second byte.
                int ir1 = (int) code % 3 - 1;
                if (second instanceof Polygon) {
                    Polygon poly = (Polygon) second;
                    int side = ((int)(code >> 8)) & 127;
                    side %= poly.childCount;
                    rel = new GeometricConstraint(kind, h, poly, side, ((Path)first).axes[ir1]);
                }
                else
                rel = new GeometricConstraint(kind,h, (Line) second,
                        ((Path) first).axes[ir1]);
            } else {
                // The Path is second, so its axis comes from the second byte, and a first Polygon
                // takes its side from the low byte.
                int ir1 = (int) (code >> 8) % 3 - 1;
                if (first instanceof Polygon) {
                    Polygon poly = (Polygon) first;
                    int side = (int)code & 127;
                    side %= poly.childCount;
                    rel = new GeometricConstraint(kind, h, (Polygon) first, side,
                            ((Path)second).axes[ir1]);
                }
                else
                rel = new GeometricConstraint(kind,h,(Line) first,
                        ((Path) second).axes[ir1]);
            }
        }
        return rel;
    }

    /**
     * Builds a ConicCurve from five points in argument order; pinWithPoints reads exactly five of
     * its points.
     */
    private CurveBase createConic() {
        CurveBase conic = null;
        Point2 pt, pt1, pt2, pt3, pt4;
        int index1 = 0, i = 0;
        index1 = ((Integer) args.elementAt(i++)).intValue();
        pt = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        pt1 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        pt2 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        pt3 = (Point2) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(i++)).intValue();
        pt4 = (Point2) figure.elements.elementAt(index1);

        conic = new ConicCurve(pt, pt1, pt2, pt3, pt4);
        return conic;
    }

    // Intersection points
    private CurveBase createIntersection() {
        CurveBase ip = null;
        CurveBase object1 = null, object2;
        // True only during macro replay once isNew is false.
        boolean replaying = (figure.currentMacro != null && !isNew);

        // fillSide is the first object's polygon side, taken from the low seven bits of code.
        int fillSide = (int) code & 127;
        int index1 = 0, j = 0;
        index1 = ((Integer) args.elementAt(j++)).intValue();
        object1 = (CurveBase) figure.elements.elementAt(index1);
        index1 = ((Integer) args.elementAt(j++)).intValue();
        object2 = (CurveBase) figure.elements.elementAt(index1);

        // With St both intersected objects are pinned, together with their defining points.
        if (pinned) {
            pinWithPoints(object1);
            pinWithPoints(object2);
        }

        long x1;
        // Handle selection uses the low 15 bits. The first object uses the low byte; the second
        // object uses bits 8 and up.
        x1 = code % 32768;

        // A Path is replaced by one of its axes before the dispatch below, so the axis is then
        // handled by its own class. Example: code 513 (0x0201) selects axes[0] for the first
        // object, since 1 % 3 - 1 = 0, and axes[1] for the second, since 2 % 3 - 1 = 1.
        if (object1 instanceof Path) {
            int ir = (int) (x1 % 256) % 3 - 1;
            object1 = ((Path) object1).axes[ir];
        }
        if (object2 instanceof Path) {
            int ir = (int) (x1 >> 8) % 3 - 1;
            object2 = ((Path) object2).axes[ir];
        }

        // Dispatch tests the first object's class in the order ConicCurve, Polygon, Arc, Circle,
        // and takes anything else as a Line; the second object's class decides next. When argCount
        // is 3, the third argument is a point passed on to the constructor.
        if (object1 instanceof ConicCurve) {
            if (object2 instanceof ConicCurve)
                ip = new ConicIntersection((ConicCurve) object1, (ConicCurve) object2, code);
            else if (object2 instanceof Polygon) {
                int fillIndex2 = ((int) code >> 8) & 127;
                fillIndex2 %= ((Polygon) object2).childCount;
                ip = new IntersectionPoint((ConicCurve) object1, (Polygon) object2, fillIndex2, code);
            } else if (object2 instanceof Arc) {
                ip = new IntersectionPoint3((ConicCurve) object1, (Arc) object2, code);
            } else if (object2 instanceof Circle) {
                ip = new CircleConstruction((ConicCurve) object1, (Circle) object2, code);
            } else {
                if (argCount == 3) {
                    int index2 = ((Integer) args.elementAt(j++)).intValue();
                    Point2 px = (Point2) figure.elements.elementAt(index2);
                    ip = new IntersectionPoint((ConicCurve) object1, (Line) object2, code, px);
                } else
                    ip = new IntersectionPoint((ConicCurve) object1, (Line) object2, code);
            }
        } else if (object1 instanceof Polygon) {
            // fillSide is now reduced modulo the first polygon's side count.
            fillSide %= ((Polygon) object1).childCount;
            if (object2 instanceof ConicCurve) {
                ip = new IntersectionPoint((ConicCurve) object2, (Polygon) object1, fillSide, code);
            } else if (object2 instanceof Polygon) {
                int fillIndex2 = ((int) code >> 8) & 127;
                fillIndex2 %= ((Polygon) object2).childCount;
                ip = new SideLocus((Polygon) object1, (Polygon) object2, fillSide, fillIndex2);
            } else if (object2 instanceof Arc) {
                ip = new PathPoint((Arc) object2, (Polygon) object1, fillSide, code, replaying);
            } else if (object2 instanceof Circle) {
                ip = new DerivedPoint((Circle) object2, code, (Polygon) object1, fillSide, replaying);
            } else
                ip = new IntersectionPoint2((Line) object2, (Polygon) object1, fillSide);
        } else if (object1 instanceof Arc) {
            if (object2 instanceof ConicCurve) {
                ip = new IntersectionPoint3((ConicCurve) object2, (Arc) object1, code);
            } else if (object2 instanceof Arc) {
                if (argCount == 3) {
                    int index2 = ((Integer) args.elementAt(j++)).intValue();
                    Point2 px = (Point2) figure.elements.elementAt(index2);
                    ip = new IntersectionPoint4((Arc) object1, (Arc) object2, code, px);
                } else
                    ip = new IntersectionPoint4((Arc) object1, (Arc) object2, code);
            } else if (object2 instanceof Circle) {
                // ConstrainedPoint takes the Circle first in both orders. When the Arc came first,
                // bit 0 of code is flipped, so code 4 becomes 5.
                if (argCount == 3) {
                    int index2 = ((Integer) args.elementAt(j++)).intValue();
                    Point2 px = (Point2) figure.elements.elementAt(index2);
                    ip = new ConstrainedPoint((Circle) object2, (Arc) object1, code ^ 1, px, replaying);
                } else
                    ip = new ConstrainedPoint((Circle) object2, (Arc) object1, code ^ 1, replaying);
            } else
                ip = new PathPoint((Line) object2, (Arc) object1, code, replaying);
        } else if (object1 instanceof Circle) {
            if (object2 instanceof ConicCurve) {
                ip = new CircleConstruction((ConicCurve) object2, (Circle) object1, code);
            } else if (object2 instanceof Arc) {
                if (argCount == 3) {
                    int index2 = ((Integer) args.elementAt(j++)).intValue();
                    Point2 px = (Point2) figure.elements.elementAt(index2);
                    ip = new ConstrainedPoint((Circle) object1, (Arc) object2, code, px, replaying);
                } else
                    ip = new ConstrainedPoint((Circle) object1, (Arc) object2, code, replaying);
            } else if (object2 instanceof Circle) {
                if (argCount == 3) {
                    int index2 = ((Integer) args.elementAt(j++)).intValue();
                    Point2 px = (Point2) figure.elements.elementAt(index2);
                    ip = new CircleEdge((Circle) object1, (Circle) object2, code, px, replaying);
                } else
                    ip = new CircleEdge((Circle) object1, (Circle) object2, code, replaying);
            } else
                ip = new DerivedPoint((Line) object2, (Circle) object1, code, replaying);
        } else {
            if (object2 instanceof ConicCurve) {
                if (argCount == 3) {
                    int index2 = ((Integer) args.elementAt(j++)).intValue();
                    Point2 px = (Point2) figure.elements.elementAt(index2);
                    ip = new IntersectionPoint((ConicCurve) object2, (Line) object1, code, px);
                } else
                    ip = new IntersectionPoint((ConicCurve) object2, (Line) object1, code);
            } else if (object2 instanceof Arc) {
                if (argCount == 3) {
                    int index2 = ((Integer) args.elementAt(j++)).intValue();
                    Point2 px = (Point2) figure.elements.elementAt(index2);
                    ip = new PathPoint((Line) object1, (Arc) object2, code, px, replaying);
                } else
                    ip = new PathPoint((Line) object1, (Arc) object2, code, replaying);
            } else if (object2 instanceof Circle) {
                if (argCount == 3) {
                    int index2 = ((Integer) args.elementAt(j++)).intValue();
                    Point2 px = (Point2) figure.elements.elementAt(index2);
                    ip = new DerivedPoint((Line) object1, (Circle) object2, code, px, replaying);
                } else
                    ip = new DerivedPoint((Line) object1, (Circle) object2, code, replaying);
            } else if (object2 instanceof Polygon) {
                // A code above 255 is shifted down by 8 in the field itself, so the second byte
                // picks the side: 770 becomes 3, which is then taken modulo childCount.
                if (code > 255) code = code >> 8;
                fillSide = (int) (code & 127) % ((Polygon) object2).childCount;
                ip = new IntersectionPoint2((Line) object1, (Polygon) object2, fillSide);
            } else
                ip = new IntersectionPoint2((Line) object1, (Line) object2);
        }
        return ip;
    }

}
