import java.awt.Color;

/**
 * An LegendItem class instance describes a color, a label and other attributes
 * for the legend.
 */

public class LegendItem {
    /**
     * id stays -1 until assigned; width and height size the item's area.
     */
    int id = -1;
    String fontName;  // displayed string
    Color color;   // color of the corresponding item
    int    width;  // width of the item area
    int    height; // height of the item area
}
