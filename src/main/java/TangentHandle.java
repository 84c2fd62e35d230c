//
// Line through startPoint, perpendicular to an edge of a line, polygon or path.
//
public class TangentHandle extends DependentPoint {
	// vertex
	Point2 anchor;
	// far end of the edge
	Point2 end;
	// edge to calculate from
	CurveBase source;
	// for polygon sources
	int sourceIndex = -1;
	// tolerance for the nearest vertex search
	static final int HIT_TOLERANCE = 5;

	// line edge
	public TangentHandle(Point2 base, Line line) {
		// The super arguments are the edge's dy and dx.
		super(base, line.endPoint.posY - line.startPoint.posY, line.endPoint.posX - line.startPoint.posX);
		anchor = line.startPoint;
		end = line.endPoint;
		source = line;
		double dx = anchor.posX - end.posX, dy = anchor.posY - end.posY;
		// Rotates the edge vector (anchor - end) by 90 degrees and places it at startPoint.
		endPoint = new Point2(base.posX-dy, base.posY+dx);
		movable = false;
		if (! (base.enabled && line.enabled)) {
			endPoint.enabled = false;
			enabled = false;
		}
	}

	// polygon edge
	public TangentHandle(Point2 base, Polygon polygon, int index) {
		super(base, polygon.vertices[1].posY - polygon.vertices[0].posY, polygon.vertices[1].posX - polygon.vertices[0].posX);
		int i = -1;
		// With index -1 the edge follows the edge nearest startPoint, looked up again on each reset.
		if (index == -1)
			i = polygon.findNearestEdge(base.posX, base.posY, HIT_TOLERANCE); 
		else {
			i = index;
			sourceIndex = index;
		}
		anchor = polygon.vertices[i];
		end = polygon.vertices[(i+1)%polygon.vertices.length];
		source = polygon;
		double dx = anchor.posX - end.posX, dy = anchor.posY - end.posY;
		// Scales the perpendicular to 3000 units long; a zero-length edge divides by zero.
		double scale = 3000/Math.sqrt(dx*dx + dy*dy);
		endPoint = new Point2(base.posX-dy*scale,base.posY+dx*scale);
		movable = false;
		if (! (base.enabled && polygon.enabled)) {
			endPoint.enabled = false;
			enabled = false;
		}
	}
	
	// path segment
	public TangentHandle(Point2 base, Path path, int index) {
		super(base, path.axes[index].endPoint.posY - path.axes[index].startPoint.posY, path.axes[index].endPoint.posX - path.axes[index].startPoint.posX);
		// The anchor is the path's start point, not the start of line index.
		anchor = path.origin;
		end = path.axes[index].endPoint;
		source = path.axes[index];
		double dx = anchor.posX - end.posX, dy = anchor.posY - end.posY;
		endPoint = new Point2(base.posX-dy, base.posY+dx);
		if (! (base.enabled && path.enabled)) {
			endPoint.enabled = false;
			enabled = false;
		}
		movable = false;
	}

	public void reset() {
		if (source.enabled && startPoint.enabled) {
			double dx, dy;
			if (source instanceof Line) {
				dx = anchor.posX - end.posX; dy = anchor.posY - end.posY;
				// Unlike the polygon constructor, reset leaves the vector unscaled at the edge
				// length.
				endPoint.posX = startPoint.posX - dy;
				endPoint.posY = startPoint.posY + dx;
			} else {
				int i = -1;
				if (sourceIndex == -1) {
					// Casts any non-Line source to Polygon; a Path-constructed handle holds a Line
					// source, so it takes the branch above.
					i = ((Polygon)source).findNearestEdge(startPoint.posX, startPoint.posY, HIT_TOLERANCE);
				} else
					i = sourceIndex;
				anchor = ((Polygon)source).vertices[i];
				end = ((Polygon)source).vertices[(i+1)%((Polygon)source).vertices.length];
				dx = anchor.posX - end.posX; dy = anchor.posY - end.posY;
				endPoint.posX = startPoint.posX - dy;
				endPoint.posY = startPoint.posY + dx;
			}
			endPoint.enabled = true;
			enabled = true;
			if (labelHandle != null) {
				// Label offset rotated by the angle of startPoint→endPoint against the +x axis.
				double phi = startPoint.signedAngle(startPoint.posX+1000, startPoint.posY, endPoint.posX, endPoint.posY);
				labelHandle.offsetX = labelHandle.normalOffset*Math.cos(phi) + labelHandle.tangentOffset*Math.sin(phi);
				labelHandle.offsetY = labelHandle.normalOffset*Math.sin(phi) - labelHandle.tangentOffset*Math.cos(phi);
			}
		} else {
			endPoint.enabled = false;
			enabled = false;
		}
	}
}
