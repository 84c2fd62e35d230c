/**
 * Edge between the centres of two circles, valid while the edge's point lies inside both circles.
 * Unless told to skip tracing, each instance registers a BranchTracer keyed by its own key so the
 * paired branch can find it.
 */
class CircleEdge extends Edge
{
   Circle circle1, circle2;
   boolean skipTrace;
   
   public CircleEdge(Circle circle1, Circle circle2, long key, boolean ignoreVertex)
   {
      super(new Arc(circle1.centerX, circle1.centerY), new Arc(circle2.centerX, circle2.centerY), key);
      this.circle1 = circle1;
      this.circle2 = circle2;
      skipTrace = ignoreVertex;
      if (circle1.containsPoint(x, y) && circle2.containsPoint(x, y))
         valid = true;
      else
         valid = false;

      // The index is kept from registration; registry entries are never removed, so it stays
      // stable.
      if (!skipTrace) traceIndex = new BranchTracer(this, circle1, circle2, this.key).register();
   }

   // Same as above, also passing an existing point on to the base edge
   public CircleEdge(Circle circle1, Circle circle2, long key, Point2 copyPoint, boolean ignoreVertex)
   {
      super(new Arc(circle1.centerX, circle1.centerY), new Arc(circle2.centerX, circle2.centerY), key, copyPoint);
      this.circle1 = circle1;
      this.circle2 = circle2;
      skipTrace = ignoreVertex;
      if (circle1.containsPoint(x, y) && circle2.containsPoint(x, y))
         valid = true;
      else
         valid = false;

      if (!skipTrace) traceIndex = new BranchTracer(this, circle1, circle2, this.key).register();
   }

   /**
    * Follows the circle centres. When either circle is invalid the edge goes invalid without
    * moving.
    */
   public void update()
   {
      if (circle1.valid && circle2.valid)
      {
         start.x = circle1.centerX;
         start.y = circle1.centerY;
         end.x = circle2.centerX;
         end.y = circle2.centerY;
         updateSegments();

         long pendKey = 0;
         // Keys come in pairs differing only in the lowest bit, so 6 pairs with 7 and 7 with 6.
         if ((key % 2) == 0)
            pendKey = key + 1;
         else
            pendKey = key - 1;

         // Validity is sticky here: an edge that was invalid goes to the alternate-branch path
         // even if the point is back inside both circles.
         if (valid && circle1.containsPoint(x, y) && circle2.containsPoint(x, y))
         {
            valid = true;
            BranchTracer tracer = new BranchTracer(this, circle1, circle2, pendKey);
            int traceIndex = tracer.indexOf();
            if (traceIndex != -1 && !skipTrace)
            {
               Point2 pendPt = tracer.pointAt(traceIndex);
               // If the paired branch sits on the same point within 0.0001, it is marked invalid
               // so only one of the two shows a coincident point.
               if (pendPt.valid && Math.abs(pendPt.x - x) < 0.0001 && Math.abs(pendPt.y - y) < 0.0001)
                  pendPt.valid = false;
            }
         }
         else // Trace alternate branch
         {
            // Flipped and pending are changed only for the recomputation and restored afterwards,
            // so the caller's state is unchanged.
            boolean holdBool = flipped;
            Point2 holdPoint = pending;
            flipped = !flipped;
            valid = false;
            int traceIndex = new BranchTracer(this, circle1, circle2, pendKey).indexOf();
            // The flipped recompute runs only when no paired tracer is registered or tracing is
            // skipped; otherwise the paired edge owns that branch.
            if (traceIndex == -1 || skipTrace)
            {
               pending = null;
               updateSegments();
               pending = holdPoint;
            }
            flipped = holdBool;

            // Becomes valid only when this edge produced the alternate branch itself and the
            // recomputed point lies inside both circles.
            if (!(traceIndex != -1 && !skipTrace) && valid && circle1.containsPoint(x, y) && circle2.containsPoint(x, y))
               valid = true;
            else
               valid = false;
         }
      }
      else
      {
         valid = false;
      }
   }

}
