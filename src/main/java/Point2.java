/*
 * A plane point that measures distances and angles, rotates about another point, paints a marker
 * and tests clicks. A point may be linked to a parent curve, which then sets its position through
 * projectPoint and placePoint and keeps its place as parameter. It may instead be a rotated copy
 * of sourcePoint about center, rebuilt from the source on each reset and pushing drags back to it.
 * reset applies the link first and the rotation second, so for a point that is both, the rotation
 * decides the final position.
 */
import java.awt.Graphics;

class Point2 extends CurveBase
{
    double posX;
    double posY;
    // index on the parent path, -1 when not on a Path
    int pathIndex;
    // position parameter along the parent curve
    double parameter;
    boolean attached; // linked to a parent curve
    CurveBase parentCurve;
    // rotated copy of sourcePoint around a center
    boolean rotating;
    Point2 center;
    Point2 sourcePoint;
    int copyIndex;
    int sector;
    int sectorCount;

    public Point2()
    {
        pathIndex = -1;
        parameter = 0.d;
        attached = false;
        parentCurve = null;
        rotating = false;
        center = null;
        sourcePoint = null;
        copyIndex = 0;
        sector = 0;
        sectorCount = 0;
    }

    public Point2(double posX, double posY)
    {
        this();
        this.posX = posX;
        this.posY = posY;
        typeName = "point";
    }

    /**
     * fullSectorCount packs sector in its low 16 bits and sectorCount above them: 0x50002 gives
     * sector 2 of 5, a turn of 2 · 2π/5 = 144°.
     */
    public Point2(Point2 origin, Point2 source, long fullSectorCount)
    {
        this(source.posX, source.posY);
        this.center = origin;
        sourcePoint = source;
        sector = (int)(fullSectorCount % 0x10000L);
        sectorCount = (int)(fullSectorCount >> 16);
        rotating = true;
        double rotationAngle = sector * 2 * Math.PI / sectorCount;
        rotateAround(origin, Math.cos(rotationAngle), Math.sin(rotationAngle));
    }

    /**
     * The cast applies before %. The copy turns copyIndex further steps from original, so it sits
     * (copyIndex + 1) steps from the source; reset and drag rely on that count.
     */
    public Point2(Point2 original, long fullSectorCopyIndex)
    {
        this(original.posX, original.posY);
        copyIndex = (int)fullSectorCopyIndex % 0x10000;
        center = original.center;
        sourcePoint = original.sourcePoint;
        sector = original.sector;
        sectorCount = original.sectorCount;
        rotating = true;
        double rotationAngle = copyIndex * sector * 2 * Math.PI / sectorCount;
        rotateAround(center, Math.cos(rotationAngle), Math.sin(rotationAngle));
    }

    double distanceTo(double x, double y)
    {
        return Math.sqrt((x - posX) * (x - posX) + (y - posY) * (y - posY));
    }

    public double distanceBetween(double p1x, double p1y, double p2x, double p2y)
    {
        return Math.sqrt((p1x - p2x) * (p1x - p2x) + (p1y - p2y) * (p1y - p2y));
    }

    /**
     * Signed turn from (px, py) to (sx, sy) as seen from this point, between −π and π, from atan2
     * of their cross and dot products.
     */
    double signedAngle(double px, double py, double sx, double sy)
    {
        px -= posX;
        py -= posY;
        sx -= posX;
        sy -= posY;
        return Math.atan2(px * sy - py * sx, px * sx + py * sy);
    }

    double angleAt(Point2 first, Point2 second)
    {
        double deltaX1 = first.posX - posX,
            deltaY1 = first.posY - posY,
            deltaX2 = second.posX - posX,
            deltaY2 = second.posY - posY;
        return Math.atan2(deltaX1 * deltaY2 - deltaY1 * deltaX2, deltaX1 * deltaX2 + deltaY1 * deltaY2);
    }

    /**
     * Same turn as angleAt but moved into [0, 2π), so a turn of −π/2 comes back as 3π/2.
     */
    double angleBetween(Point2 point1, Point2 point2)
    {
        double deltaX1 = point1.posX - posX,
            deltaY1 = point1.posY - posY,
            deltaX2 = point2.posX - posX,
            deltaY2 = point2.posY - posY;
        double angle = Math.atan2(deltaX1 * deltaY2 - deltaY1 * deltaX2, deltaX1 * deltaX2 + deltaY1 * deltaY2);
        if (angle < 0.d)
            angle += 2 * Math.PI;
        return angle;
    }

    double positiveAngle(double px, double py, double sx, double sy)
    {
        px -= posX;
        py -= posY;
        sx -= posX;
        sy -= posY;
        double angle;
        if ((angle = Math.atan2(px * sy - py * sx, px * sx + py * sy)) < 0.d)
            angle += 2 * Math.PI;
        return angle;
    }

    /**
     * Turns this point about aroundPoint by the angle with the given cosine and sine; a pair that
     * is not of unit length would also scale the distance from aroundPoint.
     */
    public void rotateAround(Point2 aroundPoint, double cosA, double sinA)
    {
        double x = posX - aroundPoint.posX;
        double y = posY - aroundPoint.posY;
        posX = aroundPoint.posX + cosA * x - sinA * y;
        posY = aroundPoint.posY + sinA * x + cosA * y;
    }

    public void paintSelected(Graphics g, boolean showAllLabels)
    {
        if (!enabled)
            return;
        int iPosx = (int)Math.round(posX),
            iPosy = (int)Math.round(posY);
        g.setColor(color);

        // styleIndex picks the marker shape. Values outside 0..5 draw nothing.
        switch (styleIndex)
        {
        case 0: // single dot
            drawLine(iPosx, iPosy, iPosx, iPosy, g);
            break;
        case 1: // filled 3x3 square
            fillRect(iPosx - 1, iPosy - 1, 3, 3, g);
            break;
        case 2: // bold plus
            fillRect(iPosx - 1, iPosy - 2, 3, 5, g);
            fillRect(iPosx - 2, iPosy - 1, 5, 3, g);
            break;
        case 3: // small square
            drawLine(iPosx - 1, iPosy - 2, iPosx + 1, iPosy - 2, g);
            drawLine(iPosx - 1, iPosy + 2, iPosx + 1, iPosy + 2, g);
            drawLine(iPosx - 2, iPosy - 1, iPosx - 2, iPosy + 1, g);
            drawLine(iPosx + 2, iPosy - 1, iPosx + 2, iPosy + 1, g);
            break;
        case 4: // little X
            drawLine(iPosx - 2, iPosy - 2, iPosx + 2, iPosy + 2, g);
            drawLine(iPosx - 2, iPosy + 2, iPosx + 2, iPosy - 2, g);
            break;
        case 5: // thin plus
            drawLine(iPosx - 2, iPosy, iPosx + 2, iPosy, g);
            drawLine(iPosx, iPosy + 2, iPosx, iPosy - 2, g);
            break;
        default:
            break;
        }

        // The label is given this point's rounded pixel position before it is painted.
        if (labelHandle != null && showAllLabels)
        {
            labelHandle.originX = iPosx;
            labelHandle.originY = iPosy;
            labelHandle.paintSelected(g, true);
        }
    }

    /**
    	 * true if x,y lies within tol of the point
    	 */
    public boolean containsPoint(int x, int y, double tol)
    {
        // A click counts only when strictly closer than 1 + tol.
        if (distanceTo(x, y) < 1.d + tol)
            return true;
        return false;
    }

    /**
    	 * Sets the point to a new position, and moves the point it is a rotated copy of.
    	 * @param oldX        Old x-coordinate.
    	 * @param oldY        Old y-coordinate.
    	 * @param newX        New x-coordinate.
    	 * @param newY        New y-coordinate.
    	 */
    public void drag(int oldX, int oldY, double newX, double newY)
    {
        posX = newX;
        posY = newY;
        if (rotating)
        {
            // Turns the source back by the same turn reset applies, so the next reset puts the
            // copy where it was dragged: sector 1 of 6 with copyIndex 0 turns the source back by
            // 60°.
            double angle = -(copyIndex + 1) * sector * 2 * Math.PI / sectorCount;
            sourcePoint.posX = newX;
            sourcePoint.posY = newY;
            sourcePoint.rotateAround(center, Math.cos(angle), Math.sin(angle));
        }
    }

    public void link(CurveBase parentCurve, long indexOnParent)
    {
        attached = true;
        this.parentCurve = parentCurve;
        // For a Path, indexOnParent is taken as 1-based and stored 0-based.
        if (parentCurve instanceof Path)
            pathIndex = (int)(indexOnParent - 1L);
        // A disabled parent leaves the point disabled with a NaN parameter, which getParameter
        // recomputes once the point and parent are enabled again.
        enabled = true;
        if (!parentCurve.enabled)
        {
            enabled = false;
            setParameter(Double.NaN);
        }
        else if (!Double.isNaN(posX)
                 && !Double.isNaN(posY))
        {
            this.parentCurve.projectPoint(posX, posY, this);
        }
    }

    public void setParameter(double newParameter)
    {
        parameter = newParameter;
    }

    public double getParameter()
    {
        // A NaN parameter is recomputed by projecting the current position onto the parent, only
        // when the point and its parent are enabled and the position is finite; otherwise the
        // stored value is returned as it is.
        if ((Double.isNaN(parameter))
               && (enabled)
               && !Double.isNaN(posX)
               && !Double.isNaN(posY)
               && (parentCurve != null)
               && (parentCurve.enabled))
              parentCurve.projectPoint(posX, posY, this);
        return parameter;
    }

    public void reset()
    {
        if (attached)
        {
            // A linked point takes its parent's enabled flag and, when enabled, is moved by the
            // parent from its parameter.
            enabled = parentCurve.enabled;
            if (enabled)
                parentCurve.placePoint(this);
        }
        // The copy is rebuilt from sourcePoint on every reset rather than turned from its last
        // spot, so repeated resets add no extra rotation; enabled then follows center, replacing
        // any value set by the link step.
        if (rotating)
        {
            enabled = center.enabled;
            posX = sourcePoint.posX;
            posY = sourcePoint.posY;
            double rotationAngle = (copyIndex + 1) * sector * 2 * Math.PI / sectorCount;
            rotateAround(center, Math.cos(rotationAngle), Math.sin(rotationAngle));
        }
    }
}
