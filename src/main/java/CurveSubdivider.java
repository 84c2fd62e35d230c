public class CurveSubdivider {
  // Maximum allowable deviation from true curve position.
  private double tolerance = 0.1;
  // Bounds of the allowed area: segments outside this area will be
  // clipped.
  private double xMin = -1.0;
  private double yMin = -1.0;
  private double xMax = 1.0;
  private double yMax = 1.0;
  // Epsilon is used for comparing values.
  private double epsilon = 1.0e-6;

  // Array of approximating segments. Once segmentCapacity entries
  // have been used, the array will be resized.
  public SampledCurve segments[] = null;
  // Number of entries actually used in segments[].
  private int segmentCount = 0;
  // Number of allocated entries in segments[].
  private int segmentCapacity = 0;
  // Number of entries by which segments[] will be extended when
  // segmentCount becomes equal to segmentCapacity.
  private final int segmentGrowth = 20;

  // Conic kinds.
  static final int KIND_EMPTY = 0;
  static final int KIND_CROSSING_LINES = 1;
  static final int KIND_PARALLEL_LINES = 2;
  static final int KIND_LINE = 3;
  static final int KIND_CONSTANT = 4;
  static final int KIND_DOUBLE_LINE = 5;
  static final int KIND_NO_REAL_POINTS = 6;
  static final int KIND_POINT = 7;
  static final int KIND_ELLIPSE = 8;
  static final int KIND_HYPERBOLA = 9;
  static final int KIND_PARABOLA = 10;

  // Bitmasks and flag values for the edge crossing state of the curve.
  private final static int MASK_LOW = 0x0f;
  private final static int MASK_MID = 0xf0;
  private final static int MASK_HIGH = 0xf00;
  private final static int FLAG_LOW_A = 0x01;
  private final static int FLAG_LOW_B = 0x02;
  private final static int FLAG_MID_A = 0x10;
  private final static int FLAG_MID_B = 0x20;
  private final static int FLAG_HIGH_A = 0x100;
  private final static int FLAG_HIGH_B = 0x200;

  // Array of points where the current curve intersects the clipping box.
  private Event events[] = new Event[12];
  // Number of used items in events[].
  private int eventCount = 0;

  /**
   * Clears the reference to the segment array before the object is finalized.
   */
  protected void finalize() throws Throwable {
    segments = null;
    super.finalize();
  }

  // Allow access to tolerance variable.
  public double getTolerance() {
  return tolerance; }
  public void setTolerance(double tolerance) {
  this.tolerance = tolerance; }

  // Allow access to epsilon variable.
  public double getEpsilon() {
  return epsilon; }
  public void setEpsilon(double epsilon) {
  this.epsilon = epsilon; }

  // Allow access to clipping box bounds.
  public void setBounds(double xMin, double yMin, double xMax, double yMax) {
    this.xMin = xMin;
    this.xMax = xMax;
    this.yMin = yMin;
    this.yMax = yMax;
  }

  // Return number of segments.
  public int getSegmentCount() { return segmentCount; }

  // Add a new approximating curve.
  private SampledCurve addSegment(int kind) {
    // Resize segment storage if needed.
    if (segmentCount == segmentCapacity) {
      SampledCurve temp[] = new SampledCurve[segmentCapacity + segmentGrowth];
      for (int i = 0; i < segmentCount; i++) {
        temp[i] = segments[i];
        segments[i] = null;
      }
      segments = temp;
      segmentCapacity += segmentGrowth;
    }
    return (segments[segmentCount++] = new SampledCurve(kind));
  }

  // Clear segment storage.
  public void clearSegments() {
    for (int i = 0; i < segmentCount; i++) segments[i] = null;
    segments = null;
    segmentCapacity = 0;
    segmentCount = 0;
  }

  // Adds the point given in homogeneous coordinates as a one-point segment.
  public void addPoint(double point[]) {
    double magnitude = Math.abs(point[0]) + Math.abs(point[1]);
    // Protect against divide by zero errors.
    if (Math.abs(point[2]) <= epsilon * magnitude) return;
    // The segment will contain a single point.
    SampledCurve segment = addSegment(SampledCurve.KIND_ONE);
    segment.addPoint(point[0] / point[2], point[1] / point[2], 0.0);
  }

  // Clip line segment to bounding box and then add approximation.
  public void addClippedLine(double line[]) {
    double reducedLine[] = new double[3];

    // Reject lines whose coefficients are all (nearly) zero.
    double magnitude = Math.abs(line[0]) + Math.abs(line[1]) + Math.abs(line[2]);
    if (magnitude < epsilon) return;

    // Normalize the coefficients; lines with (nearly) zero x and y
    // coefficients, at infinity, are rejected.
    for (int i = 0; i < 3; i++) reducedLine[i] = line[i] / magnitude;
    if (Math.abs(reducedLine[0]) + Math.abs(reducedLine[1]) < epsilon) {
            return;
    }

    // Convert the line to parametric form.
    double px, py;
    if (Math.abs(reducedLine[0]) > Math.abs(reducedLine[1])) {
      px = -reducedLine[2] / reducedLine[0];
      py = 0.0;
    } else {
      px = 0.0;
      py = -reducedLine[2] / reducedLine[1];
    }
    double dx = -reducedLine[1];
    double dy = reducedLine[0];

    // Clip the line's parametric extent to the axis-aligned bounding
    // box and add the new line segment fragment, if any, to the display.
    double lowParam = -Double.MAX_VALUE;
    double highParam = Double.MAX_VALUE;
    double lowParamT, highParamT;
    // Each slab narrows [lowParam, highParam]. When the direction is negative, the xMin bound
    // limits the upper end. Axes whose direction component is within epsilon are not narrowed,
    // but the line is rejected when it lies outside that slab.
    if (dx > epsilon) {
      lowParamT  = (xMin - px) / dx;
      if (lowParamT  > lowParam)  lowParam  = lowParamT;
      highParamT = (xMax - px) / dx;
      if (highParamT < highParam) highParam = highParamT;
    } else if (dx < -epsilon) {
      lowParamT  = (xMin - px) / dx;
      if (lowParamT  < highParam) highParam = lowParamT;
      highParamT = (xMax - px) / dx;
      if (highParamT > lowParam)  lowParam  = highParamT;
    } else if (px < xMin || px > xMax) return;
    if (lowParam > highParam) return;
    if (dy > epsilon) {
      lowParamT  = (yMin - py) / dy;
      if (lowParamT  > lowParam)  lowParam  = lowParamT;
      highParamT = (yMax - py) / dy;
      if (highParamT < highParam) highParam = highParamT;
    }
    else if (dy < -epsilon) {
      lowParamT  = (yMin - py) / dy;
      if (lowParamT  < highParam) highParam = lowParamT;
      highParamT = (yMax - py) / dy;
      if (highParamT > lowParam)  lowParam  = highParamT;
    } else if (py < yMin || py > yMax) return;
    if (lowParam + epsilon > highParam) return;

    // The new line segment is non-degenerate.
    SampledCurve segment = addSegment(SampledCurve.KIND_TWO);
    segment.addPoint(px + dx * lowParam,  py + dy * lowParam,  lowParam);
    segment.addPoint(px + dx * highParam, py + dy * highParam, highParam);
  }

  // Find real roots of a quadratic polynomial. Return number of real
  // roots.
  public int solveQuadratic(double a, double b, double c, double roots[]) {
    double a1 = 0.0, a2 = 0.0, b1 = 0.0, b2 = 0.0;

    int count = 0;
    double magnitude = Math.abs(a) + Math.abs(b) + Math.abs(c);
    if (magnitude < 1.0e-100) return count;
    // Dividing by the sum of magnitudes keeps the roots the same and keeps pha * pha and a * c
    // from overflowing or underflowing.
    a /= magnitude;
    b /= magnitude;
    c /= magnitude;
    double pha = -b / 2, saq = pha * pha - a * c;
    if (saq <= -Double.MIN_VALUE) {
      count = 0;
    } else if (saq <= Double.MIN_VALUE) {
      count = 1;
      a1 = pha;
      b1 = a;
    } else {
      count = 2;
      saq = Math.sqrt(saq);
      // Each root is taken as c / q or q / a, whichever divides by the
      // larger value.
      if (Math.abs(pha + saq) > Math.abs(a)) {
        a1 = c;
        b1 = pha + saq;
      } else {
        a1 = pha - saq;
        b1 = a;
      }
      if (Math.abs(pha - saq) > Math.abs(a)) {
        a2 = c;
        b2 = pha - saq;
      } else {
        a2 = pha + saq;
        b2 = a;
      }
    }
    for (int i = 0; i < count; i++) {
      double num = (i == 0) ? a1 : a2;
      double den = (i == 0) ? b1 : b2;
      if (Math.abs(den) < 1.0e-100)
        roots[i] = Double.MAX_VALUE;
      else
        roots[i] = num / den;
    }
    return count;
  }

  // Find the distance between points (x1, y1) and (x2, y2).
  public double distance(double x1, double y1, double x2, double y2) {
  return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)); }

  // Find the value of the parameter at which the conic has closest
  // (euclidean) distance to (x, y).
  public double findClosestParam(double x, double y, Conic conic) {
    double roots1[], roots2[];
    int n1 = 0, n2 = 0;
    roots1 = new double[2];
    roots2 = new double[2];
    switch (conic.type) {
    case KIND_CROSSING_LINES:
    case KIND_HYPERBOLA:
      n1 = solveQuadratic(conic.ax, conic.cx - x, conic.bx, roots1);
      n2 = solveQuadratic(conic.ay, conic.cy - y, conic.by, roots2);
      break;
    case KIND_ELLIPSE:
      double xs = x - conic.cx + conic.ax;
      double ys = y - conic.cy + conic.ay;
      n1 = solveQuadratic(xs, -2.0 * conic.bx,
                          -2.0 * conic.ax + xs, roots1);
      n2 = solveQuadratic(ys, -2.0 * conic.by,
                          -2.0 * conic.ay + ys, roots2);
      break;
    case KIND_PARALLEL_LINES:
    case KIND_DOUBLE_LINE:
    case KIND_PARABOLA:
      n1 = solveQuadratic(conic.ax * conic.scale, conic.bx, conic.cx - x,
                          roots1);
      n2 = solveQuadratic(conic.ay * conic.scale, conic.by, conic.cy - y,
                          roots2);
      break;
    }

    // Find closest point on the conic to (x, y).
    double minDistance = Double.MAX_VALUE;
    int minIndex = 0;
    double param = 0.0;
    PointD ptOnCurve[];
    ptOnCurve = new PointD[n1 + n2];
    double roots[] = new double[n1 + n2];
    int i;
    for (i = 0; i < n1; i++) {
      ptOnCurve[i] = curvePoint(roots1[i], conic);
      roots[i] = roots1[i];
    }
    for (i = 0; i < n2; i++) {
      ptOnCurve[i + n1] = curvePoint(roots2[i], conic);
      roots[i + n1] = roots2[i];
    }
    for (i = 0; i < n1 + n2; i++) {
      if (distance(ptOnCurve[i].x, ptOnCurve[i].y, x,
                   y) < minDistance) {
        minDistance = distance(ptOnCurve[i].x, ptOnCurve[i].y,
                               x, y);
        minIndex = i;
      }
    }

    // Make sure we're not returning zero or an infinite value: the
    // magnitude of the parameter is clamped to [1.0e-100, 1.0e+100].
    if (Math.abs(roots[minIndex]) < 1.0e+100 &&
        Math.abs(roots[minIndex]) > 1.0e-100) {
      param = roots[minIndex];
    } else if (Math.abs(roots[minIndex]) > 1.0e+100) {
      if (roots[minIndex] > 0.0) {
        param = 1.0e+100;
      } else {
        param = -1.0e+100;
      }
    } else {
      if (roots[minIndex] > 0.0) {
        param = 1.0e-100;
      } else {
        param = -1.0e-100;
      }
    }
    return param;
  }

  // Compute the point of the conic at parameter t.
  public PointD curvePoint(double t, Conic conic) {
    PointD ptOnCurve = new PointD(0, 0);
    switch (conic.type) {
    case KIND_CROSSING_LINES:
    case KIND_HYPERBOLA:
      ptOnCurve.x = conic.cx + conic.ax * t + conic.bx / t;
      ptOnCurve.y = conic.cy + conic.ay * t + conic.by / t;
      break;
    case KIND_ELLIPSE:
      ptOnCurve.x = conic.cx - conic.ax + 2.0 * (conic.ax + conic.bx * t) /
                    (1.0 + t * t);
      ptOnCurve.y = conic.cy - conic.ay + 2.0 * (conic.ay + conic.by * t) /
                    (1.0 + t * t);
      break;
    case KIND_PARALLEL_LINES:
    case KIND_DOUBLE_LINE:
    case KIND_PARABOLA:
      ptOnCurve.x = conic.cx + t * (t * conic.ax * conic.scale + conic.bx);
      ptOnCurve.y = conic.cy + t * (t * conic.ay * conic.scale + conic.by);
      break;
    }
    return ptOnCurve;
  }


  // Find and add segments that approximate a conic section.
  public void buildSegments(Conic conic) {
    SampledCurve segment;
    double point[] = new double[3];
    int accumFlags = 0;

    switch (conic.type) {
    case KIND_EMPTY:
    case KIND_CONSTANT:
    case KIND_NO_REAL_POINTS:
      // Nothing to draw.
      return;
    case KIND_CROSSING_LINES:
    case KIND_PARALLEL_LINES:
      // Drawn as two lines.
      addClippedLine(conic.firstLine);
      addClippedLine(conic.secondLine);
      return;
    case KIND_LINE:
    case KIND_DOUBLE_LINE:
      // Drawn as a single line.
      addClippedLine(conic.firstLine);
      return;
    case KIND_POINT:
      // Degenerate point.
      point[0] = conic.cx;
      point[1] = conic.cy;
      point[2] = 1.0;
      addPoint(point);
      return;
    // Otherwise collect the intersections with the clipping box.
    case KIND_ELLIPSE:
      collectEllipseEvents(conic);
      break;
    case KIND_HYPERBOLA:
      collectHyperbolaEvents(conic);
      break;
    case KIND_PARABOLA:
      collectParabolaEvents(conic);
      break;
    }

    // Sort the events by parameter, then record at each event which
    // edges of the clipping box the curve lies between: first sweeping
    // forward through the list, then backward from its end.
    sortEvents(0, eventCount);

    accumFlags = 0;
    for (int i = 0; i < eventCount; i++) {
      switch (events[i].kind) {
      case FLAG_LOW_A:
        // Each edge pair keeps only its latest crossing, so a second crossing of the same pair
        // replaces the first.
        accumFlags = (accumFlags & ~MASK_LOW) | FLAG_LOW_A;
        break;
      case FLAG_LOW_B:
        accumFlags = (accumFlags & ~MASK_LOW) | FLAG_LOW_B;
        break;
      case FLAG_MID_A:
        accumFlags = (accumFlags & ~MASK_MID) | FLAG_MID_A;
        break;
      case FLAG_MID_B:
        accumFlags = (accumFlags & ~MASK_MID) | FLAG_MID_B;
        break;
      case FLAG_HIGH_A:
        accumFlags = (accumFlags & ~MASK_HIGH) | FLAG_HIGH_A;
        break;
      case FLAG_HIGH_B:
        accumFlags = (accumFlags & ~MASK_HIGH) | FLAG_HIGH_B;
        break;
      }
      events[i].flags = accumFlags;
    }
    for (int i = eventCount - 1; i >= 0; i--) {
      switch (events[i].kind) {
      case FLAG_LOW_A:
        accumFlags = (accumFlags & ~MASK_LOW) | FLAG_LOW_B;
        break;
      case FLAG_LOW_B:
        accumFlags = (accumFlags & ~MASK_LOW) | FLAG_LOW_A;
        break;
      case FLAG_MID_A:
        accumFlags = (accumFlags & ~MASK_MID) | FLAG_MID_B;
        break;
      case FLAG_MID_B:
        accumFlags = (accumFlags & ~MASK_MID) | FLAG_MID_A;
        break;
      case FLAG_HIGH_A:
        accumFlags = (accumFlags & ~MASK_HIGH) | FLAG_HIGH_B;
        break;
      case FLAG_HIGH_B:
        accumFlags = (accumFlags & ~MASK_HIGH) | FLAG_HIGH_A;
        break;
      }
      if (i > 0) events[i - 1].flags = accumFlags;
    }

    // If the curve never crosses the vertical (or horizontal) edges of
    // the clipping box, decide from the conic's center whether it lies
    // between them.
    int holeId = 0;
    boolean haveHole = ((accumFlags & MASK_MID) == 0) ||
                       ((accumFlags & MASK_HIGH) == 0);
    if (haveHole) {
      if (conic.type == KIND_HYPERBOLA ||
          conic.type == KIND_PARABOLA) {
        return;
      }
      if ((accumFlags & MASK_MID) == 0) {
        if (conic.cx > xMin && conic.cx < xMax)
          holeId |= FLAG_MID_A;
        else
          return;
      }
      if ((accumFlags & MASK_HIGH) == 0) {
        if (conic.cy > yMin && conic.cy < yMax)
          holeId |= FLAG_HIGH_A;
        else
          return;
      }
      for (int i = 0; i < eventCount; i++) {
        events[i].flags |= holeId;
      }
    }

        // Add line segments where the curve lies in the clipping region.
        for (int i = 0; i < eventCount; i++) {
          if (events[i].flags != (FLAG_LOW_A | FLAG_MID_A | FLAG_HIGH_A)) continue;
          segment = addSegment(SampledCurve.KIND_TWO);
          switch (conic.type) {
          case KIND_HYPERBOLA:
            // For a hyperbola the arc is passed with its negative-parameter end first. The other
            // kinds are passed from the later event to the earlier one.
            if (events[i].param < 0) {
              subdivide(conic, segment, events[i].x, events[i].y,
              events[i + 1].x,
                        events[i + 1].y, true, 8,
              events[i].param,
                        events[i + 1].param);
            } else {
              subdivide(conic, segment, events[i + 1].x,
              events[i + 1].y,
                        events[i].x, events[i].y, true, 8,
              events[i + 1].param,
                        events[i].param);
            }
            break;
          case KIND_PARABOLA:
            subdivide(conic, segment, events[i + 1].x,
            events[i + 1].y,
                      events[i].x, events[i].y, true, 8,
            events[i + 1].param,
                      events[i].param);
            break;
          case KIND_ELLIPSE:
            subdivide(conic, segment, events[i + 1].x,
            events[i + 1].y,
                      events[i].x, events[i].y, true, 8,
            events[i + 1].param,
                      events[i].param);
            break;
          }
        }
  }

// Subdivide a conic section and add the approximation to the list
// being built.
  private void subdivide(Conic conic, SampledCurve segment,
                         double x1, double y1, double x2, double y2,
                         boolean first, int depth,
                         double param1,
                         double param2) {
    double x, y;
    double param = 0.0;

    double dx = x2 - x1;
    double dy = y2 - y1;
    double lenSq = dx * dx + dy * dy;
    double lineLength = Math.sqrt(lenSq);
    dx = dx / lineLength;
    dy = dy / lineLength;

    // The quadratic form of the conic, evaluated on the unit chord direction, gives the scale for
    // the point where the tangent is parallel to the chord. That point is the farthest from the
    // chord on that side of the center.
    double denom = conic.xxCoef * dx * dx + 2 * conic.xyCoef * dx * dy
            + conic.yyCoef * dy * dy;
    double delta = Math.sqrt(1.0 / conic.determinant / denom);

    if (conic.type != KIND_PARABOLA) {
      x = conic.cx + (conic.xyCoef * dx + conic.yyCoef * dy) * delta;
      y = conic.cy - (conic.xxCoef * dx + conic.xyCoef * dy) * delta;
      // Find the curve parameter closest to the estimated point.
      param = findClosestParam(x, y, conic);
    } else { // Building an approximation for a parabola.
      // For a parabola the split point is found directly, by projecting the chord midpoint's
      // offset from the vertex onto the direction (ay, -ax).
      double subdivParam = (conic.ay * (conic.cx - 0.5 * (x1 + x2)) -
                            conic.ax * (conic.cy - 0.5 * (y1 + y2))) /
                            (conic.ax * conic.ax + conic.ay * conic.ay);
      PointD newPoint = curvePoint(subdivParam, conic);
      x = newPoint.x;
      y = newPoint.y;
      param = subdivParam;
    }
    // Distance of the new point from the chord's midpoint, across the chord.
    double deviation = Math.abs((y - 0.5 * (y1 + y2)) * dx -
                                (x - 0.5 * (x1 + x2)) * dy);
    // Any one of these stops the recursion: the curve is flat enough, the chord is shorter than
    // tolerance, or the depth is used up. Each of these emits the split point, so every leaf adds
    // at least two points.
    if (deviation < tolerance || lineLength < tolerance || depth <= 0) {
      if (first) segment.addPoint(x1, y1, param1);
      segment.addPoint(x, y, param);
      segment.addPoint(x2, y2, param2);
      return;
    }

    // Subdivide both halves.
    subdivide(conic, segment, x1, y1, x, y, first, depth - 1, param1, param);
    subdivide(conic, segment, x, y, x2, y2, false, depth - 1, param, param2);
  }

  // Sort events in order of increasing intersection parameter.
  private void sortEvents(int base, int count) {
    if (count <= 1) return;
    Event temp = events[base];
    double pivot = temp.param;
    int i = base + 1, j = count + base - 1;
    while (true) {
      while ((i <= j) && (events[i].param <= pivot)) i++;
      while ((i <= j) && (events[j].param > pivot)) j--;
      if (i <= j) {
        if (i != j) {
          Event swapTemp = events[i];
          events[i] = events[j];
          events[j] = swapTemp;
        }
        if (++i > --j) break;
      } else
        break;
    }
    if (j != base) {
      events[base] = events[j];
      events[j] = temp;
    }
    sortEvents(base, j - base);
    sortEvents(i, count - (j - base) - 1);
  }

  // Find all possible ellipse intersection events and add them to
  // the list.
  private void collectEllipseEvents(Conic conic) {
    double root;
    double roots[] = new double[2];
    int count;
    Event event;

        // Find curve intersections with the four lines that make up the
        // boundary of the clipping region and add them to the list.
    eventCount = 0;

    // Sentinel events at the ends of the parameter range.
    event = new Event(-Double.MAX_VALUE, FLAG_LOW_A, conic.cx - conic.ax, conic.cy - conic.ay);
    events[eventCount++] = event;
    event = new Event(-Double.MIN_VALUE, FLAG_LOW_B, conic.cx + conic.ax, conic.cy + conic.ay);
    events[eventCount++] = event;
    event = new Event(Double.MIN_VALUE, FLAG_LOW_A, conic.cx + conic.ax, conic.cy + conic.ay);
    events[eventCount++] = event;
    event = new Event(Double.MAX_VALUE, FLAG_LOW_B, conic.cx - conic.ax, conic.cy - conic.ay);
    events[eventCount++] = event;

    // Find points where curve crosses edges of clipping box.
    double dx = conic.cx - xMin;
    count = solveQuadratic(dx - conic.ax, 2.0 * conic.bx,
                           dx + conic.ax, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double y, vx;
        if (Math.abs(root) <= 1.0) {
          y = conic.cy - conic.ay + 2.0 * (conic.ay +
                                              root * conic.by) / (1.0 + root * root);
          vx = -2 * root * conic.ax + (1 - root * root) * conic.bx;
        } else {
          // For |root| > 1 the point is computed from -1/root. This stays bounded as root grows
          // and describes the same point of the rational parametrization.
          double root0 = -1.0 / root;
          y = conic.cy + conic.ay + -2.0 * (conic.ay + root0 *
                                               conic.by) / (1.0 + root0 * root0);
          vx = 2 * root0 * conic.ax - (1 - root0 * root0) * conic.bx;
        }
        // The sign of the x velocity at the crossing tells whether the curve is entering the box
        // across xMin (A) or leaving it (B). At xMax the meaning is reversed.
        if (vx > 0.0) {
          event = new Event(root, FLAG_MID_A, xMin, y);
        } else {
          event = new Event(root, FLAG_MID_B, xMin, y);
        }
        events[eventCount++] = event;
      }
    }
    dx = conic.cx - xMax;
    count = solveQuadratic(dx - conic.ax, 2.0 * conic.bx,
                           dx + conic.ax, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double y, vx;
        if (Math.abs(root) <= 1.0) {
          y = conic.cy - conic.ay + 2.0 * (conic.ay +
                                              root * conic.by) / (1.0 + root * root);
          vx = -2 * root * conic.ax + (1 - root * root) * conic.bx;
        } else {
          double root0 = -1.0 / root;
          y = conic.cy + conic.ay + -2.0 * (conic.ay + root0 *
                                               conic.by) / (1.0 + root0 * root0);
          vx = 2 * root0 * conic.ax - (1 - root0 * root0) * conic.bx;
        }
        if (vx > 0.0) {
          event = new Event(root, FLAG_MID_B, xMax, y);
        } else {
          event = new Event(root, FLAG_MID_A, xMax, y);
        }
        events[eventCount++] = event;
      }
    }
    double dy = conic.cy - yMin;
    count = solveQuadratic(dy - conic.ay, 2.0 * conic.by,
                           dy + conic.ay, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double x, vy;
        if (Math.abs(root) <= 1.0) {
          x = conic.cx - conic.ax + 2.0 * (conic.ax +
                                              root * conic.bx) / (1.0 + root * root);
          vy = -2 * root * conic.ay + (1 - root * root) * conic.by;
        } else {
          double root0 = -1.0 / root;
          x = conic.cx + conic.ax + -2.0 * (conic.ax + root0 *
                                               conic.bx) / (1.0 + root0 * root0);
          vy = 2 * root0 * conic.ay - (1 - root0 * root0) * conic.by;
        }
        if (vy > 0.0) {
          event = new Event(root, FLAG_HIGH_A, x, yMin);
        } else {
          event = new Event(root, FLAG_HIGH_B, x, yMin);
        }
        events[eventCount++] = event;
      }
    }
    dy = conic.cy - yMax;
    count = solveQuadratic(dy - conic.ay, 2.0 * conic.by,
                           dy + conic.ay, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double x, vy;
        if (Math.abs(root) <= 1.0) {
          x = conic.cx - conic.ax + 2.0 * (conic.ax +
                                              root * conic.bx) / (1.0 + root * root);
          vy = -2 * root * conic.ay + (1 - root * root) * conic.by;
        } else {
          double root0 = -1.0 / root;
          x = conic.cx + conic.ax + -2.0 * (conic.ax + root0 *
                                               conic.bx) / (1.0 + root0 * root0);
          vy = 2 * root0 * conic.ay - (1 - root0 * root0) * conic.by;
        }
        if (vy > 0.0) {
          event = new Event(root, FLAG_HIGH_B, x, yMax);
        } else {
          event = new Event(root, FLAG_HIGH_A, x, yMax);
        }
        events[eventCount++] = event;
      }
    }
  }

  // Find all possible hyperbola intersection events and add them to the
  // list.
  private void collectHyperbolaEvents(Conic conic) {
    double root;
    double roots[] = new double[2];
    int count;
    Event event;

        // Find curve intersections with the four lines that make up the
        // boundary of the clipping region and add them to the list.
    eventCount = 0;
    double maxRoot = 1.0 / epsilon;

    // Sentinel events at the ends and the middle of the parameter range.
    event = new Event(-Double.MAX_VALUE, FLAG_LOW_A);
    events[eventCount++] = event;
    event = new Event(-Double.MIN_VALUE, FLAG_LOW_B);
    events[eventCount++] = event;
    event = new Event(Double.MIN_VALUE, FLAG_LOW_A);
    events[eventCount++] = event;
    event = new Event(Double.MAX_VALUE, FLAG_LOW_B);
    events[eventCount++] = event;

    // Find points where curve crosses edges of clipping box.
    double dx = conic.cx - xMin;
    count = solveQuadratic(conic.ax, dx, conic.bx, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double t = Math.abs(root);
        double vx = -root * dx - 2.0 * conic.bx;
        if (vx > 0.0) {
          event = new Event(root, FLAG_MID_A);
        } else {
          event = new Event(root, FLAG_MID_B);
        }
        // A coordinate is stored only for a root whose magnitude is between epsilon and 1/epsilon,
        // where the conic.by / root term is usable.
        if (t > epsilon && t < maxRoot) {
          event.x = xMin;
          event.y = conic.cy + conic.ay * root + conic.by / root;
        }
        events[eventCount++] = event;
      }
    }
    dx = conic.cx - xMax;
    count = solveQuadratic(conic.ax, dx, conic.bx, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double t = Math.abs(root);
        double vx = -root * dx - 2.0 * conic.bx;
        if (vx > 0.0) {
          event = new Event(root, FLAG_MID_B);
        } else {
          event = new Event(root, FLAG_MID_A);
        }
        if (t > epsilon && t < maxRoot) {
          event.x = xMax;
          event.y = conic.cy + conic.ay * root + conic.by / root;
        }
        events[eventCount++] = event;
      }
    }
    double dy = conic.cy - yMin;
    count = solveQuadratic(conic.ay, dy, conic.by, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double t = Math.abs(root);
        double vy = -root * dy - 2.0 * conic.by;
        if (vy > 0.0) {
          event = new Event(root, FLAG_HIGH_A);
        } else {
          event = new Event(root, FLAG_HIGH_B);
        }
        if (t > epsilon && t < maxRoot) {
          event.y = yMin;
          event.x = conic.cx + conic.ax * root + conic.bx / root;
        }
        events[eventCount++] = event;
      }
    }
    dy = conic.cy - yMax;
    count = solveQuadratic(conic.ay, dy, conic.by, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double t = Math.abs(root);
        double vy = -root * dy - 2.0 * conic.by;
        if (vy > 0.0) {
          event = new Event(root, FLAG_HIGH_B);
        } else {
          event = new Event(root, FLAG_HIGH_A);
        }
        if (t > epsilon && t < maxRoot) {
          event.y = yMax;
          event.x = conic.cx + conic.ax * root + conic.bx / root;
        }
        events[eventCount++] = event;
      }
    }
  }

  // Find all possible parabola intersection events and add them to
  // the list.
  private void collectParabolaEvents(Conic conic) {
    double root;
    double roots[] = new double[2];
    int count;
    Event event;

    // Find curve intersections with the four lines that make up the
    // boundary of the clipping region and add them to the list.
    eventCount = 0;

    // Sentinel events at the ends of the parameter range.
    event = new Event(-Double.MAX_VALUE, FLAG_LOW_A);
    events[eventCount++] = event;
    event = new Event(Double.MAX_VALUE, FLAG_LOW_B);
    events[eventCount++] = event;

    // Find points where curve crosses edges of clipping box.
    count = solveQuadratic(conic.scale * conic.ax, conic.bx,
                           conic.cx - xMin, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double vx = 2.0 * root * conic.scale * conic.ax + conic.bx;
        if (vx > 0.0) {
          event = new Event(root, FLAG_MID_A, xMin, conic.cy +
          root * (root * conic.scale * conic.ay + conic.by));
        } else {
          event = new Event(root, FLAG_MID_B, xMin, conic.cy +
          root * (root * conic.scale * conic.ay + conic.by));
        }
        events[eventCount++] = event;
      }
    }
    count = solveQuadratic(conic.scale * conic.ax, conic.bx,
                           conic.cx - xMax, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double vx = 2.0 * root * conic.scale * conic.ax + conic.bx;
        if (vx > 0.0) {
          event = new Event(root, FLAG_MID_B, xMax, conic.cy +
          root * (root * conic.scale * conic.ay + conic.by));
        } else {
          event = new Event(root, FLAG_MID_A, xMax, conic.cy +
          root * (root * conic.scale * conic.ay + conic.by));
        }
        events[eventCount++] = event;
      }
    }
    count = solveQuadratic(conic.scale * conic.ay, conic.by,
                           conic.cy - yMin, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double vy = 2.0 * root * conic.scale * conic.ay + conic.by;
        if (vy > 0.0) {
          event = new Event(root, FLAG_HIGH_A, conic.cx +
          root * (root * conic.scale * conic.ax + conic.bx), yMin);
        } else {
          event = new Event(root, FLAG_HIGH_B, conic.cx +
          root * (root * conic.scale * conic.ax + conic.bx), yMin);
        }
        events[eventCount++] = event;
      }
    }
    count = solveQuadratic(conic.scale * conic.ay, conic.by,
                           conic.cy - yMax, roots);
    if (count == 2) {
      for (int i = 0; i < count; i++) {
        root = roots[i];
        double vy = 2.0 * root * conic.scale * conic.ay + conic.by;
        if (vy > 0.0) {
          event = new Event(root, FLAG_HIGH_B, conic.cx +
          root * (root * conic.scale * conic.ax + conic.bx), yMax);
        } else {
          event = new Event(root, FLAG_HIGH_A, conic.cx +
          root * (root * conic.scale * conic.ax + conic.bx), yMax);
        }
        events[eventCount++] = event;
      }
    }
  }

  // An Event stores a single intersection event with an edge of the
  // clipping box.
  private class Event {
    // Parameter of curve intersection.
    public double param;
    // Edge flag of the event.
    public int kind;
    // Coordinates of the intersection.
    public double x;
    public double y;
    // Accumulated edge crossing state.
    public int flags;
    public Event(double param, int kind) {
      this.param = param;
      this.kind = kind;
    }
    public Event(double param, int kind, double x, double y) {
      this.param = param;
      this.kind = kind;
      this.x = x;
      this.y = y;
    }
  };
}
