//
// Ray from base toward controlA, turned by half the angle to controlB.
//
public class ArcHandle extends DependentPoint {
	// the two points defining the angle
	Point2 controlA, controlB;

	public ArcHandle(Point2 anchor, Point2 ptA, Point2 ptB) {
		// The super arguments are base's own coordinates.
		super(anchor,anchor.x, anchor.y);
		controlA = ptA;
		controlB = ptB;
	}

	/**
	 * Moves base and both control points by the same delta, so the angle is kept.
	 */
	public void moveBy(int ox, int oy, double x, double y) {
		double dx = x-ox, dy = y-oy;
		base.x += dx; base.y += dy;
		controlA.x += dx; controlA.y += dy;
		controlB.x += dx; controlB.y += dy;
	}

	public void update() {
		// places the result 3000 units from base in the direction of controlA
		if (base.valid && controlA.valid && controlB.valid) {
			double r = Math.sqrt((controlA.x - base.x)*(controlA.x - base.x)+(controlA.y-base.y)*(controlA.y-base.y));
			// Placed 3000 units from base; controlA at base divides by zero.
			result.x = base.x + (controlA.x-base.x)*3000/r;
			result.y = base.y + (controlA.y-base.y)*3000/r;			
			// when the control points differ, the result is rotated by
			// half the angle between them, or by a right angle when they
			// are vertically aligned with controlA below controlB
			if (controlA.x != controlB.x || controlA.y != controlB.y) {
				double phi = base.angleTo(controlA.x, controlA.y, controlB.x, controlB.y) / 2;
				// Overrides the halved angle with a quarter turn in this aligned case.
				if (controlA.x == controlB.x && controlA.y > controlB.y) {
					phi = Math.PI/2;
				}
				result.rotateAround(base,Math.cos(phi),Math.sin(phi));
			}
			valid = true;
			// Free only when the view is editable and all three points are free and unlocked.
			free = (view.editable && base.free && controlA.free && controlB.free && !base.locked && !controlA.locked && !controlB.locked);
		} else {
			valid = false;
		}
		if (label != null) {
			double phi = base.angleTo(base.x+1000, base.y, result.x, result.y);
			label.labelX = label.offsetX*Math.cos(phi) + label.offsetY*Math.sin(phi);
			label.labelY = label.offsetX*Math.sin(phi) - label.offsetY*Math.cos(phi);
		}
	}
}
