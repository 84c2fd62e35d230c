import java.awt.Graphics;
import java.util.Vector;

// Filled polygon through an ordered list of points
public class Polygon extends CurveBase{
	
	// The (ordered) points which define the polygon.
	Point2[] vertices;
	// Working copies of the vertices, with collinear points removed.
	IndexedPoint[] hullPoints;
	// Marks which hullPoints are already on the hull.
	boolean[] used;
	// hull: the points of the filled outline; outline: the vertices
	// together with the edge crossings; pockets: one vector of
	// crossing points per edge.
	Vector hull, outline, pockets;
	// The smallest unit of length that's considered non-trivial.
	static final double EPSILON = 0.001;
	static final double MIN_SIGNED_DISTANCE = 0.5;
	static final double EPSILON_DISTANCE = 0.001;
	static final double MIN_SEGMENT_DEPTH = 0.01;
	// Number of valid entries in hullPoints
	private int hullSize=0;

	public Polygon(Point2[] p){
		typeName="polygon";
		vertices=new Point2[p.length];
		childCount=p.length;
		children=new CurveBase[childCount];
		// The loop runs up to p.length inclusive, so i%p.length
		// visits the first point once more at the end.
		for(int i=0;i<=p.length;++i){
			// vertices and children hold the same Point2 objects as p.
			vertices[i%p.length]=p[i%p.length];
			children[i%p.length]=p[i%p.length];
			if(!p[i%p.length].enabled)
				enabled=false;
			if(p[i%p.length].attached||!p[i%p.length].movable||p[i%p.length] instanceof Midpoint)
				movable=false;
		}
	}

	// Removes index index (0<=index<=hullSize-1) of hullPoints
	// and moves the following points over to fill the gap.
	private void removeHullPoint(int index){
		// The last remaining point is never removed.
		if(hullSize<2)
			return;
		for(int i=index;i<hullSize-1;++i){
			hullPoints[i]=hullPoints[i+1];
			// Keeps each point's index equal to its array slot.
			hullPoints[i].index=i;
		}
		// Entries from hullSize on are stale; used keeps its original length.
		--hullSize;
	}


	// Instantiates hullPoints and hull
	private void initHull(){
		hullPoints=new IndexedPoint[vertices.length];
		hullSize=vertices.length;
		used=new boolean[hullSize];
		// Makes a copy of the polygon's vertices
		for(int i=0;i<hullSize;++i){
			hullPoints[i]=new IndexedPoint(vertices[i].posX,vertices[i].posY,i);
			used[i]=false;
		}
		// Delete redundant collinear points.
		if(hullSize>2){
			for(int i=0;i<hullSize;++i){
				if(isCollinearOrNear(hullPoints[i],hullPoints[(i+1)%hullSize],hullPoints[(i+2)%hullSize]))
					if(distance(hullPoints[i],hullPoints[(i+2)%hullSize])<EPSILON){
						// Points i and i+2 coincide, so the path goes out to i+1 and straight
						// back; both i+1 and i+2 are dropped, leaving i.
						int remove1=(i+2)%hullSize;
						int remove2=(i+1)%hullSize;
						// (i+2) is removed first so that, when it is the higher index, (i+1) still
						// names the same point.
						removeHullPoint(remove1);
						removeHullPoint(remove2);
					}
					else
						removeHullPoint((i+1)%hullSize);
			}
		}
		hull =new Vector();
		outline =new Vector();
		pockets =new Vector();
	}


	// True if (tx,ty) lies strictly between p and q along the
	// direction from q to p.
	public boolean liesBetween(Point p,Point q,double tx,double ty){
		// Check the special cases:  p==q or t==p or t==q.
		double dx=p.x-q.x;
		double dy=p.y-q.y;
		// Both terms are dot products with p-q: the first is positive when t lies past p, the
		// second when t lies before q. The -0.01 margin makes a touch at an endpoint count as
		// outside, so edges that only share a vertex report no crossing. With p=(2,0), q=(0,0),
		// t=(1,0) both terms are -2 and it returns true; t=(2,0) gives 0 and returns false.
		if((dx==0 && dy==0)||(dx*(tx-p.x)+dy*(ty-p.y)>-0.01)||(dx*(q.x-tx)+dy*(q.y-ty)>-0.01))
			return false;
		else
			return true;
	}

	// Given that t is collinear with p and q, is t strictly between
	// p and q on the x axis (or the y axis for a vertical segment)?
	public boolean isBetweenOnAxis(Point p,Point q,Point t){
		// Compares along x unless the segment is nearly vertical; strict tests exclude both
		// endpoints.
		if(Math.abs(p.x-q.x)>EPSILON){
			if((t.x>p.x&&t.x<q.x)||(t.x<p.x&&t.x>q.x))
				return true;
			else
				return false;
		}
		else{
			if((t.y>p.y&&t.y<q.y)||(t.y<p.y&&t.y>q.y))
				return true;
			else
				return false;
		}
	}

	// Points which define intersection of segments must
	// lie between the pairs of points defining segments.
	// Returns null if there are no such points, a
	// 1-element array with a point where the segments
	// intersect, or two elements if the segments are
	// collinear and overlap.
	public Point[] intersectSegments(Point p1,Point p2,Point p3,Point p4){
		double a=p2.y-p1.y;
		double b=p1.x-p2.x;
		double c=p3.x-p4.x;
		double d=p4.y-p3.y;
		// a*c-b*d is the determinant; at 0.01 or less in magnitude the lines are treated as
		// parallel.
		if(Math.abs(a*c-b*d)>0.01){
			double n1=p1.x*p2.y-p1.y*p2.x;
			double n2=p3.x*p4.y-p3.y*p4.x;
			// Cramer's rule on a*x+b*y=n1 and d*x+c*y=n2. For (0,0)-(2,2) against (0,2)-(2,0):
			// det=-8, n1=0, n2=-4, giving (1,1).
			double tx=(n1*(p3.x-p4.x)-n2*(p1.x-p2.x))/(a*c-b*d);
			double ty=(n2*(p2.y-p1.y)-n1*(p4.y-p3.y))/(a*c-b*d);
			// Check to make sure tx, ty is within both segments.
			if(liesBetween(p1,p2,tx,ty)&&liesBetween(p3,p4,tx,ty)){
				Point[] t=new Point[1];
				t[0]=new Point(tx,ty);
				return t;
			}
			return null;
		}
		// Otherwise, check to see if the segments are
		// coincident.
		else if(isCollinearOrNear(p1,p2,p3)){
			int hits=0;
			Point inter1=null,inter2=null;
			if(isBetweenOnAxis(p1,p2,p3)){
				inter1=p3;
				++hits;
			}
			if(isBetweenOnAxis(p1,p2,p4)){
				if(++hits==1)
					inter1=p4;
				else
					inter2=p4;
			}
			if(isBetweenOnAxis(p3,p4,p1)){
				if(++hits==1)
					inter1=p1;
				else
					inter2=p1;
			}
			if(isBetweenOnAxis(p3,p4,p2)){
				if(++hits==1)
					inter1=p2;
				else
					inter2=p2;
			}
			if(hits==0)
				return null;
			else{
				Point[] t=new Point[hits];
				t[0]=inter1;
				if(hits>1)
					t[1]=inter2;
				return t;
			}
		}
		else
			return null;
	}

	// Signed distance from a point to a line
	private double signedDistance(Point point,Point np1,Point np2){
		double a=np1.x-np2.x;
		double b=np1.y-np2.y;
		// Coincident line points give positive infinity, so every unused point passes the
		// MIN_SIGNED_DISTANCE test.
		if(Math.abs(a)<1e-07&&Math.abs(b)<1e-07)
			return Double.POSITIVE_INFINITY;
		// Positive on one side of the line np1->np2 and negative on the other; for np1=(0,0),
		// np2=(1,0) the point (0,3) gives 3. Swapping np1 and np2 flips the sign, which is how
		// buildChain(max,min) reaches the other side.
		return (b*point.x-a*point.y-b*np1.x+a*np1.y)/Math.sqrt(a*a+b*b);
	}

	// The idea is to look for the leftmost/rightmost points,
	// find the point furthest from the line between two hull points,
	// and recursively repeat this on both sides.

	// Build one side's hull chain recursively
	private void buildChain(int def1,int def2){
		// Position of def1 in the hull list
		int lastHullPointIndex=-1;
		for(int i=0;i<hull.size();++i)
			if(((IndexedPoint)hull.elementAt(i)).index==def1){
				lastHullPointIndex=i;
				break;
			}
		double dist,maxDist=Double.NEGATIVE_INFINITY;
		int farthestIndex=-1;
		for(int i=0;i<hullSize;++i)
			if(!used[i]){
				dist=signedDistance(hullPoints[i],hullPoints[def1],hullPoints[def2]);
				// Points closer than half a unit to the line, or on its negative side, are left
				// off this chain.
				if(dist>maxDist&&dist>MIN_SIGNED_DISTANCE){
					maxDist=dist;
					farthestIndex=i;
				}
			}
		// Insert the farthest point after def1 and recurse on
		// both new sides.
		if(farthestIndex!=-1){
			used[farthestIndex]=true;
			// Inserting right after def1 keeps the hull ordered def1, farthest, def2, so the two
			// recursive calls fill the gaps on either side.
			if(lastHullPointIndex==hull.size()-1)
				hull.addElement(hullPoints[farthestIndex]);
			else
				hull.insertElementAt(hullPoints[farthestIndex],lastHullPointIndex+1);
			buildChain(def1,farthestIndex);
			buildChain(farthestIndex,def2);
		}
	}

	// Compute the hull's initial side
	private void initExtremes(){
		// Find rightmost (xmax) and leftmost (xmin) points in
		// hull points array
		double xmin=Double.MAX_VALUE,xmax=-Double.MAX_VALUE;
		int max=-1,min=-1;
		for(int i=0;i<hullSize;++i){
			if(hullPoints[i].x<xmin){
				xmin=hullPoints[i].x;
				min=i;
			}
			if(hullPoints[i].x>xmax){
				xmax=hullPoints[i].x;
				max=i;
			}
		}
		// Strict comparisons keep the first of equal extremes; when all x match, min and max are
		// both 0 and the same point is added twice.
		hull.addElement(hullPoints[min]);
		used[min]=true;
		hull.addElement(hullPoints[max]);
		used[max]=true;
		// When all points share one x value there is no side to split.
		if(hullPoints[min].x!=hullPoints[max].x){
			// Now, compute hull sides on both sides of this line
			buildChain(min,max);
			buildChain(max,min);
		}
	}

	// Euclidean distance from p to r
	private double distance(Point p,Point r){
		return Math.sqrt((p.x-r.x)*(p.x-r.x)+(p.y-r.y)*(p.y-r.y));
	}

	// Inserts here into where, keeping the points sorted by their
	// position along the edge; points at the same position are
	// ordered by their angle around against.
	private void insertSorted(IntersectionPoint here,Vector where,IndexedPoint against,double segLength){
		double pos=here.position;
		int i=0;
		if(where.size()==0)
			where.addElement(here);
		else{
			// Skip past the points that lie before this one
			IntersectionPoint thru=(IntersectionPoint)where.firstElement();
			double theirpos=thru.position;
			// Advances past entries with a smaller position; afterwards i is the first entry not
			// before here, or the last entry.
			while((theirpos<pos)&&(i<where.size()-1)){
				++i;
				thru=(IntersectionPoint)where.elementAt(i);
				theirpos=thru.position;
			}
			if(i==where.size()-1&&theirpos<pos)
				where.addElement(here);
			else{
				// Points at the same position are ordered by the
				// angle toward the end of their edge.
				while(theirpos==pos&&i<where.size()){
					if(normalizedAngle(here,against,hullPoints[here.edgeEnd])<normalizedAngle(here,against,hullPoints[thru.edgeEnd]))
						break;
					++i;
					if(i==where.size())
						break;
					thru=(IntersectionPoint)where.elementAt(i);
					theirpos=thru.position;
				}
				where.insertElementAt(here,i);
			}
		}
	}

	// Signed angle at center from p1 to p2.
	private double angleAt(Point center,Point p1,Point p2){
		// atan2 of cross and dot gives the signed angle in (-PI,PI]; p1=(1,0), p2=(0,1) around the
		// origin give PI/2.
		double ox1=p1.x-center.x;
		double oy1=p1.y-center.y;
		double ox2=p2.x-center.x;
		double oy2=p2.y-center.y;
		// First, the angle according to tangent
		double theta=Math.atan2((ox1*oy2)-(oy1*ox2),(ox1*ox2)+(oy1*oy2));
		// Values above PI are shifted down by PI
		if(theta-Math.PI>0.0)
			return theta-Math.PI;
		return theta;
	}

	// Exactly the same as angleAt, but since that
	// can return values between -PI and PI, I want
	// the values between zero and 2 PI.
	private double normalizedAngle(Point center,Point p1,Point p2){
		double theta=angleAt(center,p1,p2);
		// -PI/2 becomes 3*PI/2.
		if(theta<0.0)
			return theta+2.0*Math.PI;
		return theta;
	}

	// Intersects the edge (hullPoints[start],hullPoints[end]) with the
	// earlier polygon edges and records the crossings in pockets.
	// Returns true if there were no crossings.
	private boolean computePocket(int start,int end){
		// Crossing points along this edge
		Vector crossings=new Vector();
		// Starting point depends on whether we're doing
		// hull side n-1,0.
		int j=0;
		// The closing edge (hullSize-1,0) shares vertex 0 with edge (0,1), so that edge is
		// skipped.
		if(end==0)
			j=1;
		double roofSlantLength=distance(hullPoints[start],hullPoints[end]);
		// Only edges ending before start-1 are tested, so each pair of edges is intersected once,
		// from the later edge; neighbours sharing an endpoint are excluded.
		for(;j<start-1;++j)
			if((j+1)%hullSize!=start&&j!=end&&(j+1)%hullSize!=end){
				double floorSlantLength=distance(hullPoints[j],hullPoints[(j+1)%hullSize]);
				// Compute the intersections
				Point[] t=intersectSegments(hullPoints[j],hullPoints[(j+1)%hullSize],hullPoints[start],hullPoints[end]);
				if(t!=null)
					// Each crossing is stored on both edges, the two
					// copies linked as twins.
					for(int k=0;k<t.length;++k){
						Point inter=t[k];
						IntersectionPoint roofPoint;
						// computeHull always passes start<end or the closing edge, so edgeStart is
						// start, the index of this edge's pocket.
						if(start<end||(start==hullSize-1&&end==0))
							roofPoint=new IntersectionPoint(inter.x,inter.y,null,start,end);
						else
							roofPoint=new IntersectionPoint(inter.x,inter.y,null,end,start);
						insertSorted(roofPoint,crossings,hullPoints[start],roofSlantLength);
						IntersectionPoint floorPoint=new IntersectionPoint(inter.x,inter.y,roofPoint,j,(j+1)%hullSize);
						roofPoint.twin=floorPoint;
						// pockets must already hold hullSize vectors before the first call.
						insertSorted(floorPoint,(Vector)pockets.elementAt(j),hullPoints[j],floorSlantLength);
					}
			}
		// Replaces this edge's pocket, so edges must be processed in rising index order: a pocket
		// gains floor points only from later edges, after it has been set here.
		pockets.setElementAt(crossings,start);
		return crossings.isEmpty();
	}

	// True if p1, p2 and p3 are (nearly) collinear
	private boolean isCollinearOrNear(Point p1,Point p2,Point p3){
		int test=0;
		// If this segment starts and ends on the
		// same point, it's collinear.
		if(distance(p1,p3)<EPSILON)
			return true;
		// Otherwise, if they're both vertical, it's
		// collinear if they are on the same x
		// coordinate.
		else if(Math.abs(p2.x-p1.x)<EPSILON&&Math.abs(p2.x-p3.x)<EPSILON)
			return true;
		// Otherwise test the cross product.
		else{
			// Cross product, twice the triangle's area, not divided by any length, so EPSILON here
			// is an area. (0,0),(1,0),(2,0.0004) gives 0.0004 and counts as collinear.
			double result=(p2.x-p1.x)*(p3.y-p1.y)
				-(p3.x-p1.x)*(p2.y-p1.y);
			if(Math.abs(result)<EPSILON)
				return true;
		}
		return false;
	}

	// Computes the filled outline (hull) of the polygon
	private void computeHull(){
		initHull();
		// Two or fewer points after removal leave hull empty.
		if(hullSize<=2)
			return;
		initExtremes();
		// Returns now if polygon has a zero or one line
		// segment side hull.
		if(hull.size()<=2)
			return;
		boolean convex=true;
		// One pockets vector per hull point
		for(int i=0;i<hullSize;++i)
			pockets.addElement(new Vector());
		// Edges (i-1,i) and the closing edge (hullSize-1,0)
		for(int i=1;i<hullSize;++i)
			if(computePocket(i-1,i)==false)
				convex=false;
		if(computePocket(hullSize-1,0)==false)
			convex=false;
		// Build the outline from the vertices and, unless convex,
		// each edge's crossing points.
		for(int i=0;i<hullSize;++i){
			outline.addElement(hullPoints[i]);
			// Convex polygons get no crossing points; their outline is just the vertices.
			if(convex||pockets.size()<=i||pockets.elementAt(i)==null||((Vector)pockets.elementAt(i)).size()==0)
				continue;
			Vector pointsAlongEdge=(Vector)pockets.elementAt(i);
			for(int j=0;j<pointsAlongEdge.size();++j)
				outline.addElement(pointsAlongEdge.elementAt(j));
		}
		// A convex polygon is its own outline.
		if(convex){
			// hull and outline are then the same Vector object.
			hull=outline;
			return;
		}
		// Link outline points that share coordinates into rings
		// through next.
		for(int i=0;i<outline.size();++i){
			Point one=(Point)outline.elementAt(i);
			// j stops short of i-1, so a point is never linked with the one just before it.
			for(int j=0;j<i-1;++j){
				Point two=(Point)outline.elementAt(j);
				// Points within EPSILON are linked; a last point that repeats the first closes the
				// outline and is removed instead.
				if(Math.abs(one.x-two.x)<EPSILON&&Math.abs(one.y-two.y)<EPSILON)
					if(!(i==outline.size()-1&&j==0))
						if(two.next==null){
							one.next=two;
							two.next=one;
							break;
						}
						else{
							// Insert one into two's ring
							Point three=two;
							// Finds two's predecessor so one can be spliced in before two and the
							// ring stays closed.
							while(three.next!=two)
								three=three.next;
							one.next=two;
							three.next=one;
							break;
						}
					else
						outline.removeElementAt(outline.size()-1);
			}
		}
		// Walk from each hull point to the next one, inserting the
		// outline points that lie between them.
		int nextIndex=0;
		// nextIndex is where the next filled-in point is inserted.
		Point anchor=(IndexedPoint)hull.elementAt(nextIndex++);
		int size=hull.size();
		// Index of the hull vertex the walk last came from.
		int basePoint=((IndexedPoint)hull.lastElement()).index;
		Point target;
		for(int i=0;i<size;++i){
			target=(Point)hull.elementAt(nextIndex%hull.size());
			int anchorIndex=((IndexedPoint)anchor).index;
			int targetIndex=((IndexedPoint)target).index;
			// No walk is needed when a point linked to the anchor
			// is adjacent to target.
			boolean linkedNextToTarget=false;
			Point loopPoint=hullPoints[anchorIndex];
			if(hullPoints[anchorIndex].next!=null)
				do{
					loopPoint=loopPoint.next;
					if(loopPoint==hullPoints[anchorIndex])
						break;
					// Adjacency includes the wrap-around pair 0 and hullSize-1.
					if(loopPoint instanceof IndexedPoint&&	(Math.abs(((IndexedPoint)loopPoint).index-targetIndex)==1||Math.abs(((IndexedPoint)loopPoint).index-targetIndex)==hullSize-1)){
						linkedNextToTarget=true;
						break;
					}
				} while(true);
			// Adjacent hull points are already joined by an edge, so nothing is inserted between
			// them.
			if(!linkedNextToTarget&&Math.abs(anchorIndex-targetIndex)!=1&&Math.abs(anchorIndex-targetIndex)!=hullSize-1){
				double primaryRelativeSlant=angleAt(anchor,hullPoints[(anchorIndex+1)%hullSize],hullPoints[targetIndex]),secondaryRelativeSlant=angleAt(anchor,hullPoints[(anchorIndex==0?hullSize-1:anchorIndex-1)],hullPoints[targetIndex]);
				// Direction of travel along the outline: 1 forward, -1 backward.
				int direction;
				if(primaryRelativeSlant<secondaryRelativeSlant)
					direction=1;
				else
					direction=-1;
				// Set when the anchor was moved onto a linked point
				// or a pocket point.
				boolean redirected=false;
				// Continue filling in the hull's vertices until we reach target
				walk:{
					do{
						if(anchor.equalsPoint(target))
							break walk;
						// Look through the points linked to the anchor
						// for the widest turn.
						else if(anchor.next!=null){
							Point keeper=anchor;
							double widestAngle=0.0;
							Point widestTurn=anchor;
							do{
								// Turn toward a neighbouring vertex
								if(keeper instanceof IndexedPoint){
									int nextIndexedAnchor=((IndexedPoint)keeper).index;
									if(nextIndexedAnchor==0)
										nextIndexedAnchor=hullSize-1;
									else
										nextIndexedAnchor--;
									// Checks the previous and then the next vertex: with index 0
									// and hullSize 5 the candidates are 4 and (4+2)%5=1.
									for(int dir=-1;dir<2;dir+=2){
										if(basePoint!=nextIndexedAnchor){
											double nextAngle=normalizedAngle(hullPoints[anchorIndex],hullPoints[basePoint],hullPoints[nextIndexedAnchor]);
											if(nextAngle>widestAngle){
												widestTurn=keeper;
												widestAngle=nextAngle;
												direction=dir;
											}
										}
										nextIndexedAnchor=(nextIndexedAnchor+2)%hullSize;
									}
								}
								// Turn onto a pocket through the twin
								else if(keeper!=anchor){
									IntersectionPoint otherSide=((IntersectionPoint)keeper).twin;
									if(otherSide.edgeStart==anchorIndex){
										if(!anchor.equalsPoint(hullPoints[((IntersectionPoint)keeper).edgeStart])&&basePoint!=((IntersectionPoint)keeper).edgeStart){
											double nextAngle=normalizedAngle(anchor,hullPoints[basePoint],hullPoints[((IntersectionPoint)keeper).edgeStart]);
											if(nextAngle>widestAngle){
												widestTurn=otherSide;
												widestAngle=nextAngle;
												direction=-1;
											}
										}
										if(!anchor.equalsPoint(hullPoints[((IntersectionPoint)keeper).edgeEnd])&&basePoint!=((IntersectionPoint)keeper).edgeEnd){
											double nextAngle=normalizedAngle(anchor,hullPoints[basePoint],hullPoints[((IntersectionPoint)keeper).edgeEnd]);
											if(nextAngle>widestAngle){
												widestTurn=otherSide;
												widestAngle=nextAngle;
												direction=1;
											}
										}
									}
								}
								// On to the next point linked to the anchor.
								keeper=keeper.next;
							} while(keeper!=anchor);
							redirected=false;
							if(widestTurn!=anchor){
								anchor=widestTurn;
								if(anchor instanceof IndexedPoint)
									anchorIndex=((IndexedPoint)anchor).index;
								redirected=true;
							}
						}
						// From a vertex, step to the next vertex unless a
						// crossing point on the edge comes first.
						if(anchor instanceof IndexedPoint){
							int realNextPoint,toPocket;
							if(direction==1){
								realNextPoint=(anchorIndex+1)%hullSize;
								toPocket=anchorIndex;
							}
							else{
								realNextPoint=(anchorIndex==0?(hullSize-1):(anchorIndex-1));
								toPocket=(anchorIndex==0?(hullSize-1):(anchorIndex-1));
							}
							redirected=false;
							int j=(direction==1?0:((Vector)pockets.elementAt(toPocket)).size());
							if(direction==1){
								for(;j<((Vector)pockets.elementAt(anchorIndex)).size();++j){
									loopPoint=(Point)((Vector)pockets.elementAt(anchorIndex)).elementAt(j);
									if(!loopPoint.equalsPoint(hullPoints[anchorIndex])&&!loopPoint.equalsPoint(hullPoints[realNextPoint])){
										redirected=true;
										break;
									}
								}
							}
							else while(j>0){
								--j;
								loopPoint=(Point)((Vector)pockets.elementAt(toPocket)).elementAt(j);
								if(!loopPoint.equalsPoint(hullPoints[anchorIndex])&&!loopPoint.equalsPoint(hullPoints[realNextPoint])){
									redirected=true;
									break;
								}
							}
							if(redirected==false){
								anchor=hullPoints[realNextPoint];
								basePoint=anchorIndex;
							}
							else
								anchor=loopPoint;
						}
						// From a crossing point, go to an edge end it sits
						// on, or cross over to its twin and follow the outline.
						else{
							IntersectionPoint outside=((IntersectionPoint)anchor),inside=outside.twin;
							if(anchor.equalsPoint(hullPoints[inside.edgeStart]))
								anchor=hullPoints[inside.edgeStart];
							else if(anchor.equalsPoint(hullPoints[inside.edgeEnd]))
								anchor=hullPoints[inside.edgeEnd];
							else{
								if(!redirected)
									if(normalizedAngle(anchor,hullPoints[anchorIndex],hullPoints[inside.edgeStart])<normalizedAngle(anchor,hullPoints[anchorIndex],hullPoints[inside.edgeEnd]))
										direction=1;
									else
										direction=-1;
								anchor=inside;
								anchorIndex=(direction==1?inside.edgeStart:inside.edgeEnd);
								// Step along the outline, skipping crossing
								// points already on the hull.
								do{
									int nextAnchorIndex=outline.indexOf(anchor)+direction;
									// Java's % keeps the sign of the dividend, so an index of -1
									// stays negative and is wrapped to the last element here.
									if(nextAnchorIndex%outline.size()<0)
										nextAnchorIndex=outline.size()-1;
									else
										nextAnchorIndex%=outline.size();
									anchor=(Point)outline.elementAt(nextAnchorIndex);
								} while(anchor instanceof IntersectionPoint&&hull.indexOf(anchor)!=-1);
							}
						}
						if(anchor instanceof IndexedPoint)
							anchorIndex=((IndexedPoint)anchor).index;
						if(target.equalsPoint(anchor))
							break walk;
						// Each inserted point advances nextIndex; the loop ends once it exceeds
						// twice the outline size.
						hull.insertElementAt(anchor,nextIndex++);
					}	while(nextIndex<=outline.size()*2);
					// The walk ran too long; finish after this side.
					i=size;
				}
			}
			else
				basePoint=anchorIndex;
			anchor=target;
			// Skips past target, which is already in hull.
			++nextIndex;
			// Guard against an endless walk
			if(nextIndex>outline.size()*2)
				break;
		}
	}

	// Fills the hull outline.
	public void fillHull(Graphics g){
		int [] xpts=new int[hull.size()];
		int [] ypts=new int[hull.size()];
		for(int i=0;i<hull.size();++i){
			// Rounded to whole pixels and shifted by the parent's origin.
			xpts[i]=(int)Math.round(((Point)hull.elementAt(i)).x)+parent.originX;
			ypts[i]=(int)Math.round(((Point)hull.elementAt(i)).y)+parent.originY;
		}
		g.fillPolygon(xpts,ypts,hull.size());
	}

	// Fills the polygon when a fill is set
	public void draw(Graphics g){
		if(enabled&&fillSet){
			g.setColor(fillColor);
			fillHull(g);
		}
	}

	// Draws the polygon's edges
	public void paintSelected(Graphics g,boolean showAllLabels){
		if(enabled){
			g.setColor(color);
			for(int i=0;i<vertices.length;++i){
				// The last edge wraps back to vertex 0.
				drawClipped(vertices[i].posX,vertices[i].posY,vertices[(i+1)%vertices.length].posX,vertices[(i+1)%vertices.length].posY,thickness,true,g);
			}
		}
	}

	// Distance from (x,y) to the nearest perpendicular foot on an edge.
	double distanceToBoundary(double x,double y){
		double leastDistance=1000000000;
		for(int i=0;i<vertices.length;++i){
			Segment seg=new Segment(vertices[i],vertices[(i+1)%vertices.length]);
			Point2 foot=seg.perpendicularFoot(x,y);
			if(foot!=null){
				double dist=foot.distanceTo(x,y);
				if(dist<leastDistance)
					leastDistance=dist;
			}
		}
		// Stays at 1e9 when no edge yields a perpendicular foot.
		return leastDistance;
	}

	// Index of the closest edge if it is within "within",
	// otherwise -1
	public int findNearestEdge(double x,double y,double within){
		int target=-1;
		double leastDistance=1000000000;
		for(int i=0;i<vertices.length;++i){
			Segment seg=new Segment(vertices[i],vertices[(i+1)%vertices.length]);
			Point2 foot=seg.perpendicularFoot(x,y);
			if(foot!=null){
				double dist=foot.distanceTo(x,y);
				if(dist<leastDistance){
					target=i;
					leastDistance=dist;
				}
			}
		}
		// Ties keep the first edge; the distance must be strictly below within.
		if(leastDistance<within)
			return target;
		return -1;
	}

	// Is this point within "within" of one of the edges?
	public boolean containsPoint(int x,int y,double within){
		return findNearestEdge(x,y,within)!=-1;
	}

	public void drag(int oldX,int oldY,double newX,double newY){
		for(int i=0;i<vertices.length;++i){
			vertices[i].drag(oldX,oldY,vertices[i].posX+newX-oldX,vertices[i].posY+newY-oldY);
		}
	}

	// Puts which on the nearest vertex or edge point.  Its
	// parameter is the vertex index shifted left by 10, plus
	// the fraction along the edge when it lies on an edge.
	public void projectPoint(double x,double y,Point2 which){
		if(enabled){
			int vertexIndex=0;
			Point2 foot=null,before=null,after=null;
			// Find nearest vertex
			double leastDistance=Double.MAX_VALUE;
			boolean nearVertex=true;
			for(int i=0;i<vertices.length;++i){
				double dist=vertices[i].distanceTo(x,y);
				if(dist<leastDistance){
					leastDistance=dist;
					vertexIndex=i;
				}
			}
			// Find attainable point on polygon.
			for(int i=0;i<vertices.length;++i){
				Point2 previous;
				if(i==0)
					previous=vertices[vertices.length-1];
				else
					previous=vertices[i-1];
				Segment seg=new Segment(previous,vertices[i]);
				Point2 testFoot=seg.perpendicularFoot(x,y);
				if(testFoot!=null){
					double dist=testFoot.distanceTo(x,y);
					// An edge wins only if its foot is strictly closer than the nearest vertex.
					if(dist<leastDistance){
						nearVertex=false;
						leastDistance=dist;
						foot=testFoot;
						before=previous;
						// The edge runs from previous to vertices[i], so its index is i-1,
						// wrapping to the last vertex for i==0.
						if(i==0)
							vertexIndex=vertices.length-1;
						else
							vertexIndex=i-1;
						after=vertices[i];
					}
				}
			}
			if(nearVertex){
				foot=vertices[vertexIndex];
				// Vertex index times 1024; a point a quarter of the way along edge 3 gets
				// 3*1024+0.25 = 3072.25.
				which.setParameter(vertexIndex<<Construction.SHIFT_BITS);
			}
			else{
				// Fraction of the edge from before to the foot.
				double relative=before.distanceTo(foot.posX,foot.posY)/before.distanceTo(after.posX,after.posY);
				which.setParameter((vertexIndex<<Construction.SHIFT_BITS)+relative);
			}
			which.posX=foot.posX;
			which.posY=foot.posY;
		}
	}

	public boolean placePoint(Point2 point){
		if(point.enabled&&enabled){
			// Truncating and shifting by 10 recovers the vertex index: 3072.25 gives 3. Always
			// returns true.
			int edge=((int)point.getParameter())>>Construction.SHIFT_BITS;
			Segment seg=new Segment(vertices[edge],vertices[(edge+1)%vertices.length]);
			seg.placePoint(point);
		}
		return true;
	}

	// Area enclosed by the hull outline, in units of CabriJava.unitScale
	public double area(){
		if(hullSize<=2)
			return 0.0;
		double shoelaceSum=0.0;
		for(int i=0;i<hull.size();++i){
			Point pi=(Point)hull.elementAt(i);
			Point pj=(Point)hull.elementAt((i+1)%hull.size());
			// Shoelace sum, twice the signed area, its sign set by the winding. For the unit
			// square (0,0),(1,0),(1,1),(0,1) the sum is -2, giving area 1.
			shoelaceSum+=(pj.x-pi.x)*(pi.y+pj.y);
		}
		return Math.abs(shoelaceSum/(2.0*CabriJava.unitScale*CabriJava.unitScale));
	}

	// Recomputes validity from the vertices and rebuilds the hull.
	public void reset(){
		enabled=true;
		// Stops at the first disabled vertex or one with a NaN coordinate.
		for(int i=0;i<vertices.length&&enabled!=false;++i){
			if(!vertices[i].enabled)
				enabled=false;
			else if(Double.isNaN(vertices[i].posX)||Double.isNaN(vertices[i].posY))
				enabled=false;
		}
		if(enabled){
			// initHull allocates fresh vectors, so the hull is rebuilt from scratch; when disabled
			// the previous hull is kept.
			computeHull();
			// The inclusive bound checks vertex 0 twice, as in the constructor; movable is only
			// cleared here, never set.
			for(int i=0;i<=vertices.length;++i)
				if(vertices[i%vertices.length].attached||!vertices[i%vertices.length].movable)
					movable=false;
		}
	}
	
	// A plain coordinate pair
	public class Point{
		double x,y;
		// Points sharing the same coordinates are linked
		// into a ring through next.
		Point next;
		public Point(double xPoint,double yPoint){
			x=xPoint;
			y=yPoint;
			next=null;
		}
		public boolean equalsPoint(Point which){
			// Exact comparison, with no EPSILON tolerance.
			return (x==which.x)&&(y==which.y);
		}
	}

	// A polygon vertex together with its index in hullPoints
	public class IndexedPoint extends Point{
		int index;
		public IndexedPoint(double xPoint, double yPoint,int position){
			super(xPoint,yPoint);
			index=position;
		}
		public boolean equalsIndexed(IndexedPoint which){
			return (x==which.x)&&(y==which.y)&&(index==which.index);
		}
	}

	// Crossing point of two edges; twin is the same crossing
	// stored on the other edge.
	public class IntersectionPoint extends Point{
		IntersectionPoint twin;
		int edgeStart;
		int edgeEnd;
		/**
		 * Distance from the edge's start vertex, taken from hullPoints when the point is built.
		 */
		double position;
		public IntersectionPoint(double xPoint, double yPoint, IntersectionPoint mirror,int m,int n){
			super(xPoint,yPoint);
			twin=mirror;
			edgeStart=m;
			edgeEnd=n;
			// Find out how far along the edge this is,
			// for sorting purposes.
			position=distance(hullPoints[edgeStart],this);
		}
	}
}
