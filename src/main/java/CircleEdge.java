/**
 * Edge between the centres of two circles, valid while the edge's point lies inside both circles.
 * Unless told to skip tracing, each instance registers a BranchTracer keyed by its own key so the
 * paired branch can find it.
 */
class CircleEdge extends IntersectionPoint4
{
   Circle circle1, circle2;
   boolean skipTrace;
   
   public CircleEdge(Circle circle1, Circle circle2, long key, boolean ignoreVertex)
   {
      super(new Arc(circle1.center, circle1.radius), new Arc(circle2.center, circle2.radius), key);
      this.circle1 = circle1;
      this.circle2 = circle2;
      skipTrace = ignoreVertex;
      if (circle1.isOnArc(posX, posY) && circle2.isOnArc(posX, posY))
         enabled = true;
      else
         enabled = false;

      // The index is kept from registration; registry entries are never removed, so it stays
      // stable.
      if (!skipTrace) level = new BranchTracer(this, circle1, circle2, this.seed).trace();
   }

   // Same as above, also passing an existing point on to the base edge
   public CircleEdge(Circle circle1, Circle circle2, long key, Point2 copyPoint, boolean ignoreVertex)
   {
      super(new Arc(circle1.center, circle1.radius), new Arc(circle2.center, circle2.radius), key, copyPoint);
      this.circle1 = circle1;
      this.circle2 = circle2;
      skipTrace = ignoreVertex;
      if (circle1.isOnArc(posX, posY) && circle2.isOnArc(posX, posY))
         enabled = true;
      else
         enabled = false;

      if (!skipTrace) level = new BranchTracer(this, circle1, circle2, this.seed).trace();
   }

   /**
    * Follows the circle centres. When either circle is invalid the edge goes invalid without
    * moving.
    */
   public void reset()
   {
      if (circle1.enabled && circle2.enabled)
      {
         firstCircle.center = circle1.center;
         firstCircle.radius = circle1.radius;
         secondCircle.center = circle2.center;
         secondCircle.radius = circle2.radius;
         computeIntersection();

         long pendKey = 0;
         // Keys come in pairs differing only in the lowest bit, so 6 pairs with 7 and 7 with 6.
         if ((seed % 2) == 0)
            pendKey = seed + 1;
         else
            pendKey = seed - 1;

         // Validity is sticky here: an edge that was invalid goes to the alternate-branch path
         // even if the point is back inside both circles.
         if (enabled && circle1.isOnArc(posX, posY) && circle2.isOnArc(posX, posY))
         {
            enabled = true;
            BranchTracer tracer = new BranchTracer(this, circle1, circle2, pendKey);
            int traceIndex = tracer.findIndex();
            if (traceIndex != -1 && !skipTrace)
            {
               Point2 pendPt = tracer.pointAt(traceIndex);
               // If the paired branch sits on the same point within 0.0001, it is marked invalid
               // so only one of the two shows a coincident point.
               if (pendPt.enabled && Math.abs(pendPt.posX - posX) < 0.0001 && Math.abs(pendPt.posY - posY) < 0.0001)
                  pendPt.enabled = false;
            }
         }
         else // Trace alternate branch
         {
            // Flipped and pending are changed only for the recomputation and restored afterwards,
            // so the caller's state is unchanged.
            boolean holdBool = evenChoice;
            Point2 holdPoint = hintPoint;
            evenChoice = !evenChoice;
            enabled = false;
            int traceIndex = new BranchTracer(this, circle1, circle2, pendKey).findIndex();
            // The flipped recompute runs only when no paired tracer is registered or tracing is
            // skipped; otherwise the paired edge owns that branch.
            if (traceIndex == -1 || skipTrace)
            {
               hintPoint = null;
               computeIntersection();
               hintPoint = holdPoint;
            }
            evenChoice = holdBool;

            // Becomes valid only when this edge produced the alternate branch itself and the
            // recomputed point lies inside both circles.
            if (!(traceIndex != -1 && !skipTrace) && enabled && circle1.isOnArc(posX, posY) && circle2.isOnArc(posX, posY))
               enabled = true;
            else
               enabled = false;
         }
      }
      else
      {
         enabled = false;
      }
   }

}
