/*
 * Half-line from origin through endPoint, built by DependentPoint from the direction (cosA, sinA).
 * paintSelected refreshes enabled from both points before drawing. containsPoint and projectPoint
 * add within, the test that a point is not behind origin, to the inherited line tests, and a
 * projection behind origin lands on origin with parameter 0. drag and dragSnapped turn only
 * endPoint about origin, the snapped form rounding the direction to a multiple of π/12.
 */
import java.awt.Graphics;

class Ray2 extends DependentPoint
{
    public Ray2(Point2 origin, double cosA, double sinA)
    {
        super(origin, cosA, sinA);
        // childCount also sizes children, whose one entry is origin.
        childCount = 1;
        children = new CurveBase[childCount];
        children[0] = origin;
        typeName = "ray";
    }

    public void paintSelected(Graphics g, boolean showAllLabels)
    {
        if (startPoint.enabled
            && endPoint.enabled)
            enabled = true;
        else
            enabled = false;
        if (enabled)
        {
            g.setColor(color);
            drawInfiniteLine(startPoint.posX, startPoint.posY, endPoint.posX, endPoint.posY, thickness, g);
        }
    }

    /**
    	 * Tests if the point lies on the ray's side of its start point.
    	 *
    	 * @param posX        Test point x coordinate.
    	 * @param posY        Test point y coordinate.
    	 * @return boolean    false if the ray has no direction or the point lies behind its start point.
    	 */
    public boolean within(double posX, double posY)
    {
        double dx = endPoint.posX - startPoint.posX,
            dy = endPoint.posY - startPoint.posY;
        if (dx == 0.d
            && dy == 0.d)
            return false;
        // Behind means the dot product of the direction with start − point exceeds 0.01: with
        // start (0,0) and end (10,0), x = −0.0005 gives 0.005 and still counts as within, while x
        // = −0.002 gives 0.02 and does not.
        if (dx * (startPoint.posX - posX) + dy * (startPoint.posY - posY) > 0.01d)
            return false;
        return true;
    }

    public boolean containsPoint(int x, int y, double clickRadius)
    {
        boolean result;
        if (result = super.containsPoint(x, y, clickRadius))
            result = within(x, y);
        return result;
    }

    private void rotateAlongRay(int oldX, int oldY, double newX, double newY, boolean snapping)
    {
        double angle = startPoint.signedAngle(endPoint.posX, endPoint.posY, newX, newY);

        if (snapping)
        {
            double sectorOffset = Math.atan2(endPoint.posY - startPoint.posY, endPoint.posX - startPoint.posX);
            // Rounds the direction after the turn to the nearest 15°: from direction 0, a turn of
            // 0.3 rad gives round(1.15) = 1, so 15°.
            angle = Math.round((angle + sectorOffset) * 12.d / Math.PI) * Math.PI / 12.d - sectorOffset;
        }
        double rotationCos = Math.cos(angle);
        double rotationSin = Math.sin(angle);
        endPoint.rotateAround(startPoint, rotationCos, rotationSin);
    }

    public void drag(int oldX, int oldY, double newX, double newY)
    {
        rotateAlongRay(oldX, oldY, newX, newY, false);
    }

    public void dragSnapped(int oldX, int oldY, double newX, double newY)
    {
        rotateAlongRay(oldX, oldY, newX, newY, true);
    }

    public void projectPoint(double posX, double posY, Point2 point)
    {
        if (enabled)
        {
            if (!within(posX, posY))
            {
                point.posX = startPoint.posX;
                point.posY = startPoint.posY;
                point.setParameter(0.d);
            }
            else
                super.projectPoint(posX, posY, point);
        }
    }
}
