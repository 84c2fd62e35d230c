/**
 * Intersection point of a side of one polygon with a side of another
 * polygon.
 */
class SideLocus extends IntersectionPoint2 {

  /** First polygon. */
  Polygon polygonA;
  /** Second polygon. */
  Polygon polygonB;
  /** Start vertex index of the side of the first polygon. */
  int indexA;
  /** Start vertex index of the side of the second polygon. */
  int indexB;

  /**
   * Side locus constructor.
   * Creates a segment for each of the two polygon sides.
   * @param a Polygon number one.
   * @param b Polygon number two.
   * @param i Vertex index of side number one.
   * @param j Vertex index of side number two.
   */
  public SideLocus(Polygon a, Polygon b, int i, int j) {
    super();
    movable = false;
    polygonA = a;
    polygonB = b;
    indexA = i;
    indexB = j;
    // Side i runs from vertex i to vertex i + 1, wrapping to vertex 0. With 4 vertices, i = 3
    // joins vertices 3 and 0. i and j must be valid vertex indices.
    lineA = new Segment(a.vertices[i],
                        a.vertices[(i + 1) % a.vertices.length]);
    lineB = new Segment(b.vertices[j],
                        b.vertices[(j + 1) % b.vertices.length]);
  }

  /** Recompute the intersection of the two sides. */
  @Override
  public void reset() {
    // Intersections are computed only when both polygons are enabled.
    if (polygonA.enabled && polygonB.enabled) {
      enabled = true;
      intersect();
    }
    else enabled = false;
  }
}
