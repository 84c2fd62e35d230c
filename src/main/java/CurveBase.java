/*
 * Holds the shared state and do-nothing defaults for drawable figure objects, plus drawing helpers
 * that take coordinates relative to the figure and shift them by parent.originX and parent.originY
 * before calling Graphics. Subclasses override draw, containsPoint, drag, reset and similar
 * methods, and the defaults here draw nothing or return false. Straight lines follow one path:
 * drawFullLine or drawInfiniteLine pushes the ends far out, drawClipped trims them with clipLine
 * (Cohen-Sutherland, built on computeOutcode, overlaps and isTrivialAccept), and drawLine paints
 * the result, adding parallel copies for thickness. Every helper reads parent, so parent must be
 * set before any drawing.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

// Base class for graphical objects

public class CurveBase {

       /**
        * Supplies the origin offsets read by every draw helper and by clipLine; a null parent
        * makes them throw NullPointerException.
        */
       CabriJava parent;
    
       String typeName; // internal name of object
       boolean useLabel = false;
       String label = ""; // label for the figure
       int    styleIndex; // style value (GT % 16): marker shape, arcs, frame; for a Path the angle unit
       int    childCount = 0; // number of defining children (0 if none)
       CurveBase[] children; // defining children: center, points or vertices
       int    thickness;     // thickness of line drawn
       Color  color = Color.black;
       Color  fillColor = Color.white;
       
       boolean movable = true;
       boolean pinned = false;
       boolean enabled = true;
       boolean shown = true;
       boolean fillSet = false; // indicates that fill color has been set for this element
       boolean hidden = false;
       boolean traced = false;
       
      



       Handle labelHandle = null;

       boolean atInfinity = false;
       
       void setStyleIndex(int an_index) {
       	  styleIndex = an_index;
          }

       // color setting routine
       void setColor(Color aColor) {
       	  color = aColor;
          }
       
       void setThickness(int aThickness) {
       	 this.thickness = aThickness;
          }
       
       // graphical drawing methods
       
       void draw(Graphics g) {
          }
       
       void paintSelected(Graphics g, boolean showAllLabels) {
          }
		
	  boolean containsPoint(int x, int y, double radius) {
         return false;
          }
      
      boolean placePoint(Point2 p) {
     	 return false;
         }
      
      void projectPoint(double x, double y, Point2 p) {
         }

      void link(CurveBase p, long modifier) {
	  }
	  
      void drag(int oldX, int oldY, double newX, double newY) {
	  	  }
	  
      /**
       * Unless a subclass overrides this, a snapped drag behaves exactly like a plain drag.
       */
      void dragSnapped(int oldX, int oldY, double newX, double newY) {
      	  this.drag(oldX, oldY, newX, newY);
          }
      
      void reset() {
         } 

      /**
       * The text sits 5 pixels right of and 5 above (x, y); without a label, typeName is used as a
       * key into CabriJava.messages.
       */
      void drawHint(int x, int y, Graphics g, Dimension d, String uname) {
         g.setColor(color);
         if (useLabel)
            drawText(label,x+5,y-5,g);
         else
            drawText(CabriJava.messages.getString(typeName),x+5,y-5,g);
          }
      
     void drawConfused(int x, int y, Graphics g,
            Dimension d, String uname, int ex) {
         g.setColor(color);
         drawText(CabriJava.messages.getString("confused"),x+5,y-5,g);
          }
     
     public void setFillColor(Color aColor) {
         // fillSet tells an explicitly chosen fill apart from the white default.
         fillSet = true;
         fillColor = aColor;
         }

     public void drawArc(int x, int y, int w, int h,
     		int startAngle, int endAngle, Graphics gc) {
                                	
         gc.drawArc(x+parent.originX,y+parent.originY,w,h,
         startAngle,endAngle);
         
        }
     
      public void drawLine(int x1, int y1, int x2, int y2, Graphics gc) {
      	
          gc.drawLine(
			x1+parent.originX,y1+parent.originY,
                        x2+parent.originX,y2+parent.originY);
       
         }
	
	public void drawOval(int x, int y, int w, int h, Graphics gc) {
              
		              
         gc.drawOval(x+parent.originX,y+parent.originY,w,h);
       
         }
     
     public void drawRect(int x, int y, int w, int h, Graphics gc) {
         
  
    
         gc.drawRect(x+parent.originX,y+parent.originY,w,h);
        
         }
     
     public void drawText(String s, int x, int y, Graphics gc) {
        
         gc.drawString(s,x+parent.originX,y+parent.originY);    
         }
		 
		 public void fillOval(int x, int y, int w, int h, Graphics gc) {
              
		              
         gc.fillOval(x+parent.originX,y+parent.originY,w,h);
       
         }
     
     public void fillRect(int x, int y, int w, int h, Graphics gc) {
         
  
    
         gc.fillRect(x+parent.originX,y+parent.originY,w,h);
        
         }
	
	// Line clipping with outcodes (Cohen-Sutherland)

public boolean clipLine(Conic2 l, Rectangle clipR) {

	// Clips the segment held in l (first end x1, y1; second end x2, y2) to clipR and writes the
	// clipped ends back. Returns false when nothing
	// is visible. The work is done with the origin added.
	int left = clipR.x, top = clipR.y;
	int right = left + clipR.width, bottom = top + clipR.height;

	// swapped is a double used only as a 0/1 flag.
	double x1, y1, x2, y2, swapped = 0;
        boolean finish = false;
        boolean done = false;
	// Outcode slots: [0] below bottom (y > bottom), [1] above top, [2] right of right, [3] left of
	// left.
	boolean A[] = new boolean[4];
	boolean B[] = new boolean[4];

	// Ends are ordered by x for clipping, and swapped records a swap so the result goes back in the
	// caller's order.
	if (l.x1 > l.x2) {
		x1 = l.x2 + parent.originX;
		x2 = l.x1 + parent.originX;
		y1 = l.y2 + parent.originY;
		y2 = l.y1 + parent.originY;
        swapped = 1;
	}
	else {
		x1 = l.x1 + parent.originX;
		x2 = l.x2 + parent.originX;
		y1 = l.y1 + parent.originY;
		y2 = l.y2 + parent.originY;
	}
        double aux = 0;

        do {
		computeOutcode(x1, y1, A,  left, top, right, bottom);
		computeOutcode(x2, y2, B,  left, top, right, bottom);
		// When both ends lie outside the same edge, nothing can be visible, so the loop stops with
		// done still false.
		if (overlaps(A, B) == true)
            finish = true;
		else {
			done = isTrivialAccept(A, B);
            if (done) finish = true;
			else	{
				// If the first end is inside, the ends and their codes are exchanged, so the end
				// being moved is always an outside one.
				if ( !(A[0] || A[1] || A[2] || A[3]) ) {
					boolean aux2 [] = new boolean[4];
					aux = x1;
					x1 = x2;
					x2 = aux;
					aux = y1;
					y1 = y2;
					y2 = aux;
					for (int k = 0; k < 4; k++) {
						aux2[k] = A[k];
						A[k] = B[k];
						B[k] = aux2[k];
                    }
				}
				if (A[0] == true) {
					// Division is safe here: if both y values exceeded bottom, overlaps would have
					// ended the loop. For the ends (0,120) and (100,20) with bottom 100, x1 = 0 +
					// 100*(-20)/(-100) = 20, which moves that end to (20,100).
					x1 = x1 + (x2 - x1)*(bottom - y1)/(y2 - y1);
					y1 = bottom;
				}
				else if (A[1] == true) {
					x1 = x1 + (x2 - x1)*(top - y1)/(y2 -y1);
					y1 = top;
				}
				else if (A[2] == true) {
					y1 = y1 + (y2 - y1)*(right - x1)/(x2 - x1);
					x1 = right;
				}
				else if (A[3] == true) {
					y1 = y1 + (y2 - y1)*(left - x1)/(x2 - x1);
					x1 = left;
				}
			}
		}
	}
    while ((!finish));

	// The written-back ends still include the origin; drawClipped subtracts it.
	if (done) {
		if (swapped == 0) {
			l.x1 = x1;
			l.x2 = x2;
			l.y1 = y1;
			l.y2 = y2;
		}
		else {
			l.x1 = x2;
			l.x2 = x1;
			l.y1 = y2;
			l.y2 = y1;
		}
		return true;
	}
	else return false;
}

/**
 * Ends are relative to the figure origin. With clipping on, getClipBounds must return a rectangle,
 * and a segment that falls fully outside it draws nothing.
 */
public void drawClipped(double x1, double y1, double x2, double y2,
	int thickness, boolean clipping, Graphics gc) {

	if (clipping) {
	  Conic2 l = new Conic2(x1, y1, x2, y2);
          Rectangle clipR = gc.getClipBounds();
          if (!clipLine(l, clipR)) return;
          x1 = l.x1 - parent.originX;
          x2 = l.x2 - parent.originX;
          y1 = l.y1 - parent.originY;
          y2 = l.y2 - parent.originY;
        }

        this.drawLine((int) Math.round(x1),
                      (int) Math.round(y1),
                      (int) Math.round(x2),
                      (int) Math.round(y2), gc);
	// coefDir is |10·slope| rounded. Up to 10 (|slope| below about 1.05) the line counts as
	// shallow and copies are offset vertically, otherwise horizontally. For (0,0) to (10,5),
	// coefDir = 5, so my = 1.
	if (thickness > 1) {
          int mx = 0, my = 0, coefDir;
	  // A near-vertical line would divide by almost zero, so 100 forces horizontal offsets.
	  if (Math.abs(x2 - x1) < 1E-5) coefDir = 100;
	  else coefDir = (int) Math.abs(Math.round(10*(y2-y1)/(x2-x1)));
          if (coefDir <= 10) { mx = 0; my = 1; }
          else { mx = 1; my = 0; }
	  // Case 3 falls through into case 2, so thickness 3 draws five lines at offsets 0, ±1, ±2,
	  // thickness 2 draws three, and other values draw only the centre line.
	  switch (thickness) {
	    case 3: 
	      this.drawLine((int) Math.round(x1) + 2*mx,
                            (int) Math.round(y1) + 2*my,
                            (int) Math.round(x2) + 2*mx,
                            (int) Math.round(y2) + 2*my, gc);
	      this.drawLine((int) Math.round(x1) - 2*mx,
                            (int) Math.round(y1) - 2*my,
                            (int) Math.round(x2) - 2*mx,
                            (int) Math.round(y2) - 2*my, gc);
	    case 2:
	      this.drawLine((int) Math.round(x1) + mx,
                            (int) Math.round(y1) + my,
		            (int) Math.round(x2) + mx,
                            (int) Math.round(y2) + my, gc);
	      this.drawLine((int) Math.round(x1) - mx,
                            (int) Math.round(y1) - my,
		            (int) Math.round(x2) - mx,
                            (int) Math.round(y2) - my, gc);
	    default:
          }
	}
	}

/**
 * Thickness comes from concentric outlines: 2 adds rings 1 pixel inside and outside, 3 adds rings
 * at 2 pixels as well.
 */
public void drawThick(int x, int y, int w, int h, int thickness, Graphics gc) {
    
    this.drawOval(x, y, w, h, gc);
    if (thickness > 1) {
      this.drawOval(x+1, y+1, w-2, h-2, gc);	
      this.drawOval(x-1, y-1, w+2, h+2, gc);	
      }
    if (thickness > 2) {
      this.drawOval(x+2, y+2, w-4, h-4, gc);	
      this.drawOval(x-2, y-2, w+4, h+4, gc);	
      }
    }

/**
 * Draws the ray from (x1,y1) through (x2,y2): the second end moves away from the first by w times
 * the direction, with w chosen so one coordinate reaches Integer.MAX_VALUE. For (0,0) and (1,2), w
 * = 1073741822.5 and y2 becomes 2147483647.
 */
public void drawInfiniteLine(double x1, double y1, double x2, double y2,
	int thickness, Graphics gc) {

	double i = Integer.MAX_VALUE;
	double k = x1 - x2;
        double m = y1 - y2;
	double w = 0;
        
	// A direction that is almost horizontal or vertical would give a tiny divisor, so w is fixed
	// at Integer.MAX_VALUE instead.
	if (Math.abs(k) <= 0.01 || Math.abs(m) <= 0.01) w = i;
	else  w = Math.min((i-x2)/Math.abs(k),(i-y2)/Math.abs(m));
	
	x2 = x2 - w*k; y2 = y2 - w*m;

        this.drawClipped(x1, y1, x2, y2, thickness, true, gc);
       }
       
/**
 * Both ends move outward in opposite directions by the same w, taken as the smallest bound over
 * both ends so neither passes Integer.MAX_VALUE in the positive direction.
 */
public void extendToBounds(Conic2 l) {
	
	double i = Integer.MAX_VALUE;
	double k = l.x1 - l.x2;
        double m = l.y1 - l.y2;
	double w = 0;
        
	if (Math.abs(k) <= 0.01 || Math.abs(m) <= 0.01) w = i;
	else  w = Math.min(Math.min((i-l.x1)/Math.abs(k),
               (i-l.y1)/Math.abs(m)),
               Math.min((i-l.x2)/Math.abs(k),
               (i-l.y2)/Math.abs(m)));
	
	l.x1 += w*k; 
        l.y1 += w*m; 
        l.x2 -= w*k; 
        l.y2 -= w*m;
        }
       
/**
 * Draws the whole line through the two points, extended beyond both ends and then clipped.
 */
public void drawFullLine(double x1, double y1, double x2, double y2,
	int thickness, Graphics gc) {

	Conic2 l = new Conic2(x1, y1, x2, y2);
        extendToBounds(l);
        this.drawClipped(l.x1, l.y1,
          l.x2, l.y2, thickness, true, gc);

	}
	


/**
 * All four flags are cleared first; the x and y tests are independent, so a corner region sets two
 * flags.
 */
public static void computeOutcode(double x, double y, boolean A[],
	int left, int top, int right, int bottom) {
	int i;

	for (i = 0; i < 4; i++) A[i] = false;
	if (x < left) A[3] = true;
	else if (x > right) A[2] = true;
	if (y < top) A[1] = true;
	else if (y > bottom) A[0] = true;
}

/**
 * True when both ends share an outside flag, meaning the segment lies wholly beyond one edge.
 */
public static boolean overlaps(boolean A[], boolean B[]) {
	int i;
	boolean aux = false;

	for (i = 0; i < 4; i++)	if (A[i] && B[i]) aux = true;
	return aux;
}

/**
 * True only when both codes are empty, so both ends are inside the rectangle.
 */
public static boolean isTrivialAccept(boolean A[], boolean B[]) {
	int i;
	boolean aux = true;

	for (i = 0; i < 4; i++) if (A[i] || B[i]) aux = false;
	return aux;
}


}
