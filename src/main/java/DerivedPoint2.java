// Mirror image of anchor through a point, a line or a polygon edge.
public class DerivedPoint2 extends Point2{
	/**
	 * The point being mirrored; reference is used when set, otherwise segment.
	 */
	Point2 anchor;
	Line source=null;
	Point2 reference=null;
	Polygon polygon=null;
	int sideIndex;
	Line segment=null;

	public DerivedPoint2(Point2 point,Line l){
		super(0.0,0.0);
		movable=false;
		anchor=point;
		source=l;
		segment=new Line(source.startPoint,source.endPoint);
	}

	public DerivedPoint2(Point2 point,Polygon shape,int index){
		super(0.0,0.0);
		movable=false;
		anchor=point;
		polygon=shape;
		// The modulo wraps the last index onto vertex 0, so index length-1 mirrors across the
		// closing edge.
		segment=new Line(shape.vertices[index],shape.vertices[(index+1)%shape.vertices.length]);
		sideIndex=index;
	}

	public DerivedPoint2(Point2 point1,Point2 point2){
		super(0.0,0.0);
		movable=false;
		anchor=point1;
		reference=point2;
	}

	public DerivedPoint2(Point2 point,Path axes,int axis){
		// Mirrors across the chosen axis line through the Line constructor.
		this(point,axes.axes[axis]);
	}

	public void updatePosition(){
		if(reference!=null){
			double offsX=reference.posX-anchor.posX,
				offsY=reference.posY-anchor.posY;
			// Point reflection: with anchor (1,2) and reference (3,3), the offset is (2,1), giving
			// (5,4).
			posX=reference.posX+offsX;
			posY=reference.posY+offsY;
		}
		else{
			// Reflection across a line doubles the offset from anchor to its perpendicular foot on
			// segment.
			Point2 perpend=segment.perpendicularFoot(anchor.posX,anchor.posY);
			double offsX=perpend.posX-anchor.posX,
				offsY=perpend.posY-anchor.posY;
			posX=perpend.posX+offsX;
			posY=perpend.posY+offsY;
		}
		enabled=true;
	}

	public void reset(){
		// Moves only while the anchor and its chosen mirror are enabled; otherwise this point is
		// disabled.
		if((reference!=null&&reference.enabled&&anchor.enabled)||(source!=null&&source.enabled&&anchor.enabled)||(polygon!=null&&polygon.enabled&&anchor.enabled))
			updatePosition();
		else
			enabled=false;
	}
}
