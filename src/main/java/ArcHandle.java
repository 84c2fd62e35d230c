//
// Angle bisector: the line from startPoint toward controlA, turned by half the angle to controlB.
//
public class ArcHandle extends DependentPoint {
	// the two points defining the angle
	Point2 controlA, controlB;

	public ArcHandle(Point2 anchor, Point2 ptA, Point2 ptB) {
		// The super arguments are startPoint's own coordinates.
		super(anchor,anchor.posX, anchor.posY);
		controlA = ptA;
		controlB = ptB;
	}

	/**
	 * Moves startPoint and both control points by the same delta, so the angle is kept.
	 */
	public void drag(int ox, int oy, double x, double y) {
		double dx = x-ox, dy = y-oy;
		startPoint.posX += dx; startPoint.posY += dy;
		controlA.posX += dx; controlA.posY += dy;
		controlB.posX += dx; controlB.posY += dy;
	}

	public void reset() {
		// places endPoint 3000 units from startPoint in the direction of controlA
		if (startPoint.enabled && controlA.enabled && controlB.enabled && (controlA.posX != startPoint.posX || controlA.posY != startPoint.posY)) {
			double r = Math.sqrt((controlA.posX - startPoint.posX)*(controlA.posX - startPoint.posX)+(controlA.posY-startPoint.posY)*(controlA.posY-startPoint.posY));
			// Placed 3000 units from startPoint; with controlA at startPoint there is no direction, so no endPoint.
			endPoint.posX = startPoint.posX + (controlA.posX-startPoint.posX)*3000/r;
			endPoint.posY = startPoint.posY + (controlA.posY-startPoint.posY)*3000/r;			
			// when the control points differ, endPoint is rotated by
			// half the angle between them, or by a right angle when they
			// are vertically aligned with controlA below controlB
			if (controlA.posX != controlB.posX || controlA.posY != controlB.posY) {
				double phi = startPoint.signedAngle(controlA.posX, controlA.posY, controlB.posX, controlB.posY) / 2;
				// Overrides the halved angle with a quarter turn in this aligned case.
				if (controlA.posX == controlB.posX && controlA.posY > controlB.posY) {
					phi = Math.PI/2;
				}
				endPoint.rotateAround(startPoint,Math.cos(phi),Math.sin(phi));
			}
			enabled = true;
			// Movable only in a macOsFigure and when all three points are movable and not attached.
			movable = (parent.macOsFigure && startPoint.movable && controlA.movable && controlB.movable && !startPoint.attached && !controlA.attached && !controlB.attached);
		} else {
			enabled = false;
		}
		if (labelHandle != null) {
			double phi = startPoint.signedAngle(startPoint.posX+1000, startPoint.posY, endPoint.posX, endPoint.posY);
			labelHandle.offsetX = labelHandle.normalOffset*Math.cos(phi) + labelHandle.tangentOffset*Math.sin(phi);
			labelHandle.offsetY = labelHandle.normalOffset*Math.sin(phi) - labelHandle.tangentOffset*Math.cos(phi);
		}
	}
}
