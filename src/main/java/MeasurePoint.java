/**
 * Point obtained by rotating an origin point about a center by the angle
 * given by a measure. The point is disabled when the measure is not a
 * finite number.
 */
class MeasurePoint extends Point2 {

  /** Measure giving the rotation angle. */
  Handle measure;
  /** Origin. */
  Point2 origin;
  /** Rotation center. */
  Point2 rotationCenter;
  /** True if formula values are taken as degrees. */
  boolean degrees;

  /**
   * Create a measure point.
   * @param p1 Point to rotate.
   * @param p2 Rotation center.
   * @param m Measure giving the angle.
   * @param pref True if formula values are taken as degrees.
   */
  public MeasurePoint(Point2 p1, Point2 p2, Handle m, boolean pref) {
    super(0, 0);
    movable = false;
    origin = p1;
    rotationCenter = p2;
    measure = m;
    degrees = pref;
  }

  /**
   * Compute the position by rotating the origin about the center by the
   * measured value, converted to radians according to its kind and unit.
   */
  public void computeRotation() {
    // A non-finite measure disables the point and leaves its last position.
    if (Double.isNaN(measure.value) ||
        Double.isInfinite(measure.value))
      enabled = false;
    else {
      double angle = measure.value;
      // Any unit ending in "m" is treated as a length, whatever the kind. The scaled value is read
      // as degrees. For example, 5 "mm" gives 50, and 250 "m" gives 2.5.
      if (measure.elementKind.equals("Lgth") || measure.unit.endsWith("m")) {
        if (measure.unit.equals("mm"))
          angle *= 10.0;
        else if (measure.unit.equals("m"))
          angle /= 100.0;
        else if (measure.unit.equals("km"))
          angle /= 100000.0;
        angle = angle * Math.PI / 180;
      }
      else
        if (measure.elementKind.equals("Area") || measure.unit.endsWith("2")) {
          if (measure.unit.equals("mm2"))
            angle *= 100.0;
          else if (measure.unit.equals("m2"))
            angle /= 10000.0;
          else if (measure.unit.equals("km2"))
            angle /= 10000000000.0;
          angle = angle * Math.PI / 180;
        }
        else
          if (measure.elementKind.equals("AngVal") ||
              measure.unit.equals("gr") ||
              measure.unit.equals("rd") ||
              measure.unit.equals("deg") || measure.unit.equals("\u00b0")) {
            // An angle measure, a number or a formula holds radians whatever unit it shows and is
            // used unconverted; a polar angle coordinate holds the grads or degrees it shows.
            if (measure.elementKind.equals("Eq/Co") && !measure.unit.equals("rd"))
              angle = angle * Math.PI / (measure.unit.equals("gr") ? 200 : 180);
          }
          else
            if (!measure.elementKind.equals("Formula") ||
                (degrees && !parent.macOsFigure && !parent.dosEncoding))
              angle = angle * Math.PI / 180;
      // The rotation starts from the origin each time, so it does not accumulate.
      posX = origin.posX;
      posY = origin.posY;
      // Negated sine: screen y axis points down
      rotateAround(rotationCenter, Math.cos(angle), Math.sin(-angle));
      enabled = true;
    }
  }

  /** Recompute the point if its origin, center and measure are enabled. */
  @Override
  public void reset() {
    // The point is disabled if the origin, the center or the measure is disabled.
    if (origin.enabled && rotationCenter.enabled && measure.enabled)
      computeRotation();
    else enabled = false;
  }
}
