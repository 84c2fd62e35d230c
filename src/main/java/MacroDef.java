import java.util.Vector;

// A macro definition. Its definition vector holds one chunk of six
// entries per variant: the first is the number of initial objects,
// the fifth the number of sub-elements to insert for each initial
// object, the sixth the type names of the initial objects.
class MacroDef {
  Vector definition;
  String name;
  String displayName = "";
  
  /**
   * Resized per variant in applyMacro. matchObjects needs at least length entries.
   */
  private int [] matchIndex = new int [0];
  
  public MacroDef (String name, Vector definition) {
       this.name = name;
       this.definition = definition;
	}
  public MacroDef (String name, Vector definition, String displayName) {
       this(name, definition);
       // The display name "no name" leaves displayName empty.
       if (!displayName.equals("no name")) this.displayName = displayName;
    }

  /**
   * Assigns each expected type i to the first still unassigned element j that fits it, storing
   * matchIndex[j] = i. Returns false as soon as one type has no candidate.
   */
  private boolean matchObjects (CabriJava parent, Vector objectType, int length) {
  	for (int i = 0; i < length; i++) matchIndex [i] = -1;
  	for (int i = 0; i < length; i++) {
  	  String z = (String) objectType.elementAt(i);
  	  // Spaces become underscores, so "regular polygon" is compared as "regular_polygon".
  	  while (z.lastIndexOf(" ") != -1)
  	   z = z.substring(0, z.lastIndexOf(" ")) + "_" + z.substring(z.lastIndexOf(" ")+1, z.length());
  	  int j = 0;
  	  for (j = 0; j < length; j++)
  	  if (!(matchIndex [j] != -1) && ((z.equals(((CurveBase) parent.macroElements.elementAt(j)).typeName)) ||
  	  	(z.equals("conic") && (((CurveBase) parent.macroElements.elementAt(j)).typeName.indexOf("ellipse") != -1 || 
  	  	    (((CurveBase) parent.macroElements.elementAt(j)).typeName.indexOf("hyperbola") != -1) || 
  	  	    (((CurveBase) parent.macroElements.elementAt(j)).typeName.equals("parabola")))) ||
  	    (z.equals("polygon") && ((CurveBase) parent.macroElements.elementAt(j)).typeName.indexOf("polygon") != -1) ||
  	    (z.equals("segment") && 
  	    ( (((CurveBase) parent.macroElements.elementAt(j)).typeName.equals("triangle")) ||
	  	     (((((CurveBase) parent.macroElements.elementAt(j)).typeName.equals("polygon")) ||
	         (((CurveBase) parent.macroElements.elementAt(j)).typeName.equals("regular_polygon"))) &&
	         ((Integer)parent.macroArgs.elementAt(j)).intValue() > 65535)))))
  	      {
  	  	matchIndex [j] = i;
  	  	// Pushes j past length to leave the loop; only an unmatched type leaves j equal to length.
  	  	j = length + 2;
  	  }
  	  if (j == length) return false;
  	}
  	return true;
  }

  public int applyMacro(CabriJava parent) {   // returns the offset of the matching variant, -1 if none
  	int size = -1;
        int i = 0;
  	Vector objectType = null, dummyVector = null;
  	int numObjects = 0;

     // The chosen variant is the first whose object count equals macroElements.size() and whose
     // types all match. size holds its offset 6*i.
     while (i < definition.size()/6) {
     	int numDefined = Integer.parseInt((String)definition.elementAt(6*i));
     	if (numDefined == parent.macroElements.size()) {
     		numObjects = numDefined;
     		matchIndex = new int[numObjects];
     		for (int j=0; j<numObjects;j++) matchIndex [j] = -1;
     		if (matchObjects (parent, (Vector) definition.elementAt(6*i+5), numObjects))
     		   {size = 6*i; i = definition.size();}
     	}
     	i++;
     }

  	if (size == -1) {
  		System.out.println("Incorrect macro call : initial objects types not found in macro definition");
  		return size;
  	}
  	else {
  	  if (numObjects > 1) {
    
  	  	// Element j moves to slot matchIndex[j]; the clones keep the originals readable while
  	  	// slots are overwritten.
  	  	Vector dummyVector1 = (Vector) parent.macroElements.clone();
  	  	Vector dummyVector2 = (Vector) parent.macroArgs.clone();
  	  	for (int j = 0; j < numObjects; j++) {
  	  		CurveBase el = (CurveBase) dummyVector1.elementAt(j);
  	  		parent.macroElements.setElementAt(el, matchIndex [j]);
  	  		Integer ar = (Integer) dummyVector2.elementAt(j);
  	  		parent.macroArgs.setElementAt(ar, matchIndex [j]);
  	  	}
  	  }
  	  int j = 0;
      objectType = (Vector) definition.elementAt(size+5);
       dummyVector = (Vector) definition.elementAt(size+4); // sub-elements per object
  	  for (int i1 = 0; i1 < numObjects; i1++) {
  		CurveBase el = (CurveBase) parent.macroElements.elementAt(j);
  		String z = (String) objectType.elementAt(i1);
  		int ex = 0;
                String arr = ((CurveBase) parent.macroElements.elementAt(j)).typeName;
  		// For an argument of 128 or more whose element differs from a non-conic expected type, the
  		// high 16 bits give a start side: 0x30000 gives ex = 2.
  		if ((((Integer) (parent.macroArgs.elementAt(j))).intValue() >=128) &&
  	            (!arr.equals(z)) && !z.equals("conic")) 
                    ex = (((Integer)(parent.macroArgs.elementAt(j))).intValue() >> 16) -1;
  	  	int gfillMode = el.childCount;
  	  	int duplicate = ((Integer) dummyVector.elementAt(i1)).intValue();
  	  	if (gfillMode > 0) {
  	  	  // Sides children[(i3+ex) % childCount] are inserted before the element. With childCount 4,
  	  	  // ex 2 and duplicate 2, sides 2 then 3 precede it, and j skips past them and the
  	  	  // element.
  	  	  for (int i3 = 0; i3 < duplicate; i3++) {
  	  	     CurveBase rf = (CurveBase) parent.macroElements.elementAt(j);
  	  	     parent.macroElements.insertElementAt(rf.children[(i3+ex)%(gfillMode)], j);
  	  	     parent.macroArgs.insertElementAt(new Integer(parent.elements.indexOf(rf.children[(i3+ex)%(gfillMode)])), j);
  	  	     j++;
  	  	  }
  	  	}
        j++;
  	  }
  	  
  	}
  	return size;
   }
}
