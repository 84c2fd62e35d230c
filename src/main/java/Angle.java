/*
 * Marks the angle at vertex between armA and armB with one or more arcs, an optional tick, or a
 * square corner when the angle is right, and hit-tests clicks on that arc. updateGeometry derives
 * radius, baseAngle (armA's direction) and the signed sweep angle, using previousAngle to keep the
 * sweep continuous from one update to the next. paintSelected and containsPoint only read those
 * fields, so they show the last updateGeometry call, which reset makes only when all three points
 * are enabled and both arms are longer than EPSILON. drag moves the three defining points rather
 * than the angle itself.
 */
import java.awt.Color;
import java.awt.Graphics;

public class Angle extends CurveBase
{
    Point2 armA;
    Point2 vertex;
    Point2 armB;
    double radiusFactor;
    double radius;
    double baseAngle;
    double angle;
    double absAngle;
    double previousAngle; // angle from the previous update

    public Angle(Point2 armA, Point2 vertex, Point2 armB)
    {
        previousAngle = 0.d;
        this.armA = armA;
        this.vertex = vertex;
        this.armB = armB;
        radiusFactor = 1.d;
        typeName = "angle";
        // Not movable when any of the three points is not movable or is attached.
        if (!armA.movable
            || !vertex.movable
            || !armB.movable
            || armA.attached
            || vertex.attached
            || armB.attached)
            movable = false;
        color = Color.black;
        thickness = 1;
        if (!armA.enabled
            || !vertex.enabled
            || !armB.enabled)
            enabled = false;
        // A zero-length arm gives no direction to measure, so an arm shorter than EPSILON leaves
        // the angle disabled; reset repeats this test on later updates.
        if (armA.distanceTo(vertex.posX, vertex.posY) < EPSILON
            || armB.distanceTo(vertex.posX, vertex.posY) < EPSILON)
            enabled = false;
    }

    public Angle(Point2 armA, Point2 vertex, Point2 armB, double radiusFactor)
    {
        this(armA, vertex, armB);
        this.radiusFactor = Math.abs(radiusFactor);
    }

    void updateGeometry()
    {
        // Compute the radius of the angle
        double length1 = vertex.distanceTo(armA.posX, armA.posY);
        double length2 = vertex.distanceTo(armB.posX, armB.posY);
        // Radius is a sixth of the shorter arm times radiusFactor, then clamped to unitScale / 3
        // through 2 * unitScale; with factor 1 and arms of 60 and 90 the unclamped radius is 10.
        radius = Math.abs(radiusFactor * Math.min(length1, length2) / 6.d);
        if (radius < CabriJava.unitScale / 3.d)
            radius = CabriJava.unitScale / 3.d;
        if (radius > 2 * CabriJava.unitScale)
            radius = 2 * CabriJava.unitScale;

        // Compute angle parameters
        baseAngle = -Math.atan2(armA.posY - vertex.posY, armA.posX - vertex.posX);
        angle = vertex.angleBetween(armB, armA);
        // keep the angle continuous when it wraps past a full turn
        if (previousAngle < angle
            && Math.abs(previousAngle - angle) > Math.PI)
            angle -= 2 * Math.PI;
        // previousAngle starts at 0, so a first update of 4 rad becomes 4 − 2π ≈ −2.28; a later
        // jump from 0.1 to 6.2 likewise becomes about −0.08, and a negative angle reverses the
        // rounding and test choices in painting and hit-testing.
        previousAngle = angle;
        absAngle = Math.abs(angle);
    }

    /**
     * Moves all three points by the drag offset.
     */
    public void drag(int oldX, int oldY, double newX, double newY)
    {
        // Each point moves by (newX - oldX, newY - oldY), the cursor offset.
        armA.drag(oldX, oldY, armA.posX + newX - oldX, armA.posY + newY - oldY);
        vertex.drag(oldX, oldY, vertex.posX + newX - oldX, vertex.posY + newY - oldY);
        armB.drag(oldX, oldY, armB.posX + newX - oldX, armB.posY + newY - oldY);
    }

    public void paintSelected(Graphics g, boolean showAllLabels)
    {
        if (!enabled)
            return;

        double angleDegrees = baseAngle * 180.d / Math.PI,
                             arcAngleDegrees = angle * 180.d / Math.PI;
        int startAngleDegrees;
        // Example: baseAngle 30.4° with a positive 45° sweep gives start floor(30.4) = 30, offset
        // 0.4 and end ceil(45 − 0.4) = 45; a negative sweep swaps to ceil for the start and floor
        // for the end, so drawArc always gets whole degrees.
        if (angle < 0.d)
            startAngleDegrees = (int)Math.ceil(angleDegrees);
        else
            startAngleDegrees = (int)Math.floor(angleDegrees);
        double angleOffset = Math.abs(startAngleDegrees - angleDegrees);
        int endAngleDegrees;
        if (angle < 0.d)
            endAngleDegrees = (int)Math.floor(arcAngleDegrees + angleOffset);
        else
            endAngleDegrees = (int)Math.ceil(arcAngleDegrees - angleOffset);

        g.setColor(color);
        // A sweep within 1e-5 rad of ±π/2 is drawn as a square corner instead of arcs.
        if (Math.abs(Math.abs(angle) - Math.PI / 2.d) > 1.E-5d)
        {
            // The low two bits of styleIndex give 1 to 4 concentric arcs, spaced thickness + 2 apart.
            int drawingMode = styleIndex & 0x3;
            int lineSpacing = thickness + 2;
            // Rings start at radius − (thickness − 1), and ring i adds lineSpacing * i to it:
            // radius 20 and thickness 2 give arcRadius 19, spacing 4 and ring 1 at 23.
            double arcRadius = radius - (thickness - 1);
            double diameter = 2 * arcRadius;
            for (int i = 0; i <= drawingMode; i++)
            {
                // The cases have no break, so thickness 3 draws the ±2 pixel pair and then the ±1
                // pair, thickness 2 only the ±1 pair, and every thickness ends with the centre arc
                // below: 5, 3 or 1 strokes per ring.
                switch (thickness)
                {
                case 3:
                    drawArc((int)Math.round(vertex.posX - arcRadius + 2.d - lineSpacing * i), (int)Math.round(vertex.posY - arcRadius + 2.d - lineSpacing * i),
                            (int)(diameter - 4 + 2 * lineSpacing * i), (int)(diameter - 4 + 2 * lineSpacing * i),
                            startAngleDegrees, endAngleDegrees, g);
                    drawArc((int)Math.round(vertex.posX - arcRadius - 2.d - lineSpacing * i), (int)Math.round(vertex.posY - arcRadius - 2.d - lineSpacing * i),
                            (int)(diameter + 4 + 2 * lineSpacing * i), (int)(diameter + 4 + 2 * lineSpacing * i),
                            startAngleDegrees, endAngleDegrees, g);
                case 2:
                    drawArc((int)Math.round(vertex.posX - arcRadius + 1.d - lineSpacing * i), (int)Math.round(vertex.posY - arcRadius + 1.d - lineSpacing * i),
                            (int)(diameter - 2 + 2 * lineSpacing * i), (int)(diameter - 2 + 2 * lineSpacing * i),
                            startAngleDegrees, endAngleDegrees, g);
                    drawArc((int)Math.round(vertex.posX - arcRadius - 1.d - lineSpacing * i), (int)Math.round(vertex.posY - arcRadius - 1.d - lineSpacing * i),
                            (int)(diameter + 2 + 2 * lineSpacing * i), (int)(diameter + 2 + 2 * lineSpacing * i),
                            startAngleDegrees, endAngleDegrees, g);
                default:
                    break;
                }
                drawArc((int)Math.round(vertex.posX - arcRadius - lineSpacing * i), (int)Math.round(vertex.posY - arcRadius - lineSpacing * i),
                        (int)(diameter + 2 * lineSpacing * i), (int)(diameter + 2 * lineSpacing * i),
                        startAngleDegrees, endAngleDegrees, g);
            }

            // Bit 3 of styleIndex turns the tick on. styleIndex % 4 lengthens the tick and moves it out 2
            // pixels per step.
            if (styleIndex % 16 >= 8)
            {
                // Draw tick mark for congruent angles
                int tickSize = styleIndex % 4 + 3 + thickness;
                // With styleIndex 9 and thickness 1, bit 3 is set and styleIndex % 4 is 1, so the
                // tick reaches 5 pixels either side of a point 2 pixels beyond radius on the
                // bisector baseAngle + angle / 2.
                double sin = Math.sin(baseAngle + angle / 2.d);
                double cos = Math.cos(baseAngle + angle / 2.d);
                int tickX = (int)Math.round(vertex.posX + (radius + styleIndex % 4 * 2) * cos);
                int tickY = (int)Math.round(vertex.posY - (radius + styleIndex % 4 * 2) * sin);
                int deltaX = (int)Math.round(tickSize * sin);
                int deltaY = (int)Math.round(tickSize * cos);
                tickX += deltaX;
                tickY += deltaY;
                // Adding deltaX and deltaY to the tick point and subtracting them here cancel, so
                // the ends are the base point ∓ (deltaY, −deltaX), a segment running along the
                // bisector.
                drawClipped(tickX - deltaX - deltaY, tickY - deltaY + deltaX,
                            tickX - deltaX + deltaY, tickY - deltaY - deltaX,
                            1, true, g);
            }
        }
        else // It is a Right angle
        {
            // (deltaX, deltaY) is a radius-long step from vertex toward armA, since cos(baseAngle)
            // and −sin(baseAngle) equal armA's offset divided by its length; (deltaX2, deltaY2) is
            // that step turned a quarter turn.
            double armX = radius * Math.sin(baseAngle),
                armY = radius * Math.cos(baseAngle),
                deltaX = armY,
                deltaY = -armX,
                deltaX2 = armX,
                deltaY2 = armY;

            // side starts as the ray toward the first step; each check below flips a step whose
            // arm is not on side's side of vertex, and the second check runs after ray is moved to
            // the perpendicular step.
            Point2 ray = new Point2(vertex.posX + deltaX, vertex.posY + deltaY);
            Ray side = new Ray(vertex, ray);
            if (!side.within(armA.posX, armA.posY))
                deltaX = -deltaX;

            ray.posX = vertex.posX + deltaX2;
            ray.posY = vertex.posY + deltaY2;
            if (!side.within(armB.posX, armB.posY))
            {
                deltaX2 = -deltaX2;
                deltaY2 = -deltaY2;
            }
            drawClipped(vertex.posX + deltaX, vertex.posY + deltaY,
                        vertex.posX + deltaX + deltaX2, vertex.posY + deltaY + deltaY2,
                        thickness, true, g);
            drawClipped(vertex.posX + deltaX2, vertex.posY + deltaY2,
                        vertex.posX + deltaX + deltaX2, vertex.posY + deltaY + deltaY2,
                        thickness, true, g);
        }
    }

    public boolean containsPoint(int x, int y, double tolerance)
    {
        double radiusDelta = vertex.distanceTo(x, y),
            angleAlongArc = vertex.positiveAngle(x, y, armA.posX, armA.posY);
        // angleAlongArc is the turn from the click to armA in [0, 2π); for a negative sweep it is
        // shifted down by 2π, so angle −1 and angleAlongArc 5.5 give −0.78, which passes.
        boolean anglePasses = angle > 0.d ? angleAlongArc < angle : angleAlongArc - 2 * Math.PI > angle;

        return radiusDelta <= radius + tolerance
               && radiusDelta >= radius - tolerance
               && anglePasses;
    }

    public void reset()
    {
        // Unlike the constructor, reset can re-enable the angle, and only then recomputes
        // geometry; a disabled angle keeps its old radius and sweep.
        if (armA.distanceTo(vertex.posX, vertex.posY) > EPSILON
            && armB.distanceTo(vertex.posX, vertex.posY) > EPSILON
            && armA.enabled
            && vertex.enabled
            && armB.enabled)
        {
            enabled = true;
            updateGeometry();
        }
        else
            enabled = false;
    }

    static final double EPSILON = 1.E-6d;
}
