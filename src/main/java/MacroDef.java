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
  	  String expectedType = (String) objectType.elementAt(i);
  	  // Spaces become underscores, so "regular polygon" is compared as "regular_polygon".
  	  while (expectedType.lastIndexOf(" ") != -1)
  	   expectedType = expectedType.substring(0, expectedType.lastIndexOf(" ")) + "_" + expectedType.substring(expectedType.lastIndexOf(" ")+1, expectedType.length());
  	  int j = 0;
  	  for (j = 0; j < length; j++)
  	  if (!(matchIndex [j] != -1) && ((expectedType.equals(((CurveBase) parent.macroElements.elementAt(j)).typeName)) ||
  	  	(expectedType.equals("conic") && (((CurveBase) parent.macroElements.elementAt(j)).typeName.indexOf("ellipse") != -1 || 
  	  	    (((CurveBase) parent.macroElements.elementAt(j)).typeName.indexOf("hyperbola") != -1) || 
  	  	    (((CurveBase) parent.macroElements.elementAt(j)).typeName.equals("parabola")))) ||
  	    (expectedType.equals("polygon") && ((CurveBase) parent.macroElements.elementAt(j)).typeName.indexOf("polygon") != -1) ||
  	    (expectedType.equals("segment") && 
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
  	int offset = -1;
        int i = 0;
  	Vector objectType = null, subElementCounts = null;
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
     		   {offset = 6*i; i = definition.size();}
     	}
     	i++;
     }

  	if (offset == -1) {
  		System.out.println("Incorrect macro call : initial objects types not found in macro definition");
  		return offset;
  	}
  	else {
  	  if (numObjects > 1) {
    
  	  	// Element j moves to slot matchIndex[j]; the clones keep the originals readable while
  	  	// slots are overwritten.
  	  	Vector oldElements = (Vector) parent.macroElements.clone();
  	  	Vector oldArgs = (Vector) parent.macroArgs.clone();
  	  	for (int j = 0; j < numObjects; j++) {
  	  		CurveBase el = (CurveBase) oldElements.elementAt(j);
  	  		parent.macroElements.setElementAt(el, matchIndex [j]);
  	  		Integer ar = (Integer) oldArgs.elementAt(j);
  	  		parent.macroArgs.setElementAt(ar, matchIndex [j]);
  	  	}
  	  }
  	  int j = 0;
      objectType = (Vector) definition.elementAt(offset+5);
       subElementCounts = (Vector) definition.elementAt(offset+4); // sub-elements per object
  	  for (int i1 = 0; i1 < numObjects; i1++) {
  		CurveBase el = (CurveBase) parent.macroElements.elementAt(j);
  		String expectedType = (String) objectType.elementAt(i1);
  		int startIndex = 0;
                String actualType = ((CurveBase) parent.macroElements.elementAt(j)).typeName;
  		// For an argument of 128 or more whose element differs from a non-conic expected type, the
  		// high 16 bits give a start child: 0x30000 gives startIndex = 2.
  		if ((((Integer) (parent.macroArgs.elementAt(j))).intValue() >=128) &&
  	            (!actualType.equals(expectedType)) && !expectedType.equals("conic")) 
                    startIndex = (((Integer)(parent.macroArgs.elementAt(j))).intValue() >> 16) -1;
  	  	int childCount = el.childCount;
  	  	int insertCount = ((Integer) subElementCounts.elementAt(i1)).intValue();
  	  	if (childCount > 0) {
  	  	  // Children children[(i3+startIndex) % childCount] are inserted before the element. With
  	  	  // childCount 4, startIndex 2 and insertCount 2, children 2 then 3 precede it, and j skips past them and the
  	  	  // element.
  	  	  for (int i3 = 0; i3 < insertCount; i3++) {
  	  	     CurveBase rf = (CurveBase) parent.macroElements.elementAt(j);
  	  	     parent.macroElements.insertElementAt(rf.children[(i3+startIndex)%(childCount)], j);
  	  	     parent.macroArgs.insertElementAt(new Integer(parent.elements.indexOf(rf.children[(i3+startIndex)%(childCount)])), j);
  	  	     j++;
  	  	  }
  	  	}
        j++;
  	  }
  	  
  	}
  	return offset;
   }
}
