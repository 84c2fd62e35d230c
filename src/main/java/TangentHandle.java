//
// Line through base, perpendicular to an edge of a line, polygon or path.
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
	public TangentHandle(Point2 base, Line origin) {
		// The super arguments are the edge's dy and dx.
		super(base, origin.endPoint.y - origin.startPoint.y, origin.endPoint.x - origin.startPoint.x);
		anchor = origin.startPoint;
		end = origin.endPoint;
		source = origin;
		double dx = anchor.x - end.x, dy = anchor.y - end.y;
		// Rotates the edge vector (anchor - end) by 90 degrees and places it at base.
		result = new Point2(base.x-dy, base.y+dx);
		free = false;
		if (! (base.valid && origin.valid)) {
			result.valid = false;
			valid = false;
		}
	}

	// polygon edge
	public TangentHandle(Point2 base, Polygon origin, int index) {
		super(base, origin.vertices[1].y - origin.vertices[0].y, origin.vertices[1].x - origin.vertices[0].x);
		int i = -1;
		// With index -1 the edge follows the vertex nearest base, looked up again on each update.
		if (index == -1)
			i = origin.nearestVertex(base.x, base.y, HIT_TOLERANCE); 
		else {
			i = index;
			sourceIndex = index;
		}
		anchor = origin.vertices[i];
		end = origin.vertices[(i+1)%origin.vertices.length];
		source = origin;
		double dx = anchor.x - end.x, dy = anchor.y - end.y;
		// Scales the perpendicular to 3000 units long; a zero-length edge divides by zero.
		double scale = 3000/Math.sqrt(dx*dx + dy*dy);
		result = new Point2(base.x-dy*scale,base.y+dx*scale);
		free = false;
		if (! (base.valid && origin.valid)) {
			result.valid = false;
			valid = false;
		}
	}
	
	// path segment
	public TangentHandle(Point2 base, Path origin, int index) {
		super(base, origin.lines[index].endPoint.y - origin.lines[index].startPoint.y, origin.lines[index].endPoint.x - origin.lines[index].startPoint.x);
		// The anchor is the path's start point, not the start of line index.
		anchor = origin.startPoint;
		end = origin.lines[index].endPoint;
		source = origin.lines[index];
		double dx = anchor.x - end.x, dy = anchor.y - end.y;
		result = new Point2(base.x-dy, base.y+dx);
		if (! (base.valid && origin.valid)) {
			result.valid = false;
			valid = false;
		}
		free = false;
	}

	public void update() {
		if (source.valid && base.valid) {
			double dx, dy;
			if (source instanceof Line) {
				dx = anchor.x - end.x; dy = anchor.y - end.y;
				// Unlike the polygon constructor, update leaves the vector unscaled at the edge
				// length.
				result.x = base.x - dy;
				result.y = base.y + dx;
			} else {
				int i = -1;
				if (sourceIndex == -1) {
					// Casts any non-Line source to Polygon; a Path-constructed handle holds a Line
					// source, so it takes the branch above.
					i = ((Polygon)source).nearestVertex(base.x, base.y, HIT_TOLERANCE);
				} else
					i = sourceIndex;
				anchor = ((Polygon)source).vertices[i];
				end = ((Polygon)source).vertices[(i+1)%((Polygon)source).vertices.length];
				dx = anchor.x - end.x; dy = anchor.y - end.y;
				result.x = base.x - dy;
				result.y = base.y + dx;
			}
			result.valid = true;
			valid = true;
			if (label != null) {
				// Label offset rotated by the angle of base→result against the +x axis.
				double phi = base.angleTo(base.x+1000, base.y, result.x, result.y);
				label.labelX = label.offsetX*Math.cos(phi) + label.offsetY*Math.sin(phi);
				label.labelY = label.offsetX*Math.sin(phi) - label.offsetY*Math.cos(phi);
			}
		} else {
			result.valid = false;
			valid = false;
		}
	}
}
