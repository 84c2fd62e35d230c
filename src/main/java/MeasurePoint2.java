/**
 * Places a point on the line from origin through reference, at origin + d * (reference - origin),
 * where d is the measure's value converted by its unit. reset places the point only when all three
 * inputs are enabled. A NaN or infinite value disables the point.
 */
class MeasurePoint2 extends Point2 {
  Handle measure;

  Point2 reference;

  Point2 origin;

  public MeasurePoint2(Point2 ref, Point2 base, Handle measure2) {
    super(0.0D, 0.0D);
    movable = false;
    reference = ref;
    origin = base;
    measure = measure2;
  }

  public void placeAtMeasure() {
    if (Double.isNaN(measure.value) || Double.isInfinite(measure.value)) {
      enabled = false;
    } else {
      double d = measure.value;
      // Lengths: 25 in mm becomes 250, 3 in m becomes 0.03, and any other unit ending in m passes
      // through unchanged.
      if (measure.elementKind.equals("Lgth") || measure.unit.endsWith("m")) {
        if (measure.unit.equals("mm")) {
          d *= 10.0D;
        } else if (measure.unit.equals("m")) {
          d /= 100.0D;
        } else if (measure.unit.equals("km")) {
          d /= 100000.0D;
        }
      } else if (measure.elementKind.equals("Area") || measure.unit.endsWith("2")) {
        if (measure.unit.equals("mm2")) {
          d *= 100.0D;
        } else if (measure.unit.equals("m2")) {
          d /= 10000.0D;
        } else if (measure.unit.equals("km2")) {
          d /= 1.0E10D;
        }
      } else if (measure.elementKind.equals("AngVal") || measure.unit.equals("gr") || measure.unit.equals("rd")) {
        // gr multiplies by 200/pi and deg by 180/pi; with rd the value is unchanged.
        if (measure.unit.equals("gr")) {
          d = d * 200.0D / Math.PI;
        } else if (measure.unit.equals("°") || measure.unit.equals("deg")) {
          d = d * 180.0D / Math.PI;
        }
      }
      posX = origin.posX;
      posY = origin.posY;
      // Example: origin (0,0), reference (10,5) and d = 0.5 give (5,2.5).
      double d1 = reference.posX - posX;
      double d2 = reference.posY - posY;
      double d3 = d1 * d;
      double d4 = d2 * d;
      posX += d3;
      posY += d4;
      enabled = true;
    }
  }

  public void reset() {
    if (reference.enabled && origin.enabled && measure.enabled) {
      placeAtMeasure();
    } else {
      enabled = false;
    }
  }
}
