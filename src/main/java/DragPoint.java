//
// Point placed from a target point relative to a circle or arc.
//
class DragPoint extends Point2 {
	// remembered target
	Point2 target;
	// reference curve; arcRef is used when set
	Arc circleRef;
	/**
	 * Takes precedence over circleRef whenever set.
	 */
	Circle arcRef = null;

	public DragPoint(Point2 pnt, Arc crv) {
		super(0,0);
		movable = false;
		target = pnt;
		circleRef = crv;
	}

	public DragPoint(Point2 pnt, Circle crv) {
		super(0,0);
		movable = false;
		target = pnt;
		arcRef = crv;
	}

	// computes this point from the target and the center and radius of
	// the reference curve; invalid when the target is at the center
	public void computePosition() {
		double ecx, ecy, er;
		Point2 cent;
		if (arcRef != null) {
			ecx = arcRef.center.posX;
			ecy = arcRef.center.posY;
			er = arcRef.radius;
			cent = arcRef.center;
		} else {
			ecx = circleRef.center.posX;
			ecy = circleRef.center.posY;
			er = circleRef.radius;
			cent = circleRef.center;
		}
		movable = false;
		double dx = target.posX - ecx;
		double dy = target.posY - ecy;
		// A target within 0.01 of the center on both axes makes the point invalid.
		if (Math.abs(dx) < 0.01 && Math.abs(dy) < 0.01) {
			enabled = false;
			return;
		}
		double dist = cent.distanceTo(target.posX,target.posY);
		double rx,ry;
		if (Math.abs(dx) > .01) {
			// rx² / dx = r²·dx / dist², so per axis this is the inverse of the target in the
			// circle: center + r²(target − center)/|target − center|². For r = 2 and target 4
			// units right of center, x = center + 1.
			rx = (er * Math.abs(ecx - target.posX) / dist);
			this.posX = ecx + (rx*rx)/dx;
		} else
			this.posX = ecx;
		if (Math.abs(dy) > .01) {
			ry = (er * Math.abs(ecy - target.posY) / dist);
			this.posY = ecy + (ry*ry)/dy;
		} else
			this.posY = ecy;
	}

	public void reset() {
		CurveBase crv = null;
		if (arcRef != null)
			crv = arcRef;
		else
			crv = circleRef;
		if (! (crv.enabled && target.enabled)) {
			enabled = false;
			return;
		}
		enabled = true;
		computePosition();
	}
}
