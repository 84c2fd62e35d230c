/**
 * Intersection point of two three-point arcs, valid while it lies on both arcs.
 * Unless told to skip tracing, each instance registers a BranchTracer keyed by its own key so the
 * paired branch can find it.
 */
class CircleEdge extends IntersectionPoint4
{
   Circle circle1, circle2;
   boolean skipTrace;
   
   public CircleEdge(Circle circle1, Circle circle2, long key, boolean skip)
   {
      super(new Arc(circle1.center, circle1.radius), new Arc(circle2.center, circle2.radius), key);
      this.circle1 = circle1;
      this.circle2 = circle2;
      skipTrace = skip;
      if (circle1.isOnArc(posX, posY) && circle2.isOnArc(posX, posY))
         enabled = true;
      else
         enabled = false;

      // The index is kept from registration; registry entries are never removed, so it stays
      // stable.
      if (!skipTrace) tracerIndex = new BranchTracer(this, circle1, circle2, this.key).register();
   }

   // Same as above, also passing the point to avoid on to the base class
   public CircleEdge(Circle circle1, Circle circle2, long key, Point2 avoid, boolean skip)
   {
      super(new Arc(circle1.center, circle1.radius), new Arc(circle2.center, circle2.radius), key, avoid);
      this.circle1 = circle1;
      this.circle2 = circle2;
      skipTrace = skip;
      if (circle1.isOnArc(posX, posY) && circle2.isOnArc(posX, posY))
         enabled = true;
      else
         enabled = false;

      if (!skipTrace) tracerIndex = new BranchTracer(this, circle1, circle2, this.key).register();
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

         long siblingKey = 0;
         // Keys come in pairs differing only in the lowest bit, so 6 pairs with 7 and 7 with 6.
         if ((key % 2) == 0)
            siblingKey = key + 1;
         else
            siblingKey = key - 1;

         // Validity is sticky here: an edge that was invalid goes to the alternate-branch path
         // even if the point is back inside both circles.
         if (enabled && circle1.isOnArc(posX, posY) && circle2.isOnArc(posX, posY))
         {
            enabled = true;
            BranchTracer tracer = new BranchTracer(this, circle1, circle2, siblingKey);
            int traceIndex = tracer.findIndex();
            if (traceIndex != -1 && !skipTrace)
            {
               Point2 siblingPoint = tracer.pointAt(traceIndex);
               // If the paired branch sits on the same point within 0.0001, it is marked invalid
               // so only one of the two shows a coincident point.
               if (siblingPoint.enabled && Math.abs(siblingPoint.posX - posX) < 0.0001 && Math.abs(siblingPoint.posY - posY) < 0.0001)
                  siblingPoint.enabled = false;
            }
         }
         else // Trace alternate branch
         {
            // evenChoice and avoid are changed only for the recomputation and restored afterwards,
            // so the caller's state is unchanged.
            boolean savedChoice = evenChoice;
            Point2 savedAvoid = avoid;
            evenChoice = !evenChoice;
            enabled = false;
            int traceIndex = new BranchTracer(this, circle1, circle2, siblingKey).findIndex();
            // The flipped recompute runs only when no paired tracer is registered or tracing is
            // skipped; otherwise the paired edge owns that branch.
            if (traceIndex == -1 || skipTrace)
            {
               avoid = null;
               computeIntersection();
               avoid = savedAvoid;
            }
            evenChoice = savedChoice;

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
