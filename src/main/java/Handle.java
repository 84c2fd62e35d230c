/*
 * Holds one text element of a figure: free text with embedded values, a stored number, a measure
 * of geometric inputs, a coordinate or equation string, or a formula in postfix form, chosen by
 * mode and elementKind. The constructors fill inputs, runs and offsets; reset() calls updateText()
 * to recompute value and text, then puts the anchor back on the measured geometry and derives
 * enabled from the inputs. drawText() lays out and paints the runs or the value text and records
 * width and height, which paintSelected(), containsPoint() and the frame drawing then reuse, so
 * text must be drawn once before any background or frame appears. drag(), isWithin() and
 * adjustOffset() move the text, snapping a measure onto the curve rebuilt by buildGeometry()
 * through anchorPoint and keeping a label within a fixed distance of its element.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Fields such as typeName, color, enabled, movable, pinned, shown, styleIndex, thickness and
 * fillColor are not declared here, so they are inherited.
 */
class Handle extends CurveBase
{
	/*
		Text element of a figure: titles, labels, measures, equations and formulas.
	*/

	int originX,originY;
	/**
	 * In mode 0 this is the whole text of all runs, with a "£" marking each place where an
	 * embedded Handle from inputs is drawn; in the other modes updateText() rebuilds it.
	 */
	String text="";
	/**
	 * In mode 1 this stored number is what updateText() shows; evaluateFormula() reads it from
	 * other handles as an operand together with their unit.
	 */
	double value=0.0;
	/*	Last computed numeric value of the measure or formula (before unit conversion) */

	double offsetX,offsetY,normalOffset,tangentOffset;
	/**
	 * drawText() resets width and height to initialWidth and initialHeight on each call, so the
	 * initial values act as the wrap box and the others hold the last drawn size.
	 */
	int height,width,initialHeight,initialWidth;
	/**
	 * unit chooses the display conversion in updateText() ("mm", "m", "km", their "2" forms, "gr",
	 * "°" or "deg"); the empty string keeps the base value. elementKind is "Lgth", "Area", "Slo",
	 * "AngVal", "Eq/Co" or "Formula"; any other kind falls to the coordinate branch, which reads
	 * inputs[1] as a Path.
	 */
	String unit="",elementKind="";
	/**
	 * Used as both the minimum and the maximum fraction digits, so numbers always show exactly
	 * this many decimals, except in equations, where the minimum is dropped to 0.
	 */
	int decimals;
	/**
	 * May be null when never set; NumberFormat.getNumberInstance(locale) is called with it as it
	 * stands.
	 */
	Locale locale;
	/* Runs of text sharing the same font, size, style and colour */
	Vector runs;

	/**
	 * Only used when bits above bit 0 of styleIndex ask for a frame.
	 */
	Color frameColor;
	/**
	 * The element a label follows; drag() keeps the label near it and, without inputs, reset()
	 * copies its enabled flag.
	 */
	CurveBase parentElement=null;
	/**
	 * Point on the measured geometry that the text snaps to; for a point measure it is the
	 * measured point object itself, so the text moves with it.
	 */
	Point2 anchorPoint=null;
	/**
	 * For a Path input, code/256-1 picks the axis in "Lgth", and code 0 picks the first coordinate
	 * in the coordinate branch.
	 */
	long code=0L;
	/*	0 : text, 1 : stored value, 2 : predefined measure, 3 : user formula */
	int mode=0;	
	/**
	 * embedded marks a handle drawn inside another text, which paintSelected() and containsPoint()
	 * then ignore; snapped and moved drive the snapping in drag() and reset().
	 */
	boolean embedded=false,snapped,moved;
	/**
	 * Last result of buildGeometry(), whose projectPoint() is used while dragging.
	 */
	CurveBase resolvedElement=null;
	
	/**
	 * Starts true so that paintSelected() paints no background or frame before drawText() has
	 * measured width and height.
	 */
	boolean notDrawn=true;
	/* Background and frame are painted only once the text has been drawn and measured */
	
	Vector inputs;
	/**
	 * evaluateFormula() turns a Character operand into its index in this string; index 0 takes no
	 * operand, 1 to 9 pop two operands and 10 and above pop one.
	 */
	static String operatorSymbols="D+-*/÷^XMY_SCTRNLAIOGEQFBJHKPUVWZ";
	/* 0 random
	1 add
	2 sub 
	3 mult
	4 div
	5 frac
	6 pow
	7 min
	8 max
	9 crand
	10 opp
	11 sin
	12 cos
	13 tan
	14 sqrt
	15 ln
	16 lg
	17 abs
	18 asin
	19 acos
	20 atan
	21 exp
	22 sqr
	23 floor
	24 ceil
	25 round
	26 sh
	27 ch
	28 th
	29 argsh
	30 argch
	31 argth
	32 sign
	*/
	static final int POINT_OFFSET_LIMIT=30,LINE_OFFSET_LIMIT=35,CIRCLE_OFFSET=30,HIT_TOLERANCE=60;
	/**
	 * TINY_EPSILON rounds trigonometric results to zero; EPSILON is the tolerance for degenerate
	 * points, unit lengths and conic coefficients.
	 */
	static final double LN10=Math.log(10.0),EPSILON=1.0E-7,TINY_EPSILON=1.0E-14;
	/**
	 * formatTerm() compares its trimmed digits against these to drop zero terms and to hide a
	 * coefficient of 1.
	 */
	static final String ZERO_TEXT="0",NEGATIVE_ZERO_TEXT="-0",ONE_TEXT="1";

	public Handle() {
    }

    /**
     * Builds a measure in mode 2 with black text and zero offsets; any exception, such as an empty
     * inputs vector, is printed and swallowed, leaving the fields set so far.
     */
    public Handle(String kind, Vector inputs2, long code2)
    {
    	try
		{
			typeName="number";
			elementKind=kind;
			originY=0;
			originX=0;
			color=Color.black; offsetX=0.0;offsetY=0.0; mode=2; inputs=inputs2;
			code=code2;
			// An "Eq/Co" whose first input is a Line or an Arc is typed "equation"; every other
			// kind stays "number".
			if (kind.equals("Eq/Co") && (inputs2.elementAt(0) instanceof Line || inputs2.elementAt(0) instanceof Arc)){
				typeName="equation";
			}
		}
		catch (Exception e)
		{
			System.out.println(kind+" element not supported form\n ("+e+")");
		}
	}
	
	/**
	 * Adds the runs and offsets, then for every kind except "Formula" builds the measured geometry
	 * and an anchor on it.
	 */
	public Handle(String kind,Vector inputs2,long code2,Vector runs2,double offsetX2,double offsetY2)
    {
    	this(kind,inputs2,code2);
		try
		{
			runs=runs2; 
			offsetX=offsetX2;
			offsetY=offsetY2;
			if (!kind.equals("Formula")){
				resolvedElement=buildGeometry();
				// A point measure shares the point as its anchor; any other geometry gets a new
				// point projected onto it from the given offsets.
				if (resolvedElement instanceof Point2){
					anchorPoint=(Point2)resolvedElement;
				} else {
					anchorPoint=new Point2(offsetX2,offsetY2);
					resolvedElement.projectPoint(offsetX2,offsetY2,anchorPoint);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(kind+" element not supported form\n ("+e+")");
		}
	}

    /**
     * Builds a mode 0 text whose inputs hold the handles embedded at its "£" marks.
     */
    public Handle(Vector inputs2) {
		try
		{
			typeName="text";
			originY=0;
			originX=0;
			color=Color.black; offsetX=0.0;offsetY=0.0; inputs=inputs2; 
		}
		catch (Exception e)
		{
			System.out.println("Text :  element not supported form\n ("+e+")");
		}
	}

	/**
	 * Plain text with a wrap box; width and height are also saved as the initial values that
	 * drawText() restores before each layout.
	 */
	public Handle(String text2, Vector runs2, double offsetX2, double offsetY2, int height2, int width2)
    {
		try
		{
			typeName="text"; 
			runs=runs2; originY=0;originX=0;
			text=text2; offsetX=offsetX2;offsetY=offsetY2; width=width2; height=height2;
			initialWidth=width2; 
			initialHeight=height2;
		}
		catch (Exception e)
		{
			System.out.println("Text element "+text2+" not supported form\n ("+e+")");
		}	
	}

    /* 
    	Label attached to an element
    */
    
    public Handle(CurveBase element,String text2, Vector runs2, double offsetX2, double offsetY2, int height2, int width2)
    {
		// A label is a text bound to an element: attachTo() records its position relative to that
		// element and parentElement lets drag() keep it close.
		this(text2,runs2,offsetX2,offsetY2,height2,width2);
		typeName="label";
		// A label of a pinned element is not movable.
		if (element.pinned){movable=false;}
		attachTo(element); parentElement=element;
	}

	/**
	 * Returns the curve the text measures, so isWithin(), drag() and reset() can snap to it. A
	 * distance to a line or path axis becomes the segment from the point to its perpendicular
	 * foot, a distance to a circle becomes a segment to the circle, an angle becomes a label
	 * point, and the other kinds return their first input. Returns null when that input is none of
	 * the handled types.
	 */
	private CurveBase buildGeometry(){
    	if (elementKind.equals("Lgth")){
			if (inputs.size()==1){
				// A single input is measured as a whole, so it is itself the geometry.
				return (CurveBase)inputs.elementAt(0);	
			} else if (inputs.size()==2){
				if (inputs.elementAt(1) instanceof Line || inputs.elementAt(1) instanceof Path){
					Point2 p1=(Point2)inputs.elementAt(0),p2;
					Line l2=null;
					if (inputs.elementAt(1) instanceof Line){l2=(Line)inputs.elementAt(1);
					} else {
						// code/256-1 selects which of the path's axes is meant.
						l2=((Path)inputs.elementAt(1)).axes[(int)(code/256-1)];
					}
					p2=l2.perpendicularFoot(p1.posX,p1.posY);
					return new Segment(p1,p2);
				}
				else if (inputs.elementAt(1) instanceof Arc){	
					// The second end is where the ray from the centre through the point meets the
					// circle; with centre (0,0), radius 5 and point (6,8), d is 10 and the end is
					// (3,4).
					Point2 p1;double d,xx2,yy2;Arc a=(Arc)inputs.elementAt(1);p1=(Point2)inputs.elementAt(0);
					d=a.center.distanceTo(p1.posX,p1.posY);
					xx2=a.center.posX+a.radius*(p1.posX-a.center.posX)/d;
					yy2=a.center.posY+a.radius*(p1.posY-a.center.posY)/d; 
					if ((p1.posX-a.center.posX)*(xx2-a.center.posX)<0){
						xx2=a.center.posX-a.radius*(p1.posX-a.center.posX)/d;
						yy2=a.center.posY-a.radius*(p1.posY-a.center.posY)/d;
					}
					Point2 p2=new Point2(xx2,yy2);
					return new Segment(p1, p2);	
				} else {
					Point2 p1=(Point2)inputs.elementAt(0), p2=(Point2)inputs.elementAt(1);
					return new Segment(p1,p2);
				}	
			} else if (inputs.elementAt(2) instanceof Polygon){
				//longueur côté polygone 
				Point2 p1=(Point2)inputs.elementAt(0),p2=(Point2)inputs.elementAt(1);
				return new Segment(p1,p2);
			}
		} else if (elementKind.equals("Area")){
			if (inputs.elementAt(0) instanceof Polygon){
				//Aire Polygon
				return ((Polygon)inputs.elementAt(0));
			} else if (inputs.elementAt(0) instanceof ConicCurve){
				//Aire d'une ellipse/aire d'un disque
				return (ConicCurve)inputs.elementAt(0);
			} else {
				return ((Arc)inputs.elementAt(0));	
			}
		} else if (elementKind.equals("Slo")){
			Line l1=(Line)inputs.elementAt(0);
			return l1;	
		} else if (elementKind.equals("AngVal")){
			// Places an angle label: p4 is the end of the shorter arm and p5 the other end; the
			// label starts a third of the way from the vertex p2 to p4 and is turned about p2 by
			// half the signed angle between the arms.
			Point2 p1,p2,p3,p4,p5,result;
			if (inputs.elementAt(0) instanceof Point2){
				p1=(Point2)inputs.elementAt(0);p2=(Point2)inputs.elementAt(1);p3=(Point2)inputs.elementAt(2);
				if (p2.distanceTo(p1.posX,p1.posY)<p2.distanceTo(p3.posX,p3.posY)){
					p4=p1;p5=p3;
				} else {
					p4=p3;p5=p1;
				}
				result=new Point2(p2.posX+(p4.posX-p2.posX)/3.0,p2.posY+(p4.posY-p2.posY)/3.0);
				// d is taken before the rotation; with vertex (0,0) and shorter arm end (30,0) the
				// start point is (10,0), so d is 10 and the clamp below pushes the label out to 22
				// pixels in the same direction.
				double d=p2.distanceTo(result.posX,result.posY);
				if (p4.posX!=p5.posX || p4.posY!=p5.posY){
					double angle=p2.signedAngle(p4.posX,p4.posY,p5.posX,p5.posY)/2.0;
					if (p4.posX == p5.posX && p4.posY>p5.posY){angle=Math.PI/2.0;}
					result.rotateAround(p2,Math.cos(angle), Math.sin(angle));
				}
				// keep the label between 22 and 100 pixels from the vertex
				if (d>100){
					result.posX=p2.posX+100.0*(result.posX-p2.posX)/d;result.posY=p2.posY+100.0*(result.posY-p2.posY)/d;
				} else if (d<22){
					result.posX=p2.posX+22.0*(result.posX-p2.posX)/d;result.posY=p2.posY+22.0*(result.posY-p2.posY)/d;
				}
			}
			else {
				Angle arcAngle=(Angle)inputs.elementAt(0);
				// For an Angle object the label sits on its arc at the middle direction; the sine
				// is subtracted because screen y grows downward.
				result=new Point2(arcAngle.vertex.posX+arcAngle.radius*Math.cos(arcAngle.baseAngle+arcAngle.angle/2.0),
							arcAngle.vertex.posY-arcAngle.radius*Math.sin(arcAngle.baseAngle+arcAngle.angle/2.0));
			}			
			return result;
		} else if (inputs.elementAt(0) instanceof Point2){
			return (Point2)inputs.elementAt(0);
		} else if (inputs.elementAt(0) instanceof Line){
			return (Line)inputs.elementAt(0);
		} else if (inputs.elementAt(0) instanceof Arc){
			return (Arc)inputs.elementAt(0);
		} else if (inputs.elementAt(0) instanceof ConicCurve){
			return (ConicCurve)inputs.elementAt(0);	
		}
		return null;
	}

    /**
     * Stores where a label sits relative to its element so it can follow it. For an Arc,
     * normalOffset is the signed distance outside the circle (negative inside) and tangentOffset
     * the angle from the +x direction at the centre. For a Line, normalOffset is the signed
     * distance along the line from startPoint to the label's foot and tangentOffset its distance
     * from the line. Other element types leave both values unchanged.
     */
    public void attachTo(CurveBase element)
	/* Appelé dans le cas d'un Label ( Lien entre une Curve et un texte)*/
    {
    	if (element instanceof Arc)
		{
			double labelX,labelY;
			labelX=offsetX+((Arc)element).center.posX;
			labelY=offsetY+((Arc)element).center.posY;
			normalOffset=((Arc)element).center.distanceTo(labelX,labelY)-((Arc)element).radius;
			tangentOffset=((Arc)element).center.signedAngle(((Arc)element).center.posX+1000.0,((Arc)element).center.posY, labelX, labelY);
		}
		else if (element instanceof Line)
		{
			double labelX,labelY;
			Point2 proj;
			labelX=offsetX+((Line)element).startPoint.posX;
			labelY=offsetY+((Line)element).startPoint.posY;
			proj=new Line(((Line)element).startPoint,((Line)element).endPoint).perpendicularFoot(labelX,labelY);
			normalOffset=((Line)element).startPoint.distanceTo(proj.posX,proj.posY);
			tangentOffset=proj.distanceTo(labelX,labelY);
			// The sign of normalOffset comes from comparing the foot with the line direction on x,
			// or on y when the foot is straight above or below startPoint.
			if (proj.posX-((Line)element).startPoint.posX!=0.0)
			{
				if ((proj.posX-((Line)element).startPoint.posX)*(((Line)element).endPoint.posX-((Line)element).startPoint.posX)<0)
				{
					normalOffset=-normalOffset;
				}
			}
			else
			{
				if ((proj.posY-((Line)element).startPoint.posY)*(((Line)element).endPoint.posY-((Line)element).startPoint.posY)<0)
				{
					normalOffset=-normalOffset;
				}
			}
			double angle=((Line)element).startPoint.signedAngle(((Line)element).startPoint.posX+1000.0, ((Line)element).startPoint.posY, ((Line)element).endPoint.posX, ((Line)element).endPoint.posY);
			/* Round
				normalOffset*Cos(angle)+tangentOffset*Sin(angle)+((Line)element).startPoint.posX=pt.posX */

			if ((int)Math.round(normalOffset*Math.cos(angle)+tangentOffset*Math.sin(angle))+(int)((Line)element).startPoint.posX!=(int)labelX) {tangentOffset=-tangentOffset;}
		}
	}

    /**
     * "gr" means grads, 200 to a half turn, so 100 gr is π/2; every other unit is treated as
     * degrees.
     */
    private static double toRadians(double u,String unit){
		if (unit.equals("gr")){return u*Math.PI/200.0;
    	} else { return u*Math.PI/180.0; }
	}

    private static double fromRadians(double u,String unit){
		if (unit.equals("gr")){return u*200.0/Math.PI;
    	} else { return u*180.0/Math.PI; }
	}

    /**
     * Returns preferred unless it is empty.
     */
    private static String orDefault(String fallback, String preferred){
    	if (preferred.equals("")){return fallback;} else {return preferred;}
	}

    /**
     * Evaluates inputs as a postfix expression with two parallel stacks, one of values and one of
     * unit strings, indexed by top. A Double pushes a unitless number, a Handle pushes its value
     * and unit, and a Character pops its operands, applies the operator and pushes the result. For
     * inputs 2.0, 3.0 and the Character at index 1, 3 is popped as value3, 2 as value2, and 5 is
     * pushed with an empty unit. The bottom element of the stack is the result and is also stored
     * in value.
     */
    private double evaluateFormula()
	{
		try
		{
			int i=0;
			double value2=0.0,value3=0.0;
			String rightUnit=null,leftUnit=null;
			int returnRadians=0,top=-1;
			Vector stack=new Vector(),unitStack=new Vector();
			for (i=0;i<inputs.size();i++)
			{
				Object element=inputs.elementAt(i);
				if (element instanceof Double)
				{
					value2=((Double)element).doubleValue();
					stack.addElement(new Double(value2)); unitStack.addElement(new String("")); top++;	
				}
				else if (element instanceof Character)
				{
					char operator=((Character)element).charValue();
					int operator2=operatorSymbols.indexOf(operator);
					// The random operator, index 0, pops nothing; an unknown character gets index
					// -1, also pops nothing, and reaches the default branch.
					if (operator2>0){
						value3=((Double)stack.elementAt(top)).doubleValue();
						rightUnit=(String)unitStack.elementAt(top);
						// For indices 23 to 25, an operand whose unit is an angle goes through
						// fromRadians; returnRadians is then set, "rd" is pushed as the unit, and
						// the final result goes through toRadians with this handle's unit.
						if (operator2>22 && operator2<26 &&(rightUnit.equals("gr") || rightUnit.equals("°") || rightUnit.equals("deg"))){
							returnRadians=1; value3=fromRadians(value3,rightUnit);
						}
						stack.removeElementAt(top); unitStack.removeElementAt(top); top--;
						// Binary operators pop the left operand second, so value2 is the deeper
						// entry and value3 the one on top.
						if (operator2<10){
							value2=((Double)stack.elementAt(top)).doubleValue();
							leftUnit=(String)unitStack.elementAt(top);
							stack.removeElementAt(top); unitStack.removeElementAt(top); top--;	
						}
					}
					switch(operator2){
						case 0:
							value2 = CabriJava.nextRandom(); rightUnit=leftUnit=""; break;
						case 1:
							value2 = (value2+value3); break;
						case 2:
							value2 = (value2-value3); break;
						case 3:
							value2 = (value2*value3); break;
						case 4:
						case 5:
							// A zero divisor gives NaN rather than an infinity, so the text shows
							// the "nonexistent" message.
							if (Math.abs(value3) == 0.0){value2=Double.NaN;} else {value2 = (value2/value3);}break;
						case 6:
							value2 = Math.pow(value2,value3); break;
						case 7:
							value2 = Math.min(value2,value3); break;
						case 8:
							value2 = Math.max(value2,value3); break;
						case 9:
							value2 = Math.min(value2,value3)+CabriJava.nextRandom()*(Math.max(value3,value2)- Math.min(value3,value2)); break;
						case 10:
							value2 = -value3; break; //Opposé
						case 11:
							// Snaps rounding noise to zero, so sin(π) yields 0 rather than about
							// 1.2e-16.
							value2 = Math.sin(value3); if (Math.abs(value2) < TINY_EPSILON){value2 = 0.0;} break;
						case 12:
							value2 = Math.cos(value3); if (Math.abs(value2) < TINY_EPSILON){value2 = 0.0;} break;
						case 13:
							value2 = Math.tan(value3); 
							if (Math.abs(value2) < TINY_EPSILON){value2 = 0.0;} 
							else if (Math.abs(value2) > 1.0e14){
								if (value3 >= 0.0) {value2=Double.POSITIVE_INFINITY;} else { value2=Double.NEGATIVE_INFINITY; }
							}
							break;
						case 14:
							value2 = Math.sqrt(value3); break;
						case 15:
							value2 = Math.log(value3); break;
						case 16:
							value2 = Math.log(value3)/LN10; break;
						case 17:
							value2 = Math.abs(value3); break;
						case 18:
							value2 = Math.asin(value3); break;
						case 19:
							value2 = Math.acos(value3); break;
						case 20:
							value2 = Math.atan(value3); break;
						case 21:
							value2 = Math.exp(value3); break;
						case 22:
							value2 = (value3*value3); break;
						case 23:
							value2 = Math.floor(value3); break;
						case 24:
							if (Math.abs(value2) < TINY_EPSILON){value2 = 0.0;} else {value2=Math.ceil(value3);} break;
						case 25:
							value2 = Math.round(value3); break;
						case 26:
							value2 = (Math.exp(value3)-Math.exp(-value3))/2.0; break;
						case 27:
							value2 = (Math.exp(value3)+Math.exp(-value3))/2.0; break;
						case 28:
							double expPlus,expMinus;
							expPlus=Math.exp(value3); expMinus=Math.exp(-value3);
							value2 = (expPlus-expMinus)/(expPlus+expMinus); break;
						case 29:
							double sign=1.0;
							if (value3<0.0){sign=-1.0;}
							value2 = sign*Math.log(Math.abs(value3)+Math.sqrt(1.0+value3*value3)); break;
						case 30:
							value2 = Math.log(value3 + Math.sqrt(value3*value3 - 1.0)); break;
						case 31:
							// argth is defined only where (x+1)/(1-x) is not negative; for x = 0.5
							// the ratio is 3 and the result ln(3)/2, about 0.549.
							if ((value3+1.0)/(1.0-value3)>=0.0){
								value2=Math.log((value3+1.0)/(1.0-value3))/2.0;
							} else {
								value2=Double.NaN;
							}
							break;
						case 32:
							if (value3 > 0.0) {value2 = +1.0;} else if (value3 < 0.0) {value2 = -1.0;} else {value2 = 0.0;} break;
						default:
							System.out.println("Formula evaluation error : unknown operator");
					}
					stack.addElement(new Double(value2));
					// A binary result keeps the left unit unless it is empty, in which case the
					// right unit is used; a unary result keeps its operand's unit or becomes "rd"
					// once an angle was converted.
					if (operator2<10) 
						unitStack.addElement(orDefault(rightUnit,leftUnit));
					else 
						if (returnRadians==0) unitStack.addElement(rightUnit); else unitStack.addElement(new String("rd"));
					top++;
				}
				else if (element instanceof Handle){
					value2=((Handle)element).value;
					stack.addElement(new Double(value2));
					unitStack.addElement(((Handle)element).unit); top++;
				}
			}
			// With a well-formed expression exactly one entry is left, so the first element is the
			// final value.
			double resultValue=((Double)stack.firstElement()).doubleValue();
			if (returnRadians!=0) {
				resultValue=toRadians(resultValue,unit);
			}
			stack=null;
			unitStack=null;
			value=resultValue;
			return resultValue;
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
	}

    /**
     * Formats one equation coefficient for display: trailing zeros and a dangling decimal
     * separator are removed, a term that formats as zero becomes "", a negative term gets "- " and
     * a positive one gets "+ " unless it comes first. For a variable term a coefficient of 1
     * leaves only the sign. With two decimals, 1.50 not first becomes "+ 1.5" and -1 on a variable
     * gives "- ".
     */
    private String formatTerm(double coef, boolean firstTerm, boolean isConstant, NumberFormat nf)
    {

	    	String term="";
	    	DecimalFormatSymbols dfs=new DecimalFormatSymbols();
    		String digits=nf.format(coef);
			if (digits.indexOf(dfs.getDecimalSeparator())!=-1)
			{
				int j=digits.length();
				// Trimming stops at the first character, so at least one character always remains.
				while (j>1 && digits.charAt(j-1)=='0')
				{
					j--;
				}
				if (digits.charAt(j-1)==dfs.getDecimalSeparator()) {j--;}
				digits=digits.substring(0,j);
			}
			if (!digits.equals(ZERO_TEXT) && !digits.equals(NEGATIVE_ZERO_TEXT))
			{
				if (digits.indexOf("-")==0)
				{
					digits=digits.substring(1); term+="- ";
				}
				else
				{
					if (!firstTerm) {term+="+ ";}
				}
				if (!isConstant && digits.equals(ONE_TEXT))
				{
				}
				else
				{
					term+=digits;
				}
			}
	    
	    //transforms 1.24000000 in 1.24	
	    	return term;
	}

    /**
     * Writes the conic Ax²+2Dxy+By²+2Fx+2Ey+C=0 as text, in the order x², xy, y², x, y, constant,
     * with "^" that drawText() later draws as a superscript 2. The vector is divided by the
     * constant when it is significant, otherwise by the last significant coefficient, then scaled
     * so the largest coefficient becomes 10. For x²+y²-1 the vector divided by -1 is
     * [-1,0,-1,0,0,1]; the first largest is at index 0, the scale is -10, and the text is "10x^ +
     * 10y^ - 10 = 0".
     */
    private String formatConic(ConicFitter cf, NumberFormat nf)
    {
    	double[] coeffVector= new double[6];
		String[] variableString={"x^","xy","y^","x","y",""};
    	String attributeResult="";
		int sign=1;
		boolean firstTerm=true;
    	boolean isConstant=false;
				coeffVector[0]=cf.coefA; 
				coeffVector[1]=2.0*cf.coefD; 
				coeffVector[2]=cf.coefB;
				coeffVector[3]=2.0*cf.coefF; 
				coeffVector[4]=2.0*cf.coefE; 
				coeffVector[5]=cf.coefC;
				
				//on vérifie si C a une valeur significative
				boolean isNullC=Math.abs(coeffVector[5])<EPSILON;
				int n=5;
				if (!isNullC)
				{
					for (int l=0;l<6;l++)
					{
						coeffVector[l]/=coeffVector[5];
					}
				}
				else
				{
					while (n>=0 && Math.abs(coeffVector[n])<EPSILON)
					{
						n--;
					}
					for (int l=0;l<5;l++)
					{
						coeffVector[l]/=coeffVector[n];
					}
				}
				double max=Double.MIN_VALUE;
				int maxPosition=-1;
				for (int i=0;i<n+1;i++)
				{
					if (Math.abs(coeffVector[i])>max)
					{
						max=Math.abs(coeffVector[i]);
						maxPosition=i;
					}
				}
				double scale=10.0/coeffVector[maxPosition];
				for (int i=0;i<6;i++)
				{
					String temp2=formatTerm(scale*sign*coeffVector[i],firstTerm,isConstant,nf);
					if (!temp2.equals(""))
					{
						attributeResult+=temp2+variableString[i]+" "; 
						firstTerm=false;
						// A leading minus is dropped and sign turns to -1, negating every later
						// term so the equation starts with a positive coefficient.
						if (attributeResult.indexOf("-")==0)
						{
							sign=-1; 
							attributeResult=attributeResult.substring(1);
						}
					}
					// The sixth term is the constant, so isConstant switches on after the y term;
					// when the constant is negligible the loop stops before writing it.
					if (i==4)
					{
						isConstant=true;
						if (isNullC) {break;}
					}
				}
				attributeResult+="= 0";
		return attributeResult;
		
	}

    /**
     * Computes the value and text of the handle. Mode 2 measures its inputs according to
     * elementKind in base units (world lengths divided by the shared unitScale) and stores that in
     * value before any unit conversion. Modes 1 and 3 take the stored or evaluated value and
     * convert it to unit. Equations build text directly and skip the final number formatting.
     */
    private void updateText()
    {	/* Mise à jour du texte du Handle */
		double value2=0.0,value3;
		int textBuilt=0;
		String text2="";	
		enabled=true;
		NumberFormat nf=NumberFormat.getNumberInstance(locale);
		nf.setMaximumFractionDigits(decimals);
		nf.setMinimumFractionDigits(decimals);
		if (mode==2)
		{	
			if (elementKind.equals("Lgth")){
				// Longueur , Perimètre, Rayon....
				if (inputs.size()==1){
					// One input: a Segment gives its length, a Polygon its perimeter including the
					// closing edge, an Arc 2πr and any other input, cast to Circle, |sweep|·r.
					if  (inputs.elementAt(0) instanceof Segment){
						Line l1=(Segment)inputs.elementAt(0);
						value2=l1.startPoint.distanceTo(l1.endPoint.posX,l1.endPoint.posY)/CabriJava.unitScale; 
					} else if (inputs.elementAt(0) instanceof Polygon){
						//Périmètre du polygon
						double somme=0;
						Polygon poly=(Polygon)inputs.elementAt(0);
						for (int i=0;i<poly.vertices.length;i++){
							Point2 p1=poly.vertices[i],p2=poly.vertices[(i+1)%poly.vertices.length];
							somme+=p1.distanceTo(p2.posX,p2.posY); 
						}
						value2=somme/CabriJava.unitScale;
					} else if (inputs.elementAt(0) instanceof Arc){
						value2=2*Math.PI*((Arc)inputs.elementAt(0)).radius/CabriJava.unitScale;
					} else {
						double sweep;
						Circle c=(Circle)inputs.elementAt(0);
						sweep=Math.abs(c.sweep);
						value2=sweep*c.radius/CabriJava.unitScale;
					}	
				} else if (inputs.size()==2){
					Point2 p1,p2;Line l2=null;
					// distance entre deux points et entre Point et ligne
					if (inputs.elementAt(1) instanceof Line || inputs.elementAt(1) instanceof Path){
						p1=(Point2)inputs.elementAt(0);
						if (inputs.elementAt(1) instanceof Line){l2=(Line)inputs.elementAt(1);
						} else {
							l2=((Path)inputs.elementAt(1)).axes[(int)(code/256-1)];
						}
						value2=l2.distance(p1.posX,p1.posY)/CabriJava.unitScale;
					} else if (inputs.elementAt(1) instanceof Arc){
						Arc a=(Arc)inputs.elementAt(1);
						p1=(Point2)inputs.elementAt(0);
						// Distance from a point to a circle is |distance to centre − radius|; a
						// point 10 from the centre of a radius-4 circle gives 6.
						value2=Math.abs((p1.distanceTo(a.center.posX,a.center.posY)-a.radius)/CabriJava.unitScale);
					} else {
						p1=(Point2)inputs.elementAt(0);p2=(Point2)inputs.elementAt(1);
						value2=p2.distanceTo(p1.posX,p1.posY)/CabriJava.unitScale;
					}
				} else if (inputs.elementAt(2) instanceof Polygon){
					Polygon poly;int firstVertex=-1,lastVertex=-1;
					Point2 p1=(Point2)inputs.elementAt(0),p2=(Point2)inputs.elementAt(1);
					Point2 v1=null,v2=null;value2=0.0;
					if (p1.distanceTo(p2.posX,p2.posY)>1.0e-6){
						poly=(Polygon)inputs.elementAt(2);
						for (int i=0;i<poly.vertices.length;i++){
							if (p1==poly.vertices[i]){
								firstVertex=i; break;}
						}
						if (firstVertex==-1){
							firstVertex=(poly.findNearestEdge(p1.posX,p1.posY,10.0)+1)%poly.vertices.length;
							v1=poly.vertices[firstVertex];
							value2+=p1.distanceTo(v1.posX,v1.posY);
						}
						for (int i=0;i<poly.vertices.length;i++){
							if (p2==poly.vertices[i]){
								lastVertex=i; break;
							}
						}
						if (lastVertex==-1){
							lastVertex=poly.findNearestEdge(p2.posX,p2.posY,10.0);
							v1=poly.vertices[lastVertex];
							value2+=p2.distanceTo(v1.posX,v1.posY);
						}
						// Walks forward with wraparound; with four vertices, firstVertex 3 and
						// lastVertex 1 add edges 3→0 and 0→1.
						for (int i=firstVertex;i!=lastVertex;i=(i+1)%poly.vertices.length){
							v1=poly.vertices[i%poly.vertices.length];
							v2=poly.vertices[(i+1)%poly.vertices.length];
							value2+=v1.distanceTo(v2.posX,v2.posY);
						}
						value2=value2/CabriJava.unitScale;
					}
				}
				value=value2;
				if (unit.equals("mm")){value2*=10.0;}
				else if (unit.equals("m")){value2/=100.0;}
				else if (unit.equals("km")){value2/=1.0e5;}
			} else if (elementKind.equals("Area")){
				if  (inputs.elementAt(0) instanceof Polygon){
					//Aire Polygone	
					value2=((Polygon)inputs.elementAt(0)).area();
				} else if (inputs.elementAt(0) instanceof ConicCurve){
					ConicCurve conique=(ConicCurve)inputs.elementAt(0);
					if (conique.typeName.equals("ellipse") || conique.typeName.equals("circular_ellipse") ){
						//Aire d'Ellipse
						double a,b,c,g1,g2;
						a=-conique.params.xxCoef;b=-conique.params.yyCoef;c=conique.params.xyCoef*2.0;
						// For the quadratic part [[a, c/2],[c/2, b]] with eigenvalues λ1 and λ2,
						// g1·g2 is 1/(2√(λ1λ2)), so the value is π/√(λ1λ2), divided by unitScale²
						// to get base units.
						g1=1.0/Math.sqrt(a+b+Math.sqrt((a-b)*(a-b)+c*c));g2=1.0/Math.sqrt(a+b-Math.sqrt((a-b)*(a-b)+c*c));
						value2=2*Math.PI*g1*g2/(CabriJava.unitScale*CabriJava.unitScale);	
					} else {
						// Conics other than ellipses enclose no finite area, so the value is
						// infinite.
						value2=Double.POSITIVE_INFINITY;
					}					
				} else {
					//Aire de Disque
					Arc obj2=(Arc)inputs.elementAt(0);		
					value2=Math.PI*(obj2.radius*obj2.radius)/(CabriJava.unitScale*CabriJava.unitScale);	
				}
				value=value2;
				if (unit.equals("mm2")){value2*=1.0e2;}
				else if (unit.equals("m2")){value2/=1.0e4;}
				else if (unit.equals("km2")){value2/=1.0e10;}	
			} else if (elementKind.equals("Slo")){
				Line l1=(Line)inputs.elementAt(0);
				// The y difference is reversed because screen y grows downward; a vertical line
				// divides by zero, and any slope beyond 1e10 in magnitude is shown as positive
				// infinity.
				value2=(l1.startPoint.posY-l1.endPoint.posY)/(l1.endPoint.posX-l1.startPoint.posX); 	
				value=value2;		
				if (Math.abs(value2)>1.0e10){value2=Double.POSITIVE_INFINITY;}
			} else if (elementKind.equals("AngVal")){
				Angle obj2;Point2 p1,p2,p3;
				if (inputs.elementAt(0) instanceof Point2){
					p1=(Point2)inputs.elementAt(0);p2=(Point2)inputs.elementAt(1);
					p3=(Point2)inputs.elementAt(2);
					// An arm shorter than EPSILON leaves the angle undefined, so NaN is shown as
					// the "nonexistent" message.
					if (p1.distanceTo(p2.posX,p2.posY)<EPSILON || p3.distanceTo(p2.posX,p2.posY)<EPSILON){
						value2=Double.NaN;
					} else {
						value2=p2.angleAt(p1,p3);
					}	
				} else {
					obj2=(Angle)inputs.elementAt(0);
					p1=obj2.armA;p2=obj2.vertex;
					value2=obj2.absAngle;
				}
				if (value2<0){value2=-value2;}
				value=value2;
				if (unit.equals("gr")){value2=value2*200.0/Math.PI;} 
				else if (unit.equals("\u00B0") || unit.equals("deg")){value2=value2*180.0/Math.PI;}
			} else {
				// Path
				Path path=(Path)inputs.elementAt(1);
				// code 0 gives the first axis coordinate, measured from axes[1] and divided
				// by the length of the unit vector deltaX[0], deltaY[0], or the polar radius when
				// styleIndex is not 0. Any other code gives the second coordinate or the polar
				// angle.
				if (inputs.elementAt(0) instanceof Point2){
					Point2 p1=(Point2)inputs.elementAt(0);
					if (code==0){	double refMod=path.axes[1].linearValue(path.origin.posX+path.deltaX[0], path.origin.posY+path.deltaY[0]);
						if (path.styleIndex==0){ value2=path.axes[1].linearValue(p1.posX, p1.posY)/refMod; 
						} else {value2=path.origin.distanceTo(p1.posX, p1.posY)/refMod;}
					} else {
						if (path.styleIndex==0){
							double refMod=path.axes[0].linearValue(path.origin.posX+path.deltaX[1], path.origin.posY+path.deltaY[1]);
				   			value2=path.axes[0].linearValue(p1.posX, p1.posY)/refMod;
						} else {
							// A point at the origin has no polar angle: text becomes the
							// "undefined" message and the method returns before value or
							// formatting are touched.
							if (p1.distanceTo(path.origin.posX,path.origin.posY)<EPSILON){text=CabriJava.messages.getString("undefined"); return;}
							value2=path.origin.angleAt(p1,path.axes[0].endPoint);
							if (unit.equals("gr")){value2=value2*200.0/Math.PI;} 
							else if (unit.equals("\u00B0")  || unit.equals("deg")){value2=value2*180.0/Math.PI;}
						}
					}
					value=value2;
				} else {	//équations de droites, cercles et coniques
					// Equations show only the decimals they need, since formatTerm() also trims
					// trailing zeros.
					nf.setMinimumFractionDigits(0);
					double xRefMod,yRefMod,startX,startY,endX,endY;
					text="";
					// Equations build text directly; textBuilt=1 skips the number formatting at
					// the end.
					textBuilt=1;
					if (inputs.elementAt(0) instanceof Line){
						Line line=(Line)inputs.elementAt(0);
						xRefMod=path.axes[1].linearValue(path.origin.posX+path.deltaX[0], path.origin.posY+path.deltaY[0]);
						// A non-zero styleIndex selects polar form: 1 writes degrees, 2 grads, any
						// other value radians.
						if (path.styleIndex!=0){
							// équation polaire
							Point2 proj=line.perpendicularFoot(path.origin.posX,path.origin.posY);
							value2=line.linearValue(path.origin.posX,path.origin.posY)/xRefMod;							
							// Polar form r = d/sin(t+φ): the phase is brought into [−π/4, π/4] by
							// quarter turns, switching between sin and cos and flipping the sign
							// of d as needed. For φ = 1.0, subtracting π/2 gives −0.571 and q
							// turns 0, so the text uses cos, as sin(x) = cos(x−π/2).
							value3=proj.signedAngle(proj.posX-path.deltaX[0],proj.posY+path.deltaY[0],proj.posX+line.deltaX,proj.posY+line.deltaY);
							int q=1;
							String fn="sin";
							while(Math.abs(value3)>Math.PI/4.0){
								if (value3>Math.PI/4.0){
									value3-=Math.PI/2.0;
									if (q==0){value2=-value2;}
								} else {
									value3+=Math.PI/2.0;
									if (q==1){value2=-value2;}
								}
								q=1-q;
							}
							if (q==0){fn="cos";}
							String distanceTerm=formatTerm(value2, true, true, nf);
							String phaseTerm="";
							// A zero distance means the line passes through the origin, so only
							// its direction is written as "t = phase", after a quarter turn back.
							if (distanceTerm.equals("")){
								value3-=Math.PI/2.0;
							}
							if (path.styleIndex==1){value3=value3*180.0/Math.PI;} 
							else if (path.styleIndex==2){value3=value3*200.0/Math.PI;}
							phaseTerm=formatTerm(value3, false, true, nf);
							if (path.styleIndex==1){phaseTerm+="°";} else if(path.styleIndex==2){phaseTerm+=" gr";} else { phaseTerm+=" rd"; }
							if (distanceTerm.equals("")){
								text="t = "+phaseTerm;
							} else {
								text="r = "+distanceTerm;
								if (Math.abs(value3)<0.001){
									text+="/"+fn+"t";
								} else {
									text+="/"+fn+"(t "+phaseTerm+")";
								}
							}
						} else {
							yRefMod=path.axes[0].linearValue(path.origin.posX+path.deltaX[1], path.origin.posY+path.deltaY[1]);
							boolean firstTerm=true;
							String fn="";
							startX=path.axes[1].linearValue(line.startPoint.posX, line.startPoint.posY);
							startY=path.axes[0].linearValue(line.startPoint.posX, line.startPoint.posY);
							endX=path.axes[1].linearValue(line.endPoint.posX, line.endPoint.posY);
							endY=path.axes[0].linearValue(line.endPoint.posX, line.endPoint.posY);
							// A line with almost no x extent in axis coordinates is written "x =
							// c"; otherwise "y = mx + p" from two-point form. With equal reference
							// lengths, from (0,1) to (2,5) the slope is (1−5)/(0−2) = 2 and the
							// intercept (1·2−0·5)/(2−0) = 1, giving "y = 2x + 1".
							if (Math.abs(startX-endX)<0.001){
								text="x = ";
								value2=startX/CabriJava.unitScale;
							} else {
								text="y = ";
								fn=formatTerm((startY-endY)*xRefMod/(startX-endX)/yRefMod, firstTerm, false, nf);
								if (!fn.equals("")){
									firstTerm=false;
									text+=fn+"x";
								}
								value2=(((startY*endX)-(startX*endY))/(endX-startX))/yRefMod;
							}
							fn=formatTerm(value2, firstTerm, true, nf);
							if (!fn.equals("")){
								text+=" "+fn;
							} else {
								// With no slope term and a zero intercept, "y = " alone would be
								// left, so "0" is added.
								if (firstTerm){text+="0";}	
							}
						}
					} else if (inputs.elementAt(0) instanceof Arc){
						// Cercle
						Arc obj2=(Arc)inputs.elementAt(0);
						xRefMod=path.axes[1].linearValue(path.origin.posX+path.deltaX[0], path.origin.posY+path.deltaY[0]);
						if (path.styleIndex==0){
							yRefMod=path.axes[0].linearValue(path.origin.posX+path.deltaX[1], path.origin.posY+path.deltaY[1]);
							// When either unit vector differs in length from unitScale or the axes
							// are not perpendicular, a circle is no longer x²+y²=r² in these axes,
							// so a conic is fitted through five of its points 72° apart and
							// written in general form.
							if (!(Math.abs(Math.abs(xRefMod)-CabriJava.unitScale)<EPSILON) || !(Math.abs(Math.abs(yRefMod)-CabriJava.unitScale)<EPSILON)
								 || !(Math.abs(path.deltaX[0]*path.deltaX[1]+path.deltaY[0]*path.deltaY[1])<EPSILON)){
								// repère non orthonormé : équation de conique
								PointD[] pts=new PointD[5];
								ConicFitter cf=new ConicFitter();
								for (int i=0;i<5;i++){
									double xx,yy;
									xx=obj2.center.posX+obj2.radius*Math.cos(Math.PI*i/2.5);
									yy=obj2.center.posY+obj2.radius*Math.sin(Math.PI*i/2.5);	
									pts[i]=new PointD(path.axes[1].linearValue(xx, yy)/xRefMod,
											path.axes[0].linearValue(xx, yy)/yRefMod);
								}
								cf.fit(pts,EPSILON);
								text=formatConic(cf,nf);
							} else {
								// A centre coordinate of zero drops its parentheses; centre (2,−3)
								// and radius 4 give "(x - 2)^ + (y + 3)^ = 4^", with no "^" after
								// a radius of 1 since 1² is 1.
								String xTerm=formatTerm(-(path.axes[1].linearValue(obj2.center.posX,obj2.center.posY)/xRefMod), false, true, nf);
								if (xTerm.equals("")){text="x^ + ";} else {text="(x "+xTerm+")^ + ";}
								String yTerm=formatTerm(-(path.axes[0].linearValue(obj2.center.posX,obj2.center.posY)/yRefMod), false, true, nf);
								if (yTerm.equals("")){text+="y^ = ";} else {text+="(y "+yTerm+")^ = ";}
								value2=obj2.radius/CabriJava.unitScale;
								String radiusTerm=formatTerm(value2, true, true, nf);
								text+=radiusTerm;
								if (!radiusTerm.equals(ONE_TEXT)){text+="^";}
							}							
						} else {
							// Polar circle r² − 2ρ·r·cos(t−θ) + ρ² − R² = 0, where ρ is the
							// centre's distance from the origin; the phase is reduced as for
							// lines, and a centre at the origin gives "r = R".
							value3=path.origin.distanceTo(obj2.center.posX,obj2.center.posY)/xRefMod;
							if (!(value3<EPSILON)){
								double c=path.origin.angleAt(obj2.center,path.axes[0].endPoint);
								text="r^ ";
								value2=Math.PI/2.0-c;
								double coef=2.0*value3;
								int q=1;
								String fn="sin";
								while(Math.abs(value2)>Math.PI/4.0){
									if (value2>Math.PI/4.0){
										value2-=Math.PI/2.0;
										if (q==0){coef=-coef;}
									} else {
										value2+=Math.PI/2.0;
										if (q==1){coef=-coef;}
									}
									q=1-q;
								}
								if (q==0){fn="cos";}
								String coefTerm=formatTerm(coef, false, false, nf);
								text+=coefTerm+"r*"+fn+"(t";
								if (path.styleIndex==1){value2=value2*180.0/Math.PI;} 
								else if (path.styleIndex==2){value2=value2*200.0/Math.PI;}
								String phaseTerm=formatTerm(value2, false, true, nf);
								if (!phaseTerm.equals("")){
									if (path.styleIndex==1){phaseTerm+="°";} else if(path.styleIndex==2){phaseTerm+="gr";} else { phaseTerm+="rd"; }			
									text+=" "+phaseTerm;
								}
								text+=") ";
								String constantTerm=formatTerm(value3*value3-obj2.radius*obj2.radius/CabriJava.unitScale/CabriJava.unitScale, false, true, nf);
								text+=constantTerm+" = 0";
							} else {
								text="r = ";
								text+=formatTerm(obj2.radius/CabriJava.unitScale, true, true, nf);
							}
						}	
					} else if (inputs.elementAt(0) instanceof ConicCurve) {
						// A general conic is fitted through the five points that define it,
						// converted into axis coordinates.
						xRefMod=path.axes[1].linearValue(path.origin.posX+path.deltaX[0], path.origin.posY+path.deltaY[0]);
						yRefMod=path.axes[0].linearValue(path.origin.posX+path.deltaX[1], path.origin.posY+path.deltaY[1]);
						ConicCurve conique=(ConicCurve)inputs.elementAt(0);
						ConicFitter cf=new ConicFitter();
						PointD[] pts=new PointD[5];
						for (int i=0;i<5;i++){
							pts[i]=new PointD(path.axes[1].linearValue(conique.points[i].posX, conique.points[i].posY)/xRefMod,
								path.axes[0].linearValue(conique.points[i].posX, conique.points[i].posY)/yRefMod);
						}
						cf.fit(pts,EPSILON);
						text=formatConic(cf,nf);
					}
				}
			}
		} else {
			// Mode 3 evaluates the formula; any other mode shows the stored value, and both then
			// get the same unit conversion, including radians to angle units.
			if (mode==3){
				value2=evaluateFormula();
			} else {
				value2=value;
			}
			if (!unit.equals("")){
				if (unit.equals("mm")){value2=value2*10;}
				else if (unit.equals("m")){value2=value2/100;}
				else if (unit.equals("km")){value2=value2/100000;}
				else if (unit.equals("mm2")){value2=value2*100;}
				else if (unit.equals("m2")){value2=value2/10000;}
				else if (unit.equals("km2")){value2=value2/10000000000.0;}
				else if (unit.equals("gr")){value2=value2*200.0/Math.PI;}
				else if (unit.equals("\u00B0") || unit.equals("deg")){value2=value2*180.0/Math.PI;}	
			}
		} 
	
	// Values of 1e14 and above are written as a mantissa in [1, 10) times "10^e"; 2.5e15 with two
	// decimals gives "2.50 10^15 ". Formula results below 1e-12, unitless or in "WU", use the
	// shorter "e" notation.
	if (textBuilt==0){
		try{
		double magnitude=Math.abs(value2);
		if (magnitude>=1.0e14){
			int e=(int)(Math.floor(Math.log(magnitude)/LN10));
			double n2=(value2/Math.pow(10.0,e));
			while (Math.abs(n2)>=10) { n2/=10.0; e++; }
			while (Math.abs(n2)<1) { n2*=10.0; e--; }
			text=nf.format(n2)+" 10^"+Integer.toString(e)+" "; 
		}
		else if ((unit.equals("WU") || unit.equals(""))  && magnitude<1.0e-12 && magnitude>Double.MIN_VALUE && mode ==3){
			int e=(int)(Math.rint(Math.log(magnitude)/LN10));
			double n2=(value2/Math.pow(10.0,e));
			while (Math.abs(n2)>=10) { n2/=10.0; e++; }
			while (Math.abs(n2)<1) { n2*=10.0; e--; }
			nf.setMinimumFractionDigits(0);
			text=nf.format(n2)+"e"+Integer.toString(e);	
		} else {
			text=nf.format(value2);
			// Character 160, the no-break space some locales use for grouping, becomes a plain
			// space; the copy with separators replaced by '0' then detects a negative zero, so
			// −0.001 at two decimals shows "0.00" instead of "-0.00".
			text=text.replace((char)160,' ');
			text2=text.replace('.','0');
			text2=text2.replace(',','0');
			text2=text2.replace(' ','0');
			if (new Double(text2).doubleValue()==0 && text.startsWith("-")) {text=text.substring(1);}
			text+=" ";
		}
		text+=unit;
		// Infinities are shown as "∞" when osName contains "Mac" and "INF" otherwise, preceded by
		// "-" if negative; NaN, like any exception here, becomes the "nonexistent" message.
		if (value2==Double.POSITIVE_INFINITY || value2==Double.NEGATIVE_INFINITY){	
			if (value2==Double.POSITIVE_INFINITY){text="";}
			else {text="-";}
			if (parent.osName.indexOf("Mac")>-1){text+="\u221E ";}
			else {text+="INF";}
		} else if (Double.isNaN(value2)){
				text=CabriJava.messages.getString("nonexistent");
		}		
	}
	catch(Exception e){
		text=CabriJava.messages.getString("nonexistent");
		}
	}
}

	/**
	 * Bit 2 of style underlines and bit 7 overlines, one pixel inside the descent or ascent.
	 */
	private void drawTextWithDecorations(String str,int x,int y,int style,FontMetrics f, Graphics g){
		drawText(str, x, y,g);
		if ((style>>2)%2==1) {drawLine(x,y+f.getDescent()-1,x+f.stringWidth(str),y+f.getDescent()-1,g);} /* Soulignage */
		if ((style>>7)%2==1) {drawLine(x,y-f.getAscent()+1,x+f.stringWidth(str),y-f.getAscent()+1,g);} /* Surlignage */	
	}   
	
	/* 
		Draws the text at (coordx+offsetX, coordy+offsetY).
		Mode 0 draws the runs with automatic line wrapping and embedded Handles,
		the other modes draw a single value or equation.
		Returns the drawn width (0 in mode 0) and updates width and height.
	*/	
    public int drawText(int coordx, int coordy,Graphics g)
    {	
		int runEnd=0,fontSize=10,style=0,item=0,rise=0;	
		Color color2=Color.black; 
		String fontName=""; String text2="";
		
		int i=0,j=0; 
		
		/*	j: position of the first character of the current run */
		/*	i: index of the current run */

		int drawnWidth=0;
		/*	h: vertical position, pas: horizontal position, w2: widest line */
		int h=0,pas=0,w2=0;
		
		boolean first=true;

		Color currentColor=g.getColor();
		Font defaultFont=g.getFont();
		// Mode 0 wraps to the initial box, so the previous drawn size must not narrow the next
		// layout.
		width=initialWidth; height=initialHeight;	

		if (mode==0){
			// Each LegendItem run covers text from j up to its end index, and an end of −1 marks
			// the last run, which also ends the loop; pas is the pen x within the line and h the
			// baseline y.
			do{
			  	fontName=((LegendItem)runs.elementAt(i)).fontName;
			  	runEnd=((LegendItem)runs.elementAt(i)).end;
			  	fontSize=((LegendItem)runs.elementAt(i)).fontSize;
				color2=((LegendItem)runs.elementAt(i)).color;
				style=((LegendItem)runs.elementAt(i)).fontStyle;
				// exposant / indice : décalage vertical
				rise=0;
				// Bit 8 of style raises the run by a third of its fontSize, bit 9 lowers it; style%4 keeps
				// the two AWT style bits, bold and italic.
				if (((style)>>8)%2==1) {rise=fontSize/3;}
				else if (((style)>>9)%2==1) {rise=-fontSize/3;}
				g.setColor(color2);
				Font f1=new Font(fontName,style%4,fontSize);
				FontMetrics fm1=g.getFontMetrics(f1);
				if (i==0){h=fm1.getAscent();/*Permet de réserver l'espace pour la première ligne*/}
				g.setFont(f1);
				String temp3;
				if (runEnd>-1){
					temp3=text.substring(j,runEnd);
				}else{
					temp3=text.substring(j);
				}
				text2=""; 	
				// Spaces, newlines and "£" are returned as tokens of their own, so words can be
				// wrapped, lines broken and embedded values inserted.
				StringTokenizer st=new StringTokenizer(temp3,"£ \n",true);
				// item is moved to the next Handle in inputs, skipping other input objects, so
				// each "£" matches the next embedded handle.
				if (inputs!=null && item<inputs.size()){
					while (!(inputs.elementAt(item) instanceof Handle)){item++;}
				}
				while (st.hasMoreTokens())
				{
					String temp=st.nextToken();
					if(!temp.equals("£") && !temp.equals("\n")){
						//Ajout au Text2 courant sauf si Espace en début de texte
						if (!first || !temp.equals(" ")) text2+=temp;
					
						// While the pending line overflows the box, it is cut at the last space
						// that fits, as long as another line still fits within height, or inside a
						// word one character at a time down to one character. With width 100 and
						// "hello world" 110 pixels wide, "hello" is drawn and "world" starts the
						// next line.
						while ((pas+fm1.stringWidth(text2)>width)){
							/*	Saut de ligne automatique. */
							int t3=text2.lastIndexOf(' ');
							if (t3==-1)
							{
								t3=text2.length();
								if (t3>1){
									while (t3>1 && (pas + fm1.stringWidth(text2.substring(0,t3))>width))
									{
										t3--;
									}
								}
							}
							else {
								while (t3!=-1 && pas + fm1.stringWidth(text2.substring(0,t3))>width
										&& (h+fm1.getHeight())<=height) {t3=text2.substring(0,t3).lastIndexOf(' ');}
							}
							String s2=text2;
							if (t3!=-1){text2=text2.substring(0,t3);}
							drawTextWithDecorations(text2,coordx+(int)offsetX+pas,coordy+(int)offsetY+h-rise,style,fm1,g);
							w2=Math.max(pas+fm1.stringWidth(text2),w2);
							//les espaces en début de la ligne suivante sont évités
							if (t3!=-1){
								while (t3<s2.length() && s2.charAt(t3)==' '){t3++;}
								text2=s2.substring(t3);
							}
							h+=fm1.getHeight();
							pas=0;
						}
					} 
					else if (temp.equals("£") && ((Handle)inputs.elementAt(item)).shown){ // Insertion Numérique
						drawTextWithDecorations(text2,coordx+(int)offsetX+pas,coordy+(int)offsetY+h-rise,style,fm1,g);
						pas+=fm1.stringWidth(text2);
						w2=Math.max(pas,w2);
						Handle lo=(Handle)inputs.elementAt(item++);
					 	if (lo.enabled){
							lo.offsetX=offsetX+pas;
							lo.offsetY=offsetY+h;
							pas+=lo.drawText(coordx,coordy-g.getFontMetrics(new Font(((LegendItem)lo.runs.firstElement()).fontName,0,((LegendItem)lo.runs.firstElement()).fontSize)).getAscent(),g);
							w2=Math.max(pas,w2); 
						}
						text2="";
					} else { // Saut de Ligne simple
						drawTextWithDecorations(text2,coordx+(int)offsetX+pas,coordy+(int)offsetY+h-rise,style,fm1,g);
						w2=Math.max(pas+fm1.stringWidth(text2),w2);
						h+=fm1.getHeight();
						text2="";
						pas=0;
					}
					first=false;
				}
				// The text left after the last token is drawn and advances pas, so the next run
				// continues on the same line.
				if (!first){
					drawTextWithDecorations(text2,coordx+(int)offsetX+pas, coordy+(int)offsetY+h-rise,style,fm1,g);
					w2=Math.max(pas+fm1.stringWidth(text2),w2);
					pas+=fm1.stringWidth(text2);
				}
				// The last run (runEnd -1) sets the final width to the widest line plus one; earlier
				// runs only widen it.
				if (runEnd==-1) {width=w2+1;} else {width=Math.max(width,w2+1);}
				// The height is the last baseline plus the descent of the run just drawn.
				height=h+fm1.getDescent();
				j=runEnd;
				i++;
			} while (j!=-1);
		} else {
          	// Values and equations use only the first run's font, colour and style.
          	fontName=((LegendItem)runs.elementAt(i)).fontName;
		  	runEnd=((LegendItem)runs.elementAt(i)).end;
		  	fontSize=((LegendItem)runs.elementAt(i)).fontSize;
			color2=((LegendItem)runs.elementAt(i)).color;
			style=((LegendItem)runs.elementAt(i)).fontStyle;
			g.setColor(color2);
			Font f1=new Font(fontName,style%4,fontSize);
			FontMetrics fm1=g.getFontMetrics(f1);
			int ascent=fm1.getAscent();
			rise=0;
			if (((style)>>8)%2==1){rise=fontSize/3;}
			else if (((style)>>9)%2==1) {rise=-fontSize/3;}
			g.setFont(f1);
			/* unité au carré ou au cube : le dernier caractère est écrit en exposant */	
			if (value!=Double.POSITIVE_INFINITY && value!=Double.NEGATIVE_INFINITY && !Double.isNaN(value) && !unit.equals("")
					&& (unit.charAt(unit.length()-1)=='2' || unit.charAt(unit.length()-1)=='3')){
				drawTextWithDecorations(text.substring(0,text.length()-1),coordx+(int)offsetX,coordy+(int)offsetY+ascent-rise,style,fm1,g); 
				int w3=fm1.stringWidth(text.substring(0,text.length()-1));
				Font f2=new Font(fontName,0,fontSize-3);
				fm1=g.getFontMetrics(f2);
				String s2=String.valueOf(unit.charAt(unit.length()-1));
				g.setFont(f2);
				drawText(s2,coordx+(int)offsetX+w3,coordy+(int)offsetY+ascent-3,g);
				drawnWidth=w3+fm1.stringWidth(s2);
			} else if (elementKind.equals("Eq/Co") && text.indexOf("^")>-1) {
				text2=text;
				int w3=0;/* Largeur de la partie déjà ecrite */
				Font fn=new Font(fontName,0,fontSize-3);
				FontMetrics f2bis=g.getFontMetrics(fn);
				boolean p=false;
		  		while (text2.indexOf("^")>-1){	
		  			g.setFont(f1);
		  			drawTextWithDecorations(text2.substring(0,text2.indexOf("^")),coordx+(int)offsetX+w3,coordy+(int)offsetY+ascent-rise,style,fm1,g); 
		  			int sw=fm1.stringWidth(text2.substring(0,text2.indexOf("^")));
		  			drawnWidth+=sw; w3+=sw;
		  			g.setFont(fn);
		  			drawText("2",coordx+(int)offsetX+w3,coordy+(int)offsetY+ascent-3,g);
		  			sw=f2bis.stringWidth("2");
		  			drawnWidth+=sw; w3+=sw;
		  			if (text2.indexOf("^")==text2.length()-1){p=true; break;}
		  			text2=text2.substring(text2.indexOf("^")+1);
		  		}
		  		if (!p){
		  			g.setFont(f1);
		  			drawTextWithDecorations(text2,coordx+(int)offsetX+w3,coordy+(int)offsetY+ascent-rise,style,fm1,g); 
		  			drawnWidth+=fm1.stringWidth(text2);
		  		}
			} else { 
				drawnWidth=fm1.stringWidth(text);
				drawTextWithDecorations(text,coordx+(int)offsetX,coordy+(int)offsetY+ascent-rise,style,fm1,g); 
			}
			// Combines the main font's ascent with the last used metrics' descent and leading.
			height=ascent+fm1.getHeight()-fm1.getAscent();
			width=drawnWidth;
		}
		g.setFont(defaultFont);
		g.setColor(currentColor);
		// From now on width and height are measured, so paintSelected() may paint the background
		// and frame.
		notDrawn=false;
		return drawnWidth;
    }
    
    /**
     * Paints the background and frame from the size measured by the previous drawText() call, then
     * draws the text on top.
     */
    public void paintSelected(Graphics g, boolean showAllLabels)
    // Dessine le background et le cadre associé
    {
		if (enabled && !embedded && showAllLabels){
			// Bit 0 of styleIndex asks for a background fill and any higher bit for a frame; thickness
			// picks an outline, a 3-pixel or a 5-pixel border.
			if ((styleIndex % 2)!=0 && !notDrawn)
			// premier bit : fond
			{
				g.setColor(fillColor);
				fillRect(originX+(int)offsetX-1,originY+(int)offsetY,width,height,g);
			}
			if ((styleIndex >>1)!=0 && !notDrawn)
			{	g.setColor(frameColor);
				// thickness 0 gives a one-pixel outline, 1 a 3-pixel border and 2 a 5-pixel border
				// built from four bars around the box; other values give no frame.
				switch (thickness)
				{
					case 0:
						drawRect(originX+(int)offsetX-1,originY+(int)offsetY,width,height,g);
						break;
					case 1:
						fillRect(originX+(int)offsetX-4,originY+(int)offsetY-3,width+6,3,g); // +3
						fillRect(originX+(int)offsetX-4,originY+(int)offsetY-3,3,height+6,g); // +3
						fillRect(originX+(int)offsetX-4,originY+(int)offsetY+height,width+6,3,g); // +3
						fillRect(originX+(int)offsetX-1+width,originY+(int)offsetY-3,3,height+6,g); // +3
						break;
					case 2:
						fillRect(originX+(int)offsetX-6,originY+(int)offsetY-5,width+10,5,g);//+5
						fillRect(originX+(int)offsetX-6,originY+(int)offsetY-5,5,height+10,g);//+5
						fillRect(originX+(int)offsetX-6,originY+(int)offsetY+height,width+10,5,g);//+5
						fillRect(originX+(int)offsetX-1+width,originY+(int)offsetY-5,5,height+10,g);//+5
						break;
				}
			}
			drawText(originX,originY,g);
		}
	}

    /**
     * A hit is any point inside the last drawn box, borders included; thickness2 is not used, and
     * embedded handles are never hit.
     */
    public boolean containsPoint(int x,int y,double thickness2)
    // L'objet contient le point 
    {
	if (embedded || x<originX+(int)offsetX || x>originX+(int)offsetX+width
		|| y<originY+(int)offsetY || y>originY+(int)offsetY+height)
	{
	    return(false);
	}
	return(true);
    }

    /**
     * Keeps a label within a fixed distance of its element while keeping its direction. Around a
     * point the offset is cut to 30 pixels, so dx 60, dy 0 becomes an offset of 30 along the same
     * direction; from a line it is cut to 35 pixels beside its foot; from a circle it is kept
     * within 30 pixels inside or outside. Offsets within these limits stay as drag() set them.
     */
    public void adjustOffset(double dx, double dy,CurveBase element2)
    {
		if (element2 instanceof Point2)
		{
			if (Math.sqrt(dx*dx+dy*dy)>POINT_OFFSET_LIMIT)
			{
				double angle=((Point2)element2).signedAngle(((Point2)element2).posX+1000, ((Point2)element2).posY, ((Point2)element2).posX+dx, ((Point2)element2).posY+dy);
				offsetX=POINT_OFFSET_LIMIT*Math.cos(angle);
				offsetY=POINT_OFFSET_LIMIT*Math.sin(angle);
			}
		}
		else if (element2 instanceof Line)
		{
			Point2 proj;
			Line line=(Line)element2;
			if (line.distance(line.startPoint.posX+dx, line.startPoint.posY+dy) > LINE_OFFSET_LIMIT)
			{
				proj=line.perpendicularFoot(line.startPoint.posX+dx,line.startPoint.posY+dy);
				if (proj!=null)
				{
					double angle=proj.signedAngle(proj.posX+1000.0, proj.posY, line.startPoint.posX+dx, line.startPoint.posY+dy);
					double dpx=LINE_OFFSET_LIMIT*Math.cos(angle), dpy=LINE_OFFSET_LIMIT*Math.sin(angle);
					offsetX=dpx+proj.posX-line.startPoint.posX;
					offsetY=dpy+proj.posY-line.startPoint.posY;	
				}
			}
			// Lines and arcs also refresh the stored relative position so the label follows the
			// element later.
			attachTo(element2);
		}
		else if (element2 instanceof Arc)
		{
			Arc arc=(Arc)element2;
			double r=arc.center.distanceTo(arc.center.posX+dx, arc.center.posY+dy)-arc.radius;
			if (Math.abs(r)>CIRCLE_OFFSET)
			{
				double angle=arc.center.signedAngle(arc.center.posX+1000.0, arc.center.posY, arc.center.posX+dx, arc.center.posY+dy);
				int pol=1; if (r<0) {pol=-1;}
				offsetX=(arc.radius+pol*CIRCLE_OFFSET)*Math.cos(angle); 
				offsetY=(arc.radius+pol*CIRCLE_OFFSET)*Math.sin(angle);
			}
			attachTo(element2);
		}
	}

	//Teste si le point (x,y) est proche de l'élément mesuré
    public boolean isWithin(int x,int y,int tolerance){
		// The geometry is rebuilt on each call so the test follows inputs that have moved; a point
		// is hit within tolerance of its centre and other curves by their own containsPoint().
		boolean flag=false;
		resolvedElement=buildGeometry();
		if (resolvedElement!=null){
			if (resolvedElement instanceof Point2){
				flag=((Point2)resolvedElement).distanceTo(x,y)<tolerance;
			} else {
				flag=resolvedElement.containsPoint(x,y,tolerance);
			}
		}
		return flag;
	}

    //Deplacement du Handle
    public void drag(int oldX, int oldY, double newX, double newY){
    	// Drags the text to the pointer. For a text the anchor belongs to its last input, which
    	// must then be a Handle; numbers, measures, equations and formulas use their own.
    	Handle handle1=this;
		if (mode==0 && inputs!=null && !elementKind.equals("Eq/Co")){
			handle1=(Handle)handle1.inputs.elementAt(inputs.size()-1);
		}
		if (handle1.anchorPoint!=null){
			int tolerance=HIT_TOLERANCE;
			// A text not yet snapped must come within half the tolerance to snap but stays snapped
			// up to the full tolerance, so it does not flicker at the edge.
			if (!handle1.snapped) {tolerance=tolerance/2;}
			boolean wasSnapped=handle1.snapped;
			// The snap state is only re-evaluated once the handle has moved, or always for
			// equations.
			if (handle1.moved || elementKind.equals("Eq/Co")){
				snapped=handle1.snapped=handle1.isWithin((int)newX,(int)newY,tolerance);
			}
			// A snapped text is projected onto the geometry and placed at the anchor; just after
			// leaving the geometry it takes the pointer position as its offset; otherwise it moves
			// by the pointer's displacement.
			if (handle1.snapped){
				handle1.resolvedElement.projectPoint(newX-oldX,newY-oldY,handle1.anchorPoint);
				offsetX=handle1.anchorPoint.posX;offsetY=handle1.anchorPoint.posY;
			} else if (wasSnapped && !handle1.snapped){
				offsetX=newX;offsetY=newY;
			} else {
				offsetX=newX-oldX;offsetY=newY-oldY;
			}
		} else {
			offsetX=newX-oldX;offsetY=newY-oldY;
		}
		// For a label the new offset is then limited to the distance allowed around its parent
		// element.
		if (parentElement!=null){
			if (parentElement instanceof Point2){
				adjustOffset(newX-((Point2)parentElement).posX,newY-((Point2)parentElement).posY,parentElement);
			} else if (parentElement instanceof Line){	
				adjustOffset(newX-((Line)parentElement).startPoint.posX,newY-((Line)parentElement).startPoint.posY,parentElement);
			} else if (parentElement instanceof Arc){
				adjustOffset(newX-((Arc)parentElement).center.posX,newY-((Arc)parentElement).center.posY,parentElement);
			}
		}
	}

    /**
     * Refreshes the handle after its inputs changed: updateText() recomputes the text, and a
     * snapped measure puts its anchor back on the rebuilt geometry and copies it into its offsets
     * and, for a snapped parent handle, into the parent's offsets too. Enabled then becomes false
     * if any CurveBase input is disabled; without inputs it follows parentElement.
     */
    public void reset(){
    	if (mode!=0){
			updateText(); 
			if (mode==2){
				Handle parentH=(Handle)parentElement;
			    if ((parentH!=null && parentH.snapped && moved) || (parentH==null && snapped)){
			    	CurveBase element=buildGeometry();
					if (element!=null){
						if (!(element instanceof Point2)){
							// Non-point geometry moves the anchor onto itself; a point measure
							// uses the point itself as the anchor.
							element.placePoint(anchorPoint);
						} else {
							anchorPoint=(Point2)element;
						}
						if (parentH!=null){
							parentH.offsetX=offsetX=anchorPoint.posX;parentH.offsetY=offsetY=anchorPoint.posY;
						} else {
							offsetX=anchorPoint.posX;offsetY=anchorPoint.posY;
						}
					}
				}
			}
		}
		// With inputs present the method returns here, so parentElement is not consulted.
		if (inputs != null){
			enabled=true;
			for (int i=0;i<inputs.size();i++){
				// Teste si les objets en entrée sont enable
				if (inputs.elementAt(i) instanceof CurveBase && !((CurveBase)inputs.elementAt(i)).enabled){
					enabled=false; return;
				}
			}
			return;
		}
		enabled=true;
		// Test si le parent element est enable
		if (parentElement!=null){enabled=parentElement.enabled;}
	}
}
