import java.awt.Color;

/**
 * An LegendItem class instance describes one run of a text: its font, its color
 * and where it ends.
 */

public class LegendItem {
    /**
     * end (the index where the run ends in the text) stays -1, the end of the text, until assigned.
     */
    int end = -1;
    String fontName;  // font family
    Color color;   // color of the run
    int    fontSize;  // font size
    int    fontStyle; // AWT style in bits 0-1, super- and subscript in bits 8 and 9
}
