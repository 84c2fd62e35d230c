import java.util.Vector;

/**
 * Global registry letting an edge find the tracer registered for its paired branch by curve pair
 * and key.
 */
public class BranchTracer
{
   /**
    * Shared by all instances and only appended to, so indices returned by register stay valid.
    */
   static Vector registry = new Vector();
   Point2 owner;
   CurveBase first;
   CurveBase second;
   long key;

   public BranchTracer(Point2 owner, CurveBase first, CurveBase second, long key)
   {
      this.owner = owner;
      this.first = first;
      this.second = second;
      this.key = key;
   }
   
   // Index of a registered tracer with the same pair of curves (either order) and key, or -1
   public int findIndex()
   {
      BranchTracer indexWalk;
      int result = -1;

      for (int index=0; index<registry.size(); ++index)
      {
         indexWalk = (BranchTracer) registry.elementAt(index);
         if (((first == indexWalk.first && second == indexWalk.second) ||
              (first == indexWalk.second && second == indexWalk.first)) && key == indexWalk.key)
         {
            result = index;
            break;
         }
      }
      return result;
   }
   
   public int register()
   {
      registry.addElement(this);
      // Returns the new tracer's position, usable later with pointAt.
      return registry.size() - 1;
   }
   
   // Owner point of the tracer registered at index, or null
   public Point2 pointAt(int index)
   {
      if (index < 0 || index >= registry.size())
         return null;
      else
         return ((BranchTracer)registry.elementAt(index)).owner;
   }
} // end class BranchTracer
