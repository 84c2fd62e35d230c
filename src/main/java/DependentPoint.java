/**
 * Keeps a line through startPoint whose direction lives in endPoint, placed 100 direction lengths
 * out at construction. drag and dragSnapped turn endPoint about startPoint toward the cursor,
 * adding or removing π when the cursor is behind the ray so either half of the line can be
 * grabbed, with snapping rounding the direction to a multiple of π/12; deltaX and deltaY then
 * follow endPoint. placePoint and projectPoint convert between a linked point's position and its
 * parameter, the signed distance from startPoint, negative behind the ray. reset shifts endPoint
 * by startPoint's movement since the last reset, so the direction is kept.
 */
class DependentPoint extends Line
{
    double prevX;
    double prevY;

    public DependentPoint(Point2 startPoint, double deltaX, double deltaY)
    {
        // endPoint is placed 100 direction lengths away. The line is movable only when at least one
        // endpoint is movable and the two are not both attached.
        super(startPoint, new Point2(startPoint.posX + 100 * deltaX, startPoint.posY + 100 * deltaY));
        prevX = startPoint.posX;
        prevY = startPoint.posY;
        thickness = 1;
        movable = ((!startPoint.attached)
                   || (!endPoint.attached))
                     && (startPoint.movable
                         || endPoint.movable);
    }

    private void moveOnLine(int oldX, int oldY, double newX, double newY, boolean snapping)
    {
        Ray ray = new Ray(startPoint, endPoint);
        double angle = startPoint.signedAngle(endPoint.posX, endPoint.posY, newX, newY);

        if (!ray.within(newX, newY))
            angle = (angle <= 0.d) ? angle + Math.PI : angle + -Math.PI;

        if (snapping)
        {
            double sectorOffset = Math.atan2(endPoint.posY - startPoint.posY, endPoint.posX - startPoint.posX);
            angle = Math.round((angle + sectorOffset) * 12.d / Math.PI) * Math.PI / 12.d - sectorOffset;
        }
        endPoint.rotateAround(startPoint, Math.cos(angle), Math.sin(angle));
        deltaX = endPoint.posX - startPoint.posX;
        deltaY = endPoint.posY - startPoint.posY;
    }

    public void drag(int oldX, int oldY, double newX, double newY)
    {
        moveOnLine(oldX, oldY, newX, newY, false);
    }

    public void dragSnapped(int oldX, int oldY, double newX, double newY)
    {
        moveOnLine(oldX, oldY, newX, newY, true);
    }

    public boolean placePoint(Point2 point)
    {
        if (enabled)
        {
            point.enabled = true;
            if (startPoint != endPoint)
            {
                double startX = startPoint.posX,
                       startY = startPoint.posY,
                       endX = endPoint.posX,
                       endY = endPoint.posY,
                       diffX,
                       diffY,
                       parameter = point.getParameter();
                if (Double.isNaN(parameter))
                    return false;
                if ((diffY = startY - endY) == 0.d)
                {
                    diffX = (startX - endX) <= 0.d ? parameter : -parameter;
                    diffY = 0.d;
                }
                else if ((diffX = startX - endX) == 0.d)
                {
                    diffX = 0.d;
                    diffY = diffY < 0.d ? parameter : -parameter;
                }
                else
                {
                    diffY /= diffX;
                    diffX = parameter / Math.sqrt(1.d + diffY * diffY);
                    if (startX - endX > 0.d)
                        diffX = -diffX;
                    diffY = diffY * diffX;
                }
                point.posX = startX + diffX;
                point.posY = startY + diffY;
            }
            else
            {
                point.posX = startPoint.posX;
                point.posY = startPoint.posY;
            }
        }
        return true;
    }

    public void projectPoint(double x, double y, Point2 point)
    {
        if (enabled)
        {
            Point2 foot;
            if ((foot = perpendicularFoot(x, y)) != null
                && !Double.isNaN(foot.posX)
                && !Double.isNaN(foot.posY))
            {

                point.posX = foot.posX;
                point.posY = foot.posY;
            }
            else
                System.out.println("piedperp dans getcontrainte "
                                   + "G_DroiteAvecDirection inexistant: point="
                                   + x + " " + y
                                   + " Droite=" + startPoint.posX + " " + startPoint.posY + " " + endPoint.posX + " " + endPoint.posY);
            double distance = startPoint.distanceTo(point.posX, point.posY);
            if (new Ray(startPoint, endPoint).within(x, y))
                point.setParameter(distance);
            else
                point.setParameter(-distance);
        }
    }

    public void reset()
    {
        double offsetX = startPoint.posX - prevX,
            offsetY = startPoint.posY - prevY;
        endPoint.posX += offsetX;
        endPoint.posY += offsetY;
        prevX = startPoint.posX;
        prevY = startPoint.posY;
        super.reset();
    }
}
