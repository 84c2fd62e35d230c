/*
 * Draws a lattice of nodes and snaps points to it, using a Path's origin, two direction vectors
 * (deltaX, deltaY), tick steps and axes. reset derives the two spacings. columnIndex and rowIndex
 * divide by these spacings to map a position to the nearest node, so reset has to run first.
 * paintSelected marks the nodes inside the clip with small crosses. projectPoint snaps a point to
 * the nearest node and packs both of its offsets into one parameter, and placePoint unpacks that
 * parameter to rebuild the position.
 */
import java.awt.Graphics;
import java.awt.Rectangle;

class Grid extends CurveBase {
    /**
     * Supplies the origin, direction vectors, tickSteps, axes and shown flag that every method
     * reads.
     */
    Path coordinates;

    /**
     * Set only in reset to axes[1].linearValue of one first-direction step from the origin;
     * dividing by it turns a linear value into a count of steps.
     */
    private double spacingX;

    /**
     * Set only in reset from one second-direction step, measured with axes[0].
     */
    private double spacingY;

    public Grid(Path axes) {
        coordinates = axes;
        typeName = "grid";
        movable = false;
    }

    /**
     * Gives the nearest column by rounding. With spacingX 20 and tickSteps[0] 2, a linear value of
     * 85 gives round(2.125) = 2.
     */
    private int columnIndex(double x, double y, double spacing) {
        return (int)Math.round(coordinates.axes[1].linearValue(x, y) / spacing / coordinates.tickSteps[0]);
    }

    private int rowIndex(double x, double y, double spacing) {
        return (int)Math.round(coordinates.axes[0].linearValue(x, y) / spacing / coordinates.tickSteps[1]);
    }

    /**
     * Draws four single pixels around (x, y) and leaves the center pixel blank.
     */
    private void drawCross(int x, int y, Graphics graphics) {
        graphics.drawLine(x - 1, y, x - 1, y);
        graphics.drawLine(x, y - 1, x, y - 1);
        graphics.drawLine(x + 1, y, x + 1, y);
        graphics.drawLine(x, y + 1, x, y + 1);
    }

    public void paintSelected(Graphics graphics, boolean showAllLabels) {
        int[] columns = new int[4];
        int[] rows = new int[4];
        graphics.setColor(this.color);
        // The four clip corners, shifted by the parent origin, become grid indices. Taking min and
        // max over all four covers the view even when the directions are skewed.
        Rectangle rectangle = graphics.getClipBounds();
        columns[0] = columnIndex((rectangle.x - parent.originX), (rectangle.y - parent.originY), this.spacingX);
        columns[1] = columnIndex(((rectangle.x + rectangle.width) - parent.originX), (rectangle.y - parent.originY), this.spacingX);
        columns[2] = columnIndex((rectangle.x - parent.originX), ((rectangle.y + rectangle.height) - parent.originY), this.spacingX);
        columns[3] = columnIndex(((rectangle.x + rectangle.width) - parent.originX), ((rectangle.y + rectangle.height) - parent.originY), this.spacingX);
        rows[0] = rowIndex((rectangle.x - parent.originX), (rectangle.y - parent.originY), this.spacingY);
        rows[1] = rowIndex(((rectangle.x + rectangle.width) - parent.originX), (rectangle.y - parent.originY), this.spacingY);
        rows[2] = rowIndex((rectangle.x - parent.originX), ((rectangle.y + rectangle.height) - parent.originY), this.spacingY);
        rows[3] = rowIndex(((rectangle.x + rectangle.width) - parent.originX), ((rectangle.y + rectangle.height) - parent.originY), this.spacingY);
        int minColumn = Integer.MAX_VALUE;
        int minRow = Integer.MAX_VALUE;
        int maxColumn = Integer.MIN_VALUE;
        int maxRow = Integer.MIN_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            if (columns[corner] < minColumn)
                minColumn = columns[corner];
            if (columns[corner] > maxColumn)
                maxColumn = columns[corner];
            if (rows[corner] < minRow)
                minRow = rows[corner];
            if (rows[corner] > maxRow)
                maxRow = rows[corner];
        }
        // draw at most about 50 crosses per direction
        int columnStep = 1 + (maxColumn - minColumn) / 50;
        int rowStep = 1 + (maxRow - minRow) / 50;
        // Example: columns from -120 to 30 give a step of 1 + 150/50 = 4.
        for (int column = minColumn; column <= maxColumn; column += columnStep) {
            for (int row = minRow; row <= maxRow; row += rowStep) {
                // Node position: the origin, plus column steps along direction 0, plus row steps
                // along direction 1, each step scaled by its tick step.
                double gridX = this.coordinates.origin.posX + column * this.coordinates.deltaX[0] * this.coordinates.tickSteps[0] + row * this.coordinates.deltaX[1] * this.coordinates.tickSteps[1];
                double gridY = this.coordinates.origin.posY + column * this.coordinates.deltaY[0] * this.coordinates.tickSteps[0] + row * this.coordinates.deltaY[1] * this.coordinates.tickSteps[1];
                // When the axes are shown, crosses on either axis (index 0) are skipped.
                if (!this.coordinates.shown || (column != 0 && row != 0))
                    drawCross((int)(gridX + parent.originX), (int)(gridY + parent.originY), graphics);
            }
        }
    }

    public boolean containsPoint(int x, int y, double tolerance) {
        // Snaps to the nearest node and accepts the point when the Euclidean distance to that node
        // is below tolerance.
        int column = columnIndex(x, y, this.spacingX);
        int row = rowIndex(x, y, this.spacingY);
        double gridX = this.coordinates.origin.posX + column * this.coordinates.deltaX[0] * this.coordinates.tickSteps[0] + row * this.coordinates.deltaX[1] * this.coordinates.tickSteps[1];
        double gridY = this.coordinates.origin.posY + column * this.coordinates.deltaY[0] * this.coordinates.tickSteps[0] + row * this.coordinates.deltaY[1] * this.coordinates.tickSteps[1];
        if (Math.sqrt((gridX - x) * (gridX - x) + (gridY - y) * (gridY - y)) < tolerance)
            return true;
        return false;
    }

    public void projectPoint(double x, double y, Point2 point) {
        if (this.enabled) {
            // d and e are the snapped offsets along each direction, always whole multiples of the
            // tick steps.
            double d = columnIndex(x, y, this.spacingX) * this.coordinates.tickSteps[0];
            double e = rowIndex(x, y, this.spacingY) * this.coordinates.tickSteps[1];
            point.posX = this.coordinates.origin.posX + d * this.coordinates.deltaX[0] + e * this.coordinates.deltaX[1];
            point.posY = this.coordinates.origin.posY + d * this.coordinates.deltaY[0] + e * this.coordinates.deltaY[1];
            // negative offsets are stored above 32768 so both fit into one parameter
            if (d < 0.0D)
                d = 32768.0D - d;
            if (e < 0.0D)
                e = 32768.0D - e;
            // Packs d above e with a factor of 2^32. For example, d = 3 and e = -2 give 3*2^32 +
            // 32770.
            point.setParameter(d * 4.294967296E9D + e);
        }
    }

    public boolean placePoint(Point2 point) {
        if (this.enabled) {
            // Unpacking 3*2^32 + 32770 with tickSteps[0] 1 gives d slightly above 3, which rounds
            // to 3; e is then 32770, which maps back to -2.
            double d = point.getParameter() / 4.294967296E9D;
            if (d > 32768.0D)
                d = 32768.0D - d;
            d = Math.round(d / this.coordinates.tickSteps[0]) * this.coordinates.tickSteps[0];
            // e is what is left once d, packed again, is taken away, as d may be fractional.
            double e = point.getParameter() - (d < 0.0D ? 32768.0D - d : d) * 4.294967296E9D;
            if (e > 32768.0D)
                e = 32768.0D - e;
            point.posX = this.coordinates.origin.posX + d * this.coordinates.deltaX[0] + e * this.coordinates.deltaX[1];
            point.posY = this.coordinates.origin.posY + d * this.coordinates.deltaY[0] + e * this.coordinates.deltaY[1];
        }
        // Returns true whether or not the grid is enabled.
        return true;
    }

    public void reset() {
        if (this.coordinates.enabled && this.enabled) {
            // These are the divisors that columnIndex and rowIndex use.
            this.spacingX = this.coordinates.axes[1].linearValue(this.coordinates.origin.posX + this.coordinates.deltaX[0], this.coordinates.origin.posY + this.coordinates.deltaY[0]);
            this.spacingY = this.coordinates.axes[0].linearValue(this.coordinates.origin.posX + this.coordinates.deltaX[1], this.coordinates.origin.posY + this.coordinates.deltaY[1]);
            this.enabled = true;
        } else {
            // A disabled Path disables the grid, and the spacings keep their last values.
            this.enabled = false;
        }
    }
}
