import java.awt.Graphics;
import java.util.Vector;

// Path of a point while its driver runs along the driver's curve, or the curve
// that the successive positions of a line or a circle touch
public class Locus extends CurveBase{

	Point2 driver,tracer;
	CurveBase tracedObject;
	int samples;
	// Vertex i is at (packed[i]%65536, ys[i]); 65536 is added when it is
	// not joined to vertex i-1.
	int[] packed,ys;
	int vertexCount=0;
	// Nearest edge and the fraction along it, left by nearestEdge.
	int edge;
	double fraction;

	public Locus(Point2 driver,CurveBase tracedObject,int samples,boolean flag1,boolean flag2,CabriJava figure){
		typeName="locus";
		this.driver=driver;
		this.tracedObject=tracedObject;
		// For a line or a circle tracer holds the vertex of each sample.
		tracer=tracedObject instanceof Point2?(Point2)tracedObject:new Point2(0,0);
		this.samples=samples;
		// A circle gives two branches.
		packed=new int[tracedObject instanceof Arc?2*samples:samples];
		ys=new int[packed.length];
		parent=figure;
		movable=false;
		reset();
	}

	// Puts the driver at sample i: an even step through the parameter range of
	// its curve c, or through the samples of a conic.
	void place(CurveBase c,int i){
		// u runs from 0 to 1 with both ends included; with 5 samples it takes 0, 0.25, 0.5, 0.75
		// and 1.
		double u=(double)i/(samples-1);
		if(c instanceof Path)
			c=((Path)c).axes[driver.pathIndex];
		if(c instanceof ConicCurve){
			ConicCurve k=(ConicCurve)c;
			if(k.pointCount>0)
				k.projectPoint(k.xs[(int)(u*(k.pointCount-1))],k.ys[(int)(u*(k.pointCount-1))],driver);
		}
		else if(c instanceof Polygon||c instanceof Locus){
			// (edge<<10)+fraction over all edges
			int n=c instanceof Polygon?((Polygon)c).vertices.length:((Locus)c).vertexCount-1;
			// The clamp keeps u=1 on the last edge at fraction 1 instead of a nonexistent edge n.
			// With n=4: e=min(4,3)=3 and the fraction is 4-3=1.
			int e=Math.min((int)(u*n),n-1);
			driver.setParameter((e<<Construction.SHIFT_BITS)+u*n-e);
		}
		else if(c instanceof Line&&!(c instanceof Segment)){
			// Unbounded: a distance of up to width+height of the applet from the start point,
			// on both sides except for rays.
			Line l=(Line)c;
			// Rays get u from 0 to 1, so they run one way only. The other lines get 2u-1, from -1
			// to 1.
			double d=(parent.appletSize.width+parent.appletSize.height)*(c instanceof Ray||c instanceof Ray2?u:2*u-1);
			// A DependentPoint gets the distance itself. Other lines get it in units of the
			// start-to-end length.
			driver.setParameter(c instanceof DependentPoint?d:d/l.startPoint.distanceTo(l.endPoint.posX,l.endPoint.posY));
		}
		else
			driver.setParameter(u);
		// The parameter may come from one axis of a Path, but the point is placed by its own
		// parent curve.
		driver.parentCurve.placePoint(driver);
	}

	// Samples the traced point along the driver's curve, recomputing what lies
	// between them, then puts the driver back.
	public void reset(){
		CurveBase c=driver.parentCurve;
		// This is restored after sampling, so the figure is left where it was.
		double saved=driver.getParameter();
		Vector v=new Vector();
		// The loop below expects the sorted list to end with the highest element indices, so it
		// can trim from the end.
		parent.collectReachable(new Integer(parent.elements.indexOf(driver)),v);
		parent.heapSort(v);
		// Only elements made before this one: the traced point depends on them,
		// and a locus among the later ones would sample again.
		int self=parent.elements.indexOf(this);
		if(self<0)
			self=parent.elements.size();
		while(v.size()>0&&((Integer)v.lastElement()).intValue()>=self)
			v.removeElementAt(v.size()-1);
		vertexCount=0;
		boolean joined=true,wasEnabled=false;
		// The position at the sample before: a point and the direction of a line,
		// or the centre and radius of a circle.
		double px=0,py=0,pu=0,pv=0;
		// If the driver's curve becomes disabled, sampling stops, and vertexCount keeps only the
		// vertices found so far.
		for(int i=0;i<packed.length&&c.enabled;++i){
			// For a circle the second pass repeats the same driver positions for the other branch.
			place(c,i%samples);
			parent.refreshList(driver,v);
			// Where the line or circle meets its position before, the circles on the
			// side of branch i/samples. Parallel lines and circles that don't meet
			// give an infinite or NaN x, which the range check below drops.
			if(tracedObject instanceof Line){
				Line l=(Line)tracedObject;
				double u=l.endPoint.posX-l.startPoint.posX,w=l.endPoint.posY-l.startPoint.posY;
				// On the first sample pu and pv are still 0; that vertex is left out anyway,
				// because the first sample of a branch is never enabled.
				double t=((l.startPoint.posX-px)*w-(l.startPoint.posY-py)*u)/(pu*w-pv*u);
				tracer.posX=px+t*pu;
				tracer.posY=py+t*pv;
				px=l.startPoint.posX;py=l.startPoint.posY;pu=u;pv=w;
			}
			else if(tracedObject instanceof Arc){
				Arc a=(Arc)tracedObject;
				double dx=a.center.posX-px,dy=a.center.posY-py,d=Math.sqrt(dx*dx+dy*dy);
				// e is the distance from the previous centre along the line of centres. h is half
				// the chord divided by d, with its sign chosen by the branch.
				double e=(d*d+pu*pu-a.radius*a.radius)/(2*d),h=(i<samples?1:-1)*Math.sqrt(pu*pu-e*e)/d;
				tracer.posX=px+e*dx/d-h*dy;
				tracer.posY=py+e*dy/d+h*dx;
				px=a.center.posX;py=a.center.posY;pu=a.radius;
			}
			if(tracedObject!=tracer){
				// A sample needs a previous position to meet with, so the first sample of each
				// branch is always off. It also needs both this position and the previous one
				// defined.
				tracer.enabled=i%samples>0&&wasEnabled&&tracedObject.enabled;
				wasEnabled=tracedObject.enabled;
			}
			// An undefined sample, or one outside the x range packed can hold,
			// lifts the pen before the next vertex.
			if(tracer.enabled&&tracer.posX>=0&&tracer.posX<65535){
				// The added 65536 marks this vertex as not joined to the one before it.
				packed[vertexCount]=(int)Math.round(tracer.posX)+(joined?0:65536);
				ys[vertexCount++]=(int)Math.round(tracer.posY);
				joined=true;
			}
			else
				joined=false;
		}
		driver.setParameter(saved);
		c.placePoint(driver);
		// Dependents are recomputed for the restored driver position.
		parent.refreshList(driver,v);
		// Fewer than two vertices give no edge to draw or hit.
		enabled=driver.enabled&&vertexCount>1;
	}

	Point2 vertex(int i){
		// %65536 drops the break mark.
		return new Point2(packed[i]%65536,ys[i]);
	}

	// Draws the joined edges
	public void paintSelected(Graphics g,boolean showAllLabels){
		if(enabled){
			g.setColor(color);
			for(int i=1;i<vertexCount;++i)
				if(packed[i]<65536)
					drawClipped(packed[i-1]%65536,ys[i-1],packed[i],ys[i],thickness,true,g);
		}
	}

	// Distance from (x,y) to the nearest joined edge, whose index and
	// fraction go to edge and fraction; Double.MAX_VALUE if there is none.
	double nearestEdge(double x,double y){
		double leastDistance=Double.MAX_VALUE;
		for(int i=1;i<vertexCount;++i){
			if(packed[i]>65535)
				continue;
			// packed[i] holds no mark here, so dx can use it as it stands.
			double x1=packed[i-1]%65536,y1=ys[i-1],dx=packed[i]-x1,dy=ys[i]-y1;
			// The projection is clamped to the edge's ends. An edge of zero length gives fraction
			// 0.
			double f=(dx==0&&dy==0)?0:Math.max(0,Math.min(1,((x-x1)*dx+(y-y1)*dy)/(dx*dx+dy*dy)));
			double dist=Math.sqrt((x1+f*dx-x)*(x1+f*dx-x)+(y1+f*dy-y)*(y1+f*dy-y));
			if(dist<leastDistance){
				leastDistance=dist;
				edge=i-1;
				fraction=f;
			}
		}
		return leastDistance;
	}

	public boolean containsPoint(int x,int y,double within){
		return enabled&&nearestEdge(x,y)<within;
	}

	// Puts which on the nearest edge point, with parameter (edge<<10)+fraction.
	public void projectPoint(double x,double y,Point2 which){
		if(enabled&&nearestEdge(x,y)<Double.MAX_VALUE){
			which.setParameter((edge<<Construction.SHIFT_BITS)+fraction);
			new Segment(vertex(edge),vertex(edge+1)).placePoint(which);
		}
	}

	// Puts point on edge (int)parameter>>10 at its fraction; as in Polygon the
	// edge after the last vertex runs back to vertex 0.
	public boolean placePoint(Point2 point){
		if(point.enabled&&enabled){
			// The edge index is the integer part shifted right, wrapped by vertexCount. For
			// example (3<<10)+0.5 gives edge 3. enabled guarantees that vertexCount is over 1.
			int i=(((int)point.getParameter())>>Construction.SHIFT_BITS)%vertexCount;
			new Segment(vertex(i),vertex((i+1)%vertexCount)).placePoint(point);
		}
		return true;
	}
}
