import java.awt.Graphics;

/**
 * Arc through three points. Its radius and center are updated whenever
 * the three defining points are recalculated. Since these three points
 * might be on a straight line right now, the degenerate flag tells whether
 * these attributes are well-defined.
 */
public class Circle extends CurveBase {
  /** First defining end point. */
  Point2 start;    

  /** Point on the arc between the end points. */
  Point2 middle;   

  /** Second defining end point. */
  Point2 end;

  /** Center of the circle. */
  Point2 center;

  /** Radius of the circle. */
  double radius;

  /** Start angle of the arc. */
  double startAngle;  

  /** How large is the arc. */
  double sweep;  
 
  /** Ending angle of the arc, in radians. */
  double endAngle;

  /** Angle measure from start to middle. */
  double midAngle;

  /** Does the circle degenerate into a line. */
  boolean degenerate = false;

  /** Tolerance for coincident points and angle comparisons. */
  static final double TOLERANCE = 0.0000001;

  /**
   * Circle constructor.
   * @param a First defining point.
   * @param b Second defining point.
   * @param c Third defining point.
   */
  public Circle(Point2 a, Point2 b, Point2 c) {
    start = a;
    middle = b;
    end = c;
    // The three defining points are the children.
    childCount = 3;
    children = new CurveBase[childCount];
    children[0] = a;
    children[1] = b;
    children[2] = c;
    typeName = "arc";
    // The arc is not movable unless some point is movable and no point is attached.
    if (!((a.movable || b.movable || c.movable) && 
        !a.attached && !b.attached && !c.attached))
      movable = false;
    // This center is a placeholder until computeCenter runs.
    center = new Point2(0.0, 0.0);
  }

  /** Recompute center, radius and angles from the three points. */
  void computeCenter() {
    double x1 = start.posX;
    double y1 = start.posY;
    double x2 = middle.posX;
    double y2 = middle.posY;
    double x3 = end.posX;
    double y3 = end.posY;
    // Zero when the points are collinear. Points (0,1), (1,0), (0,-1) give -2, center (0, 0) and
    // radius 1.
    double denominator = (x1 - x2) * (y2 - y3) - (x2 - x3) * (y1 - y2);
    
    // Points are not collinear
    if (Math.abs(denominator) > 1e-10) {
      double g1 = (x1 * x1 - x2 * x2 + y1 * y1 - y2 * y2) / 2.0;
      double g2 = (x2 * x2 - x3 * x3 + y2 * y2 - y3 * y3) / 2.0;
      center.posX = (g1 * (y2 - y3) - g2 * (y1 - y2)) / denominator;
      center.posY = (g2 * (x1 - x2) - g1 * (x2 - x3)) / denominator;
      radius = center.distanceTo(start.posX, start.posY);
      // The y difference is negated because screen y points down.
      startAngle = -Math.atan2(start.posY - center.posY, 
                               start.posX - center.posX); 
      endAngle = center.angleBetween(end, start);
      midAngle = center.angleBetween(middle, start);
      // When the middle point lies past the end, the arc runs the other way and sweep is negative.
      // For example, endAngle PI/2 and midAngle PI give sweep -3PI/2.
      if (midAngle > endAngle) sweep = endAngle - 2 * Math.PI;
      else sweep = endAngle;
      degenerate = false;
    }
    else degenerate = true;
  }

  @Override
  public void reset() {
    enabled = true;
    // The arc is disabled if any point is disabled or any two points lie within TOLERANCE. The
    // center is then not recomputed.
    for (int i = 0; i < 3 && enabled; i++) {
      if (!children[i].enabled) {
        enabled = false;
        return;
      }
      for (int j = 0; j < i; j++)
        if (((Point2) children[i]).distanceTo(
                      ((Point2) children[j]).posX, 
                      ((Point2) children[j]).posY) < TOLERANCE) {
          enabled = false;
          return;
        }
    }
    computeCenter ();
  }

  @Override
  public void paintSelected(Graphics g, boolean showAllLabels) {
    if (enabled) {
      int diam = 2 * (int) Math.round(radius);
      // On Mac the diameter gets one extra pixel.
      if (System.getProperty("os.name").indexOf("Mac") != -1) diam++;
      double quadAngle = startAngle * 180 / Math.PI;
      double arcAngle = sweep * 180 / Math.PI;
      int qa, aa;

      // Rounds the start to whole degrees toward the sweep and shortens the extent, so the drawn
      // arc stays inside the true one. For example, start 30.4 and sweep 100.0 give qa 31 and aa
      // 99.
      if (sweep < 0)  qa = (int) Math.floor(quadAngle);
      else            qa = (int) Math.ceil(quadAngle);
      double offsetAngle = Math.abs(qa - quadAngle);
      
      if (sweep < 0)  
        aa = (int) Math.ceil(arcAngle + offsetAngle);
      else
        aa = (int) Math.floor(arcAngle - offsetAngle);
      double qar = qa * Math.PI / 180;      // Quantized start angle in radians
      double aar = (qa + aa) * Math.PI / 180;   // Quantized end angle in radians
      g.setColor(color);
      // Arcs of 1 degree or less, and degenerate arcs, are drawn as the chord.
      if (Math.abs(aa) > 1 && !degenerate) {
        // Short lines bridge the true end points to the rounded arc ends.
        drawClipped(start.posX, start.posY,
                    center.posX + radius * Math.cos(qar),
                    center.posY - radius * Math.sin(qar), 
                    thickness, true, g);
        drawClipped(end.posX, end.posY,
                    center.posX + radius * Math.cos(aar),
                    center.posY - radius * Math.sin(aar),
                    thickness, true, g);
        // Cases fall through: thickness 3 draws five concentric arcs and thickness 2 draws three.
        // Other values draw one.
        switch(thickness) {
          case 3:
            drawArc((int) Math.round(center.posX - radius + 2),
                    (int) Math.round(center.posY - radius + 2),
                    diam - 4, diam - 4, qa, aa, g);
            drawArc((int) Math.round(center.posX - radius - 2),
                    (int) Math.round(center.posY - radius - 2),
                    diam + 4, diam + 4, qa, aa, g);
          case 2:
            drawArc((int) Math.round(center.posX - radius + 1),
                    (int) Math.round(center.posY - radius + 1),
                    diam - 2, diam - 2, qa, aa, g);
            drawArc((int) Math.round(center.posX - radius - 1),
                    (int) Math.round(center.posY - radius - 1),
                    diam + 2, diam + 2, qa, aa, g);
          default: 
            drawArc ((int) Math.round (center.posX - radius),
                     (int) Math.round(center.posY - radius), 
                     diam, diam, qa, aa, g);
        }
      } 
      else drawClipped(start.posX, start.posY, end.posX, end.posY,
                       thickness, true, g);
    }
  }

  @Override
  public boolean containsPoint(int x, int y, double tolerance) {
    double s = center.distanceTo(x, y);
    boolean angle = false;
    double posAngle = center.positiveAngle(x, y, start.posX, start.posY);
    if (sweep > 0) {
      if (posAngle < sweep) angle = true;
    }
    else {
      if (posAngle - 2 * Math.PI > sweep) angle = true;
    }
    // A hit needs to be within tolerance of the radius and inside the sweep.
    return (s <= radius + tolerance) && (s >= radius - tolerance) && angle;
  }

  /**
   * Decide if an arbitrary point lies on the arc defined by the three
   * points.
   */
  public boolean isOnArc(double x, double y) {
    double s = center.distanceTo(x, y);
    boolean angle = false;
    double posAngle = center.positiveAngle(x, y, start.posX, start.posY);
    if (posAngle < TOLERANCE) posAngle += 2 * Math.PI;
    if (sweep > -TOLERANCE && posAngle < sweep)
      angle = true;
    else if (posAngle - 2 * Math.PI > sweep - TOLERANCE)
      angle = true;
    // The band here is a fixed 1 unit around the radius.
    return (s <= radius + 1) && (s >= radius - 1) && angle;
  }

  @Override
  public void drag(int px, int py, double xNew, double yNew) {
    if (start.movable) 
      start.drag(px, py, start.posX + xNew - px, start.posY + yNew - py);
    if (middle.movable)
      middle. drag(px, py, middle.posX + xNew - px, middle.posY + yNew - py);
    if (end.movable)
      end.drag(px, py, end.posX + xNew - px, end.posY + yNew - py);
  }

  /** Move a point radially onto the circle. */
  private void clampRadius(Point2 p) {
    // Moves p onto the circle along the ray from the center. With center (0,0) and radius 5, point
    // (6,8) goes to (3,4).
    double deltaX = center.posX - p.posX;
    double deltaY = center.posY - p.posY;
    double m = deltaY / deltaX;
    double x;
    double y;
    // Also covers p at the center, which goes to the right of it. m is then unused.
    if (deltaY == 0) {
      y = 0;
      if (deltaX <= 0)  x = radius;
      else              x = -radius;
    }
    else if (deltaX == 0) {
      x = 0;
      if (deltaY < 0)   y = radius;
      else              y = -radius;
    }
    else {
      x = Math.sqrt(radius * radius / (1 + m * m));
      if (deltaX > 0) x = -x;
      y = m * x;
    }
    p.posX = center.posX + x;
    p.posY = center.posY + y;
  }

  @Override
  public void projectPoint(double x, double y, Point2 p) {
    if (enabled) {
      double angle = center.positiveAngle(x, y, start.posX, start.posY);
      // Flips the angle toward the sweep sign, so angle / sweep is a fraction from 0 at start to 1
      // at end. For example, angle PI/2 with sweep PI gives 0.5.
      if ((angle * sweep) < 0) angle -= 2 * Math.PI;

      if (Math.abs((p.posX - x) * (p.posX - x) +
                   (p.posY - y) * (p.posY - y)) < 0.000001)
        p.setParameter(Math.abs(angle / sweep));
      else {
        double angle2 = center.positiveAngle(p.posX, p.posY, x, y);
        if (midAngle > endAngle)  angle2 -= 2 * Math.PI;

        p.rotateAround(center, Math.cos(angle2), Math.sin(angle2));
      
        if (isOnArc(p.posX, p.posY))
          p.setParameter(Math.abs(angle / sweep));
        else if (start.distanceTo(x, y) < end.distanceTo(x, y)) {
          p.posX = start.posX;
          p.posY = start.posY;
          p.setParameter(0);
        }
        else {
          p.posX = end.posX;
          p.posY = end.posY;
          p.setParameter(1);
        }
      }
      // Corrects radial drift from the rotation.
      clampRadius(p);
    }
  }

  @Override
  public boolean placePoint(Point2 p) {
    if (p.enabled && enabled) {
      double angle = -p.getParameter() * sweep;
      if ((angle * sweep) < endAngle) angle -= 2 * Math.PI;
      double cosTheta = Math.cos(angle);
      double sinTheta = Math.sin(angle);
      // p restarts from the start point, so its position depends only on its parameter.
      p.posX = this.start.posX;
      p.posY = this.start.posY;
      p.rotateAround(center, cosTheta, sinTheta);
    }
    return true;
  }
}
