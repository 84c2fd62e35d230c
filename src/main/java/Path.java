import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A curve representing the x and y coordinate axis of a coordinate system.
 * This curve is driven by two dependent lines, one for each axis vector.
 */
public class Path extends CurveBase {

  /** Origin point. */
  Point2 origin;
  /** End point of the first axis vector. */
  Point2 pointA = null;
  /** End point of the second axis vector. */
  Point2 pointB = null;
  /** Path axes will always be of length 2, for x & y axes. */
  DependentPoint axes[];
  /** Tick step size for each axis, in units of the axis vector. */
  double tickSteps[];
  /** Signed tick offset from the origin of the grabbed tick mark, or 0. */
  double stepOffset = 0;
  /** Delta x width for two axis vectors. */
  double deltaX[];
  /** Delta y height for two axis vectors. */
  double deltaY[];
  /** True if the first axis was closer to the last hit point. */
  boolean firstClosest;
  /** Locale used to format tick labels. */
  Locale locale;

  /**
   * Path constructor.  Uses specified geometry parameters.
   * @param origin Path origin point.
   * @param deltaX Path delta x values for two axis vectors.
   * @param deltaY Path delta y values for two axis vectors.
   */
  public Path(Point2 origin, double deltaX[], double deltaY[]) {
    super();
    this.origin = origin;
    // Copies the caller's arrays, so later drags change only this path's deltas.
    this.deltaX = new double[2];
    this.deltaY = new double[2];
    childCount = 1;
    // The origin is the only child, so the path depends on that point alone.
    children = new CurveBase[childCount];
    children[0] = origin;
    this.deltaX[0] = deltaX[0];
    this.deltaX[1] = deltaX[1];
    this.deltaY[0] = deltaY[0];
    this.deltaY[1] = deltaY[1];
    axes = new DependentPoint[2];
    tickSteps = new double[2];
    // Each tick step starts at one whole axis vector. The loops in drawScale keep it on the 1, 2,
    // 5 times a power of ten sequence.
    tickSteps[0] = tickSteps[1] = 1.0;
    axes[0] = new DependentPoint(origin, deltaX[0], deltaY[0]);
    axes[1] = new DependentPoint(origin, deltaX[1], deltaY[1]);
    typeName = "coordinate_system";
    color = Color.black;
    thickness = 1;
    // A disabled origin disables the path from the start.
    if (!origin.enabled)  enabled = false;
  }

  /**
   * Path constructor.  Uses derived geometry parameters.
   * @param origin Path origin point.
   * @param pointA End point of the first axis vector.
   * @param pointB End point of the second axis vector.
   */
  public Path(Point2 origin, Point2 pointA, Point2 pointB) {
    // Axis vectors are taken from the points. For example, origin (10, 20) and pointA (40, 20)
    // give deltaX[0] = 30 and deltaY[0] = 0.
    this(origin,
         new double[] {pointA.posX - origin.posX,
                       pointB.posX - origin.posX},
         new double[] {pointA.posY - origin.posY,
                       pointB.posY - origin.posY});
    this.pointA = pointA;
    this.pointB = pointB;
    if (!pointA.enabled || !pointB.enabled) enabled = false;
    // A system defined by points is not movable itself.
    movable = false;
  }

  /**
   * Draw an axis representing a corresponding path axis line.
   * Draws a path axis, x or y axis determined by axis parameter.
   * Draws all tick marks along the axis line, from the clip bounds and
   * width and height dimensions of the axis line with corresponding deltas.
   * @param axis Path axis index.
   * @param g Graphics context to draw into.
   */
  public void drawScale(int axis, Graphics g) {
    g.setColor (color);
    Font oldFont = g.getFont();
    g.setFont(new Font("Serif", Font.PLAIN, 9));
    int deltaTickX = 0;
    int deltaTickY = 0;
    // Picks the tick direction from the axis slope. With deltaX 10 and deltaY 3 the axis counts as
    // horizontal, so ticks are vertical. Slopes between 1/2 and 2 get diagonal ticks, mirrored
    // when the slope is negative. Steeper axes get horizontal ticks.
    if (2 * Math.abs(deltaY[axis]) < Math.abs(deltaX[axis])) {
      deltaTickX = 0;
      deltaTickY = thickness;
    }
    else if (Math.abs(deltaY[axis]) < 2 * Math.abs(deltaX[axis])) {
      deltaTickX = -thickness;
      deltaTickY = thickness;
      if ((deltaY[axis] * deltaX[axis]) < 0.0) deltaTickX = thickness;
    }
    else {
      deltaTickX = thickness;
      deltaTickY = 0;
    }
    double x1 = axes[axis].startPoint.posX;
    double y1 = axes[axis].startPoint.posY;
    double x2 = axes[axis].startPoint.posX + deltaX[axis];
    double y2 = axes[axis].startPoint.posY + deltaY[axis];
    Conic2 segment = new Conic2(x1, y1, x2, y2);
    // The axis is extended to the bounds before clipping, so it spans the view and is not limited
    // to one vector length.
    extendToBounds(segment);
    Rectangle clipRect = g.getClipBounds ();

    // If the axis misses the clip rectangle, nothing is drawn, but the font is still restored
    // below.
    if (axes[axis].startPoint.clipLine(segment, clipRect)) {
      // After clipping, the segment holds the clipped end points.
      x1 = segment.x1 - parent.originX;
      x2 = segment.x2 - parent.originX;
      y1 = segment.y1 - parent.originY;
      y2 = segment.y2 - parent.originY;
      drawClipped(x1, y1, x2, y2, thickness, false, g);
      g.setColor(new Color(221, 0, 0));
      int arrowWidth = 2 + thickness;
      int ix2 = (int) Math.round(x2);
      int ix1 = (int) Math.round(x1);
      int iy2 = (int) Math.round(y2);
      int iy1 = (int) Math.round(y1);
      double l = Math.sqrt((ix2 - ix1) * (ix2 - ix1) +
                           (iy2 - iy1) * (iy2 - iy1));
      // Vector of length arrowWidth pointing from end 2 toward end 1. With thickness 1, ix1 = 100
      // and ix2 = 0 on a horizontal axis, it is (3, 0), giving barbs to (97, iy1 + 3) and (97, iy1
      // - 3), an arrowhead at end 1.
      int ardx = (int) (arrowWidth * (ix1 - ix2) / l);
      int ardy = (int) (arrowWidth * (iy1 - iy2) / l);
      // Arrow head thickness is capped at 3
      int arrowThickness = Math.min(thickness + 1, 3);
      drawClipped(ix1, iy1, ix1 - ardx - ardy, iy1 - ardy + ardx,
                  arrowThickness, false, g);
      drawClipped(ix1, iy1, ix1 - ardx + ardy, iy1 - ardy - ardx,
                  arrowThickness, false, g);

      String text;
      if (axis == 1)  text = "y";
      else             text = "x";
      // The axis letter is set three arrow widths back from the tip and off to one side.
      drawText(text, ix1 - 3 * (ardx + ardy), iy1 - 3 * (ardy - ardx) + 1, g);

      // Shrinks the step while one tick spans more than 2 * (unitScale + 1) pixels. A step of the
      // form 5 * 10^k is divided by 2.5; any other is halved. From 1.0 this gives 0.5, 0.2, 0.1.
      // The 0.1 tolerance absorbs rounding in the mantissa.
      while (origin.distanceTo(origin.posX + tickSteps[axis] * deltaX[axis],
                               origin.posY + tickSteps[axis] * deltaY[axis]) >
             2 * (CabriJava.unitScale + 1.0)) {
        int exp = (int)Math.floor(Math.log(tickSteps[axis]) /
                                  Math.log(10.0));
        if (Math.abs(tickSteps[axis] / Math.pow(10.0, exp) -
                     5.0) < 0.1)
          tickSteps[axis] /= 2.5;
        else tickSteps[axis] /= 2;
      }
      // Grows the step while one tick spans fewer than unitScale - 1 pixels: 1 becomes 2, 2
      // becomes 5, 5 becomes 10.
      while (origin.distanceTo(origin.posX +
                               tickSteps[axis] * deltaX[axis],
                               origin.posY +
                               tickSteps[axis] * deltaY[axis]) <
             CabriJava.unitScale - 1.0) {
        int exp = (int) Math.floor(Math.log(tickSteps[axis]) /
                                   Math.log(10.0));
        if (Math.abs(tickSteps[axis] / Math.pow(10.0, exp) -
                     2.0) < 0.1)
          tickSteps[axis] *= 2.5;
        else tickSteps[axis] *= 2;
      }

      int steps = 0;
      // Counts ticks along the larger coordinate difference so a near-zero delta is not the
      // divisor. For example, a difference of 95 with a 20 pixel step gives ceil(4.75) = 5.
      if (Math.abs(ix2 - origin.posX) > Math.abs(iy2 - origin.posY))
        steps = (int) Math.ceil((ix2 - origin.posX) /
                                 (tickSteps[axis] * deltaX[axis]));
      else
        steps = (int) Math.ceil((iy2 - origin.posY) /
                                 (tickSteps[axis] * deltaY[axis]));

      x2 = origin.posX + steps * tickSteps[axis] * deltaX[axis];
      y2 = origin.posY + steps * tickSteps[axis] * deltaY[axis];
      double minX = clipRect.x - parent.originX;
      double maxX = clipRect.x + clipRect.width - parent.originX;
      double minY = clipRect.y - parent.originY;
      double maxY = clipRect.y + clipRect.height - parent.originY;
      // Walks one tick step at a time while inside the clip rectangle. Each bound test accepts
      // either ordering of its limits.
      while (((x2 >= minX && x2 <= maxX) ||
              (x2 <= minX && x2 >= maxX)) &&
             ((y2 >= minY && y2 <= maxY) ||
              (y2 <= minY && y2 >= maxY))) {
        // No tick is drawn at the origin itself.
        if (Math.abs(x2 - origin.posX) > 0.001 ||
            Math.abs(y2 - origin.posY) > 0.001)
          drawLine ((int)(x2 - deltaTickX), (int)(y2 - deltaTickY),
                    (int)(x2 + deltaTickX), (int)(y2 + deltaTickY), g);
        x2 += tickSteps[axis] * deltaX[axis];
        y2 += tickSteps[axis] * deltaY[axis];
      }
      // The step value labels the first tick, formatted for the locale.
      drawText(NumberFormat.getNumberInstance(locale).format(tickSteps[axis]),
               (int)(origin.posX + tickSteps[axis] * deltaX[axis] + 2),
               (int)(origin.posY + tickSteps[axis] * deltaY[axis] + 9), g);
    }
    g.setFont(oldFont);
  }

  /** Draw the x and y axes with their tick marks. */
  @Override
  public void paintSelected(Graphics g, boolean showAllLabels) {
    if (enabled) {
      drawScale(0, g);
      // The second axis is drawn only when styleIndex is 0.
      if (styleIndex == 0) drawScale(1, g);
    }
  }

  @Override
  public boolean containsPoint(int x, int y, double tolerance) {
    double disX = axes[0].distance(x, y);
    double disY = Double.MAX_VALUE;
    // When styleIndex is not 0, disY stays at Double.MAX_VALUE, so only the first axis can be hit.
    if (styleIndex == 0) disY = axes[1].distance(x, y);
    if (disX < tolerance || disY < tolerance) {
      // Remembers the hit axis for moveAxes.
      firstClosest = (disX < disY);
      double dis = origin.distanceTo(x, y);
      int i = firstClosest ? 0: 1; // First or second axis vector
      // s is the pixel length of one tick step on that axis.
      double s = origin.distanceTo(origin.posX + tickSteps[i] * deltaX[i],
                                   origin.posY + tickSteps[i] * deltaY[i]);
      // np is the number of whole ticks between the origin and the hit. With dis 47 and s 20, np
      // is 2, and the hit counts as a tick only if 7 < tolerance.
      int np = (int) (dis / s);
      if (Math.abs(s * np - dis) < tolerance) {
        // True when the hit lies against the axis direction, by the dot product test, or when the
        // axis line has zero length. That tick then gets a negative offset.
        boolean side =
          (axes[i].endPoint.posX - axes[i].startPoint.posX == 0.0 &&
           axes[i].endPoint.posY - axes[i].startPoint.posY == 0) ||
          (((axes[i].endPoint.posX - axes[i].startPoint.posX) *
            (axes[i].startPoint.posX - x) +
            (axes[i].endPoint.posY - axes[i].startPoint.posY) *
            (axes[i].startPoint.posY - y)) > 0.01);
        if (side) stepOffset = -np * tickSteps[i];
        else stepOffset = np * tickSteps[i];
        // A hit at the origin tick leaves stepOffset 0 and keeps the current typeName.
        if (stepOffset != 0) typeName = "unit";
      }
      else {
        // Hit point is not on a tick mark
        typeName = "coordinate_system";
        stepOffset = 0;
      }
      return true;
    }
    else {
      // Neither axis is near the point
      stepOffset = 0;
      return false;
    }
  }

  /**
   * Place a point bound to one of the axes back onto that axis.
   * @param side Point bound to an axis of this path.
   */
  @Override
  public boolean placePoint(Point2 point) {
    if (point.enabled && enabled) {
      // side.pathIndex selects the axis and must be 0 or 1. The method always returns true.
      axes[point.pathIndex].placePoint(point);
    }
    return true;
  }

  @Override
  public void projectPoint(double x, double y, Point2 p) {
    if (enabled) {
      // p.pathIndex picks the axis to project onto and must be 0 or 1.
      axes[p.pathIndex].projectPoint(x, y, p);
    }
  }

  /**
   * Drag the coordinate system. If it is defined by points, the three
   * points are moved; if a tick mark was grabbed, the grabbed axis is
   * rescaled; otherwise the axes are rotated about the origin.
   * @param x Mouse x position.
   * @param y Mouse y position.
   * @param xNew New mouse x position.
   * @param yNew New mouse y position.
   * @param lock True to snap to whole ticks or to 15 degree angles.
   */
  public void moveAxes(int x, int y, double xNew, double yNew, boolean lock){
    // For a system defined by points, all three points move by the same offset. The deltas are not
    // changed here; reset derives them from the points.
    if (pointA != null) {
      pointA.drag(x, y, pointA.posX + xNew - x, pointA.posY + yNew - y);
      pointB.drag(x, y, pointB.posX + xNew - x, pointB.posY + yNew - y);
      origin.drag(x, y, origin.posX + xNew - x, origin.posY + yNew - y);
    }
    else {
      double gradient;
      // A grabbed tick rescales its axis. Otherwise the drag rotates.
      if (stepOffset != 0) {
        int i = firstClosest ? 0: 1;
        gradient = deltaY[i] / deltaX[i];
        double oldDeltaX = deltaX[i];
        double oldDeltaY = deltaY[i];
        // Near-vertical axes are rescaled through deltaY, since the gradient is unusable there.
        boolean vertical = Math.abs(deltaX[i]) < 0.001;
        Point2 p;
        if (lock) {
          double s = origin.distanceTo(xNew, yNew);
          // np is first used as the axis index and then reused as a tick count.
          int np = i == 0 ? 0: 1;
          double u = origin.distanceTo(origin.posX +
                                       tickSteps[np] * deltaX[np],
                                       origin.posY +
                                       tickSteps[np] * deltaY[np]);
          // Snaps to whole ticks. If the grabbed tick was at offset 2 and the mouse is three ticks
          // out, the axis vector is scaled by 3/2.
          np = (int) (s / u);
          double newStepOffset = 0;
          boolean side =
            (axes[i].endPoint.posX - axes[i].startPoint.posX == 0.0 &&
             axes[i].endPoint.posY - axes[i].startPoint.posY == 0) ||
            (((axes[i].endPoint.posX - axes[i].startPoint.posX) *
              (axes[i].startPoint.posX - xNew) +
              (axes[i].endPoint.posY - axes[i].startPoint.posY) *
              (axes[i].startPoint.posY - yNew)) > 0.01);
          if (side) newStepOffset = -np * tickSteps[i];
          else newStepOffset = np * tickSteps[i];
          p = new Point2(origin.posX + newStepOffset * deltaX[i],
                         origin.posY + newStepOffset * deltaY[i]);
        }
        else p = axes[i].perpendicularFoot(xNew, yNew);

        if (vertical) {
          // Skipped when p is within 0.1 of the origin, which would give a near-zero axis vector.
          if (Math.abs(p.posY - origin.posY) > 0.1)
            deltaY[i] = (p.posY - origin.posY) / stepOffset;
        }
        else if (Math.abs(p.posX - origin.posX) > 0.1) {
          deltaX[i] = (p.posX - origin.posX) / stepOffset;
          // Keeps the slope, so the axis direction stays the same apart from sign.
          this.deltaY[i] = this.deltaX[i] * gradient;
        }
        axes[i].endPoint.posX = origin.posX + deltaX[i];
        axes[i].endPoint.posY = origin.posY + deltaY[i];
        // Rescaling the first axis scales the second by the same ratio. For example, deltaX[0]
        // going from 20 to 30 multiplies both deltaX[1] and deltaY[1] by 1.5. Rescaling the second
        // axis leaves the first unchanged.
        if (i == 0) {
          if (vertical) {
            deltaX[1] *= deltaY[0] / oldDeltaY;
            deltaY[1] *= deltaY[0] / oldDeltaY;
          }
          else {
            deltaX[1] *= deltaX[0] / oldDeltaX;
            deltaY[1] *= deltaX[0] / oldDeltaX;
          }
          axes[1].endPoint.posX = origin.posX + deltaX[1];
          axes[1].endPoint.posY = origin.posY + deltaY[1];
        }
      }
      else {
        double cosTheta = 0;
        double sinTheta = 0;
        double theta = 0;
        double ext = 0;
        double aX = 0;
        double aY = 0;
        if (firstClosest) {
          theta = origin.signedAngle(axes[0].endPoint.posX,
                                     axes[0].endPoint.posY, xNew, yNew);
          if (lock) {
            ext = Math.atan2(axes[0].endPoint.posY - axes[0].startPoint.posY,
                             axes[0].endPoint.posX - axes[0].startPoint.posX);
            // Lock snaps the axis direction to multiples of 15 degrees. With ext 0 and theta 0.3,
            // the result is round(1.146) * PI / 12, about 0.2618.
            theta = Math.round((theta + ext) * 12 / Math.PI) * Math.PI / 12 - ext;
          }
          cosTheta = Math.cos(theta);
          sinTheta = Math.sin(theta);
          // The axis line and the deltas are rotated by the same matrix so they stay consistent.
          axes[0].endPoint.rotateAround(origin, Math.cos(theta), Math.sin(theta));
          aX = deltaX[0];
          aY = deltaY[0];
          deltaX[0] = cosTheta * aX - sinTheta * aY;
          deltaY[0] = sinTheta * aX + cosTheta * aY;
        }
        else {
          theta = origin.signedAngle(axes[1].endPoint.posX,
                                     axes[1].endPoint.posY, xNew, yNew);
          if (lock) {
            ext = Math.atan2(axes[1].endPoint.posY - axes[1].startPoint.posY,
                             axes[1].endPoint.posX - axes[1].startPoint.posX);
            theta = Math.round((theta + ext) * 12 / Math.PI) * Math.PI / 12 - ext;
          }
          cosTheta = Math.cos(theta);
          sinTheta = Math.sin(theta);
        }
        // Runs for either axis. Dragging the first axis therefore turns both, while dragging the
        // second turns only the second.
        axes[1].endPoint.rotateAround(origin, Math.cos(theta), Math.sin(theta));
        aX = deltaX[1];
        aY = deltaY[1];
        deltaX[1] = cosTheta * aX - sinTheta * aY;
        deltaY[1] = sinTheta * aX + cosTheta * aY;
        double angle = origin.signedAngle(axes[0].endPoint.posX,
                                          axes[0].endPoint.posY,
                                          axes[1].endPoint.posX,
                                          axes[1].endPoint.posY);
        // Collinear axes disable the path. The tolerance is 0.001 near 0 and 0.00001 near PI.
        if (Math.abs(angle) < 0.001 ||
            Math.abs(angle - Math.PI) < 0.00001)
          enabled = false;
        else enabled = true;
      }
    }
  }

  @Override
  public void drag(int x, int y, double xNew, double yNew){
    // A plain drag, without snapping.
    moveAxes(x, y, xNew, yNew, false);
  }

  @Override
  public void dragSnapped(int x, int y, double xNew, double yNew) {
    // A drag with snapping to whole ticks or 15 degree steps.
    moveAxes(x, y, xNew, yNew, true);
  }

  /**
   * Reset arbitrary axes from current origin and deltaX/Y values.
   * Can disable path in case of coherence problems with
   * geometry point dependencies.
   */
  public void reset() {
    if (origin.enabled) {
      enabled = true;
      if (pointA != null) {
        // Deltas are still re-derived and axes still moved when a point is disabled.
        if (!pointA.enabled || !pointB.enabled) enabled = false;
        deltaX[0] = pointA.posX - origin.posX;
        deltaX[1] = pointB.posX - origin.posX;
        deltaY[0] = pointA.posY - origin.posY;
        deltaY[1] = pointB.posY - origin.posY;
      }
      // Handle start points follow the origin, and end points sit at origin plus delta.
      axes[0].startPoint.posX = origin.posX;
      axes[0].startPoint.posY = origin.posY;
      axes[1].startPoint.posX = origin.posX;
      axes[1].startPoint.posY = origin.posY;
      axes[0].endPoint.posX = origin.posX + deltaX[0];
      axes[0].endPoint.posY = origin.posY + deltaY[0];
      axes[1].endPoint.posX = origin.posX + deltaX[1];
      axes[1].endPoint.posY = origin.posY + deltaY[1];
    }
    else enabled = false;
  }
}
