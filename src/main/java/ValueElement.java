/*
 * Draws a spreadsheet-like grid in a box at origin plus offset. The box has an optional fill and
 * border, a column of row numbers, a header row of titles, column lines every 70 pixels, and cell
 * values from text. In text, a tab moves to the next column and a newline to the next row. The
 * first LegendItem in runs supplies the font, whose size also fixes the row height and the column
 * placement. containsPoint tests the same rectangle, and drag moves the box by rewriting the
 * offsets.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

class ValueElement extends Handle
{
    /**
     * Column titles as strings: element i labels the column ending at the i-th drawn column line.
     */
    Vector headers;

    /**
     * headers2 holds the column titles, and the first element of runs2 sets the font.
     */
    public ValueElement(Vector headers2, String text2, Vector runs2, double offsetX2, double offsetY2, int height2, int width2)
    {
        typeName = "table";
        runs = runs2;
        headers = headers2;
        text = text2;
        originX = 0;
        originY = 0;
        offsetX = offsetX2;
        offsetY = offsetY2;
        width = width2;
        height = height2;
    }

    public void paintSelected(Graphics g, boolean showAllLabels)
    {
        Font old = g.getFont();
        // runs must not be empty, because firstElement throws otherwise. The first LegendItem
        // carries the font size, family and style.
        int fontSize = ((LegendItem) runs.firstElement()).fontSize;
        String fontFamily = ((LegendItem) runs.firstElement()).fontName;
        int fontAttrs = ((LegendItem) runs.firstElement()).fontStyle;

        Color oldColor = g.getColor();
        // An odd styleIndex turns on the fill and any higher bit turns on the border. For example,
        // 3 gives both and 2 gives only the border.
        if(styleIndex % 2 != 0)
        {
            g.setColor(fillColor);
            fillRect(originX + (int) offsetX - 1, originY + (int) offsetY, width, height, g);
        }
        g.setColor(color);
        if(styleIndex >> 1 != 0)
        {
            // thickness 0 draws a plain outline, 1 and 2 draw four bands 3 or 5 pixels wide, and
            // other values draw no border.
            switch(thickness)
            {
            case 0:
                drawRect(originX + (int) offsetX - 1, originY + (int) offsetY, width + 1, height, g);
                break;

            case 1:
                fillRect(originX + (int) offsetX - 4, (originY + (int) offsetY) - 3, width + 6, 3, g);
                fillRect(originX + (int) offsetX - 4, (originY + (int) offsetY) - 3, 3, height + 6, g);
                fillRect(originX + (int) offsetX - 4, originY + (int) offsetY + height, width + 6, 3, g);
                fillRect((originX + (int) offsetX - 1) + width, (originY + (int) offsetY) - 3, 3, height + 6, g);
                break;

            case 2:
                fillRect(originX + (int) offsetX - 6, (originY + (int) offsetY) - 5, width + 10, 5, g);
                fillRect(originX + (int) offsetX - 6, (originY + (int) offsetY) - 5, 5, height + 10, g);
                fillRect(originX + (int) offsetX - 6, originY + (int) offsetY + height, width + 10, 5, g);
                fillRect((originX + (int) offsetX - 1) + width, (originY + (int) offsetY) - 5, 5, height + 10, g);
                break;

            default:
                break;
            }
        }
        int fontHeight;
        fontHeight = fontSize - 5;
        drawRect(originX + (int) offsetX - 1, originY + (int) offsetY, width + 1, height, g);
        drawClipped(originX + (int) offsetX + 2 * fontHeight + 15, originY + (int) offsetY, originX + (int) offsetX + 2 * fontHeight + 15, (originY + (int) offsetY + height) - 1, 1, true, g);
        drawClipped(originX + (int) offsetX, (originY + (int) offsetY + fontHeight) - 2 + 9, originX + (int) offsetX + width, (originY + (int) offsetY + fontHeight) - 2 + 9, 1, true, g);

        // For a non-negative fontStyle, % 4 keeps the style within PLAIN, BOLD, ITALIC and
        // BOLD|ITALIC.
        Font font = new Font(fontFamily, fontAttrs % 4, fontSize);
        FontMetrics fontmetrics = g.getFontMetrics(font);
        g.setFont(font);
        // The first column line lies 70 px right of the divider, and each title is drawn 65 px
        // left of its line, so it falls inside that column.
        double x = offsetX + 2 * fontHeight + 85D;
        double y = offsetY + 2 * fontHeight + 12 + 2;

        // Lines are drawn only while they fall inside the width, so titles beyond the last drawn
        // column never appear.
        for(int i = 0; x < offsetX + width; i++)
        {
            if(headers.size() > i)
            {
                String title = (String) headers.elementAt(i);
                if(!title.equals(""))
                {
                    drawText(title, (originX + (int) x) - 65, originY + (int) offsetY + fontHeight + 5, g);
                }
            }
            drawClipped(originX + (int) x, originY + (int) offsetY, originX + (int) x, (originY + (int) offsetY + height) - 1, 1, true, g);
            x += 70D;
        }

        int rowNumber = 1;
        for(; y < offsetY + height; rowNumber++)
        {
            String s = new Integer(rowNumber).toString();
            drawClipped(originX + (int) offsetX, originY + (int) y, originX + (int) offsetX + width, originY + (int) y, 1, true, g);
            // Each row number is right-aligned 3 px left of the divider and drawn 2 px above its
            // row line.
            drawText(s, (originX + (int) offsetX + 2 * fontHeight + 12) - fontmetrics.stringWidth(s), (originY + (int) y) - 2, g);
            y += fontHeight + 7;
        }

        if(!text.equals(""))
        {
            // Returning the delimiters makes each tab and newline a token of its own, so two tabs
            // in a row skip a column and leave it empty.
            StringTokenizer stringtokenizer = new StringTokenizer(text, "\n\t", true);
            String token = "";
            // Each cell is right-aligned at x + 20, which places it 15 px left of its column line.
            x = offsetX + 2 * fontHeight + 15 + 35;
            y = offsetY + 2 * fontHeight + 12 + 2;
            while(stringtokenizer.hasMoreTokens())
            {
                token = stringtokenizer.nextToken();
                if(token.equals("\t"))
                {
                    x += 70D;
                    continue;
                }
                if(token.equals("\n"))
                {
                    x = offsetX + 2 * fontHeight + 15 + 35;
                    y += fontHeight + 7;
                    continue;
                }
                // Text that falls outside the box is skipped, but its tab and newline tokens still
                // advance the position.
                if(x + 20D < offsetX + width && y < offsetY + height)
                {
                    drawText(token, (originX + (int) x + 20) - fontmetrics.stringWidth(token), (originY + (int) y) - 2, g);
                }
            }

        }
        g.setFont(old);
        g.setColor(oldColor);
    }

    public boolean containsPoint(int x, int y, double tolerance)
    {
        // Points on the edges count as inside, and tolerance is not used.
        return x >= originX + (int) offsetX && x <= originX + (int) offsetX + width && y >= originY + (int) offsetY && y <= originY + (int) offsetY + height;
    }

    public void drag(int oldX, int oldY, double newX, double newY)
    {
        // For drag(10, 5, 110, 45) the offsets become (100, 40), and originX and originY are left
        // unchanged.
        offsetX = newX - oldX;
        offsetY = newY - oldY;
    }
}
