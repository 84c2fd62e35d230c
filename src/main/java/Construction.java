/*
 * Animates one construction element along its carrier, driven by a drag vector from origin to tip.
 * The constructor picks the carrier and the list of elements to refresh, and start() turns the
 * drag vector into a start parameter and a per-step speed. step() is called repeatedly with the
 * applet's repaintCount: it first slides the element along the mirrored drag line, and once
 * running it advances the element by speed, wrapping or bouncing by curve type. reset() restores
 * the starting state. updatePosition(), called at the end of step() and reset(), keeps the drawn
 * spring on the element at the angle to the carrier that update() recorded.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

class Construction
{
	/**
	 * The animated element; its subtype chooses the branch taken in start(), step() and reset().
	 */
	CurveBase element;

	/**
	 * Host applet supplying the coordinate origin, repaintCount, the dragging flags and the move
	 * and refresh calls.
	 */
	CabriJava applet;
	
	/**
	 * Anchor of the drag vector; updatePosition() keeps it on the element while dragging.
	 */
	Point2 origin = null;

	/**
	 * End of the drag vector; its offset from origin sets the direction and size of the motion.
	 */
	Point2 tip = null;

	/**
	 * Tip minus origin, set in the constructor and recomputed after each rotation in
	 * updatePosition(); draw() spans exactly this vector.
	 */
	double deltaX = 0, deltaY = 0;

	// straight piece of the carrier near the origin, for polygons and conics
	Line segment = null;
	
	/**
	 * Curve the motion follows: the parent curve of an attached point, otherwise the element
	 * itself.
	 */
	CurveBase carrier = null;

	/**
	 * False until start(); after that step() takes the running branch and reset() restores values
	 * instead of moving the element back.
	 */
	boolean running = false;

	/**
	 * Parameter and per-step change as set by start() and as they are now; step() and reset() copy
	 * the initial values back.
	 */
	double initialPos = 0d, position = 0d, initialSpeed = 0d, speed = 0d;

	// current conic segment and the distance walked along it
	int segStart, segEnd;

	/**
	 * Distance already covered along the conic piece segStart..segEnd, always added as a positive
	 * amount.
	 */
	double walked;

	/**
	 * Elements handed to moveElement and refreshList on every move.
	 */
	Vector drawables = null;

	/**
	 * Angle recorded by update(); updatePosition() rotates the tip by the change from it.
	 */
	double angleOffset = 0d;

	/**
	 * STEP_PIXELS of drag length make one jump; STEPS is the number of repaints in the pre-start
	 * slide.
	 */
	static final int STEP_PIXELS = 50, STEPS = 50;

	/**
	 * With STEPS at 50, repaintCount times 0.02 runs the slide parameter from 0 to 1.
	 */
	static final double TIME_STEP = 0.02d;

	/**
	 * Polygon and locus parameters hold the edge index above SHIFT_BITS bits and the fraction
	 * along the edge below them, so edge 2 at 0.3 is 2048.3; PICK_RADIUS is the tolerance for
	 * picking an edge or conic piece.
	 */
	static final int SHIFT_BITS = 10, PICK_RADIUS = 5, HIT_RADIUS = 5;

	/**
	 * Copies the drag vector, builds the dependent list when none is given, and picks the carrier
	 * and its reference segment; origin and tip must be non-null.
	 */
	public Construction
	(CurveBase element, Point2 origin, Point2 tip, Vector drawables, CabriJava applet)
	{
		this.element = element;
		this.origin = origin;
		this.tip = tip;

		deltaX = tip.posX - origin.posX;
		deltaY = tip.posY - origin.posY;

		this.applet = applet;

		// Without a supplied list, elements reachable from this element's index are collected and
		// then sorted through the applet.
		if(drawables == null)
		{
			this.drawables = new Vector();

			applet.collectReachable
			(
				Integer.valueOf(Integer.toString(applet.elements.indexOf(element))),
				this.drawables
			);
			
			applet.heapSort(this.drawables);
		}
		else this.drawables = drawables;

		// An attached point moves along its parent, so angles are measured against that curve.
		if(element instanceof Point2 && ((Point2)element).attached)
			carrier = ((Point2)element).parentCurve;
		else
			carrier = element;

	// straight segment of the carrier nearest to the origin
		if(carrier instanceof Polygon)
		{
			Polygon poly = (Polygon)carrier;

			// The edge from this vertex to the next, wrapping from the last vertex to the first,
			// becomes the reference segment.
			int edge = poly.findNearestEdge(origin.posX, origin.posY, PICK_RADIUS);

			segment = new Line(poly.vertices[edge], poly.vertices[(edge + 1) % poly.vertices.length]);
		}
		else if(carrier instanceof ConicCurve)
		{
			ConicCurve conic = (ConicCurve)carrier;

			// The result is not used; the startIndex and endIndex read next are the ones this call
			// leaves for the piece near the origin.
			conic.containsPoint((int)origin.posX, (int)origin.posY, PICK_RADIUS);

			segment = new Line
			(
				new Point2(conic.xs[conic.startIndex], conic.ys[conic.startIndex]),
				new Point2(conic.xs[conic.endIndex], conic.ys[conic.endIndex])
			);
		}
	}

	/**
	 * Projects the drag vector onto the carrier's direction at the element to get a start
	 * parameter s and a step deltas. Both are stored as initial and current values, and
	 * applet.runningCount is incremented.
	 */
	public void start()
	{
		applet.runningCount++;
	
		running = true;

		// deltas stays 1 for any case that does not set it.
		double s = 0d, deltas = 1d;
		double ox = origin.posX, tx = tip.posX, oy = origin.posY, ty = tip.posY;

	// moving point
		if(element instanceof Point2)
		{
			Point2 p = (Point2)element;

			s = p.getParameter();

			if(p.parentCurve instanceof Line || p.parentCurve instanceof Path)
			{
				Line seg = null;

				if(p.parentCurve instanceof Path)
					seg = ((Path)p.parentCurve).axes[p.pathIndex];
				else
					seg = (Line)p.parentCurve;

				double angle = p.positiveAngle
					(tx, ty, seg.endPoint.posX, seg.endPoint.posY);

				// Drag length projected onto the line through the point, signed by direction.
				double distance = - p.distanceTo(tx, ty) * Math.cos(angle);

				// There is always at least one jump in the drag's direction: 120 px gives 2, 20 px
				// rounds to 0 and becomes 1, and -20 px becomes -1.
				int jumps = (int)Math.round(distance / STEP_PIXELS);

				if(jumps == 0)
				{
					if(distance < 0) jumps = -1;
					else jumps = 1;
				}

				// Otherwise jumps are divided by the segment length, so each step moves the point
				// that many pixels: 2 jumps on a 200 px segment give 0.01.
				if(p.parentCurve instanceof DependentPoint || p.parentCurve instanceof Path)
					deltas = jumps;
				else
					deltas = jumps / seg.startPoint.distanceTo(seg.endPoint.posX, seg.endPoint.posY);

				// The sign flips when the start point lies off the ray from the end point through
				// the point.
				if(!(new Ray(seg.endPoint, p).within(seg.startPoint.posX, seg.startPoint.posY)))
					deltas = -deltas;

			}
			else if(p.parentCurve instanceof Arc)
			{
				Arc arc = (Arc)p.parentCurve;

				// Measured from the center direction minus a right angle, so the cosine keeps the
				// tangential part of the drag.
				double angle =
					p.positiveAngle(tx, ty, arc.center.posX, arc.center.posY) - Math.PI / 2d;

				double distance = p.distanceTo(tx, ty) * Math.cos(angle);

				int jumps = (int)Math.round(distance / STEP_PIXELS);

				if(jumps == 0)
				{
					if(distance < 0) jumps = -1;
					else jumps = 1;
				}

				// Jumps are divided by a fixed constant to get the step in the arc's parameter
				// units.
				deltas = jumps / 628.3185307179587;
			}
			else if(p.parentCurve instanceof Circle)
			{
				Circle circ = (Circle)p.parentCurve;

				double angle =
					p.positiveAngle(tx, ty, circ.center.posX, circ.center.posY) - Math.PI / 2d;

				// Same tangential projection as for the arc, with the opposite sign.
				double distance = - p.distanceTo(tx, ty) * Math.cos(angle);

				int jumps = (int)Math.round(distance / STEP_PIXELS);

				if(jumps == 0)
				{
					if(distance < 0) jumps = -1;
					else jumps = 1;
				}

				deltas = jumps / 628.3185307179587;
			}
			else if(p.parentCurve instanceof Polygon)
			{
				Polygon poly = (Polygon)p.parentCurve;

				// Edge index taken from the packed parameter; that edge's length is the unit for
				// the step.
				int start = ((int)s) >> SHIFT_BITS;
				Line seg = new Segment
					(poly.vertices[start], poly.vertices[(start + 1) % poly.vertices.length]);

				double angle =
					p.positiveAngle(tx, ty, seg.endPoint.posX, seg.endPoint.posY);

				double distance = - p.distanceTo(tx, ty) * Math.cos(angle);

				int jumps = (int)Math.round(distance / STEP_PIXELS);

				if(jumps == 0)
				{
					if(distance < 0) jumps = -1;
					else jumps = 1;
				}

				deltas = jumps / seg.startPoint.distanceTo(seg.endPoint.posX, seg.endPoint.posY);
			}
			else if(p.parentCurve instanceof Locus)
			{
				// Locus vertex x comes from packed modulo 65536 and y from ys, and the next vertex
				// wraps at vertexCount.
				Locus poly = (Locus)p.parentCurve;

				int start = ((int)s) >> SHIFT_BITS;
				Line seg = new Segment
				(
					new Point2(poly.packed[start] % 65536, poly.ys[start]),
					new Point2
					(
						poly.packed[(start + 1) % poly.vertexCount] % 65536, poly.ys[(start + 1) % poly.vertexCount]
					)
				);

				double angle =
					p.positiveAngle(tx, ty, seg.endPoint.posX, seg.endPoint.posY);

				double distance = - p.distanceTo(tx, ty) * Math.cos(angle);

				int jumps = (int)Math.round(distance / STEP_PIXELS);

				if(jumps == 0)
				{
					if(distance < 0) jumps = -1;
					else jumps = 1;
				}

				deltas = jumps / seg.startPoint.distanceTo(seg.endPoint.posX, seg.endPoint.posY);
			}
			else if(p.parentCurve instanceof ConicCurve)
			{
				ConicCurve conic = (ConicCurve)p.parentCurve;
			
				// The result is not used; the piece indices it leaves give the segment from the
				// point to that piece's end.
				conic.containsPoint((int)p.posX, (int)p.posY, PICK_RADIUS);

				Line seg = new Segment
				(
					new Point2(p.posX, p.posY),
					new Point2(conic.xs[conic.endIndex], conic.ys[conic.endIndex])
				);

				double angle =
					p.positiveAngle(tx, ty, seg.endPoint.posX, seg.endPoint.posY);

				double distance = - p.distanceTo(tx, ty) * Math.cos(angle);

				int jumps = (int)Math.round(distance / STEP_PIXELS);

				if(jumps == 0)
				{
					if(distance < 0) jumps = -1;
					else jumps = 1;
				}

				// Conic steps are counted in jumps, and the walked distance is kept in
				// walked. It is measured from segStart when moving forward and from segEnd
				// when moving backward.
				deltas = jumps;

				segStart = conic.startIndex;
				segEnd = conic.endIndex;

				// walked starts as the distance from the piece's start when moving forward, or
				// from its end when moving backward, matching the interpolation in step().
				if(deltas > 0d)
					this.walked = conic.distance(conic.xs[segStart], conic.ys[segStart], p.posX, p.posY);
				else
					this.walked = conic.distance(conic.xs[segEnd], conic.ys[segEnd], p.posX, p.posY);
			}
		}
	// arc radius
		else if(element instanceof Arc)
		{
			Arc arc = (Arc)element;

			// The radius is the value being animated.
			s = arc.radius;
			
			Point2 p2 = new Point2(ox, oy);

			double angle = p2.positiveAngle(tx, ty, arc.center.posX, arc.center.posY) - Math.PI / 2d;

			// Drag length times the sine relative to the center direction, one unit per
			// STEP_PIXELS.
			deltas = - p2.distanceTo(tx, ty) * Math.sin(angle) /
				STEP_PIXELS;
		}
		else if(element instanceof Handle)
		{
			Handle h = ((Handle)element);
			
			s = h.value;

			int digits = h.decimals;

			// a vertical drag beyond STEP_PIXELS scales the step,
			// otherwise one unit in the drag direction, reduced below
			if(Math.abs(ty - oy) > STEP_PIXELS)
				deltas *= (ty - oy) / STEP_PIXELS;
			else if(ty - oy < 0)
				deltas = -deltas;

			// Each decimal divides the step by 10: with 2 decimals, a drag of 120 px gives 120/50
			// = 2.4, and then 0.024.
			while(digits > 0)
			{
				deltas /= 10d;

				digits--;
			}

			String unit = h.unit;

			// An empty unit leaves the step unchanged; length and area units rescale it, and any
			// other non-empty unit is treated as degrees and converted to radians.
			if(!(unit.equals("")))
			{
				if(unit.equals("mm")) deltas /= 10d;
				else if(unit.equals("m")) deltas *= 100d;
				else if(unit.equals("km")) deltas *= 100000d;
				else if(unit.equals("mm2")) deltas /= 100d;
				else if(unit.equals("m2")) deltas *= 10000d;
				else if(unit.equals("km2")) deltas *= 100000000d * 100d;
				else if(unit.equals("gr")) deltas = deltas * Math.PI / 200d;
				else if(unit.equals("rd")) ; // already in radians
				else deltas = deltas * Math.PI / 180d;
			}
		}
	// moving segment
		else
		{
			// The segment's direction angle, with y negated.
			s = - Math.atan2(((Line)element).deltaY, ((Line)element).deltaX);
			
			Point2 p2 = new Point2(ox, oy);

			double angle = p2.positiveAngle
				(tx, ty, ((Line)element).startPoint.posX, ((Line)element).startPoint.posY) - Math.PI / 2d;

			double distance = p2.distanceTo(tx, ty) * Math.cos(angle);

			// Gives one degree per STEP_PIXELS of tangential drag, in radians: 100 px gives 2
			// degrees, about 0.0349.
			deltas = distance / STEP_PIXELS;

			deltas = deltas * Math.PI / 180d;
		}

		// step() and reset() restore position and speed from these initial copies.
		initialPos = s;
		position = s;

		initialSpeed = deltas;
		speed = deltas;
	}

	/**
	 * Draws the drag vector in magenta, shifted by the applet origin; dx,dy are one fortieth of
	 * the vector and dx2,dy2 a 5 px perpendicular.
	 */
	public void draw(Graphics g)
	{
		double dx = deltaX / 40d, dy = deltaY / 40d;

		double dx2 = deltaY * 5d / Math.sqrt(deltaX * deltaX + deltaY * deltaY);

		double dy2 = - deltaX * 5d / Math.sqrt(deltaX * deltaX + deltaY * deltaY);

		g.setColor(new Color(221, 0, 221));

		double x1 = origin.posX + applet.originX, y1 = origin.posY + applet.originY;
		
		// dx²+dy² rounds to 0 when the vector is shorter than about 28 px (length²/1600 < 0.5), so
		// a 10 px wide band is filled in place of the zigzag.
		if(Math.round(Math.abs(dx * dx + dy * dy)) == 0)
		{// if 0 length: drawing trapeze
			int[] xs = new int[4], ys = new int[4];
			
			xs[0] = (int)(x1 + dx2); ys[0] = (int)(y1 + dy2);
			xs[1] = (int)(x1 - dx2); ys[1] = (int)(y1 - dy2);
			xs[2] = (int)(x1 + deltaX - dx2); ys[2] = (int)(y1 + deltaY - dy2);
			xs[3] = (int)(x1 + deltaX + dx2); ys[3] = (int)(y1 + deltaY + dy2);

			g.fillPolygon(xs, ys, 4);
		}
		else
		{// else drawing fancy pattern
			double x2 = x1, y2 = y1;

			// Ten teeth, each drawn out to one side and back across, step 4·(dx,dy) each, so
			// together they cover the full vector.
			for(int i = 0; i < 10; i++)
			{
				x1 = x1 + dx2 + dx;
				y1 = y1 + dy2 + dy;

				g.drawLine((int)x2, (int)y2, (int)x1, (int)y1);

				x2 = x1 + 2d * (dx - dx2);
				y2 = y1 + 2d * (dy - dy2);

				g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);

				// x1 restarts from the origin every turn so rounding does not build up.
				x1 = origin.posX + applet.originX + (i + 1) * 4d * dx;
				y1 = origin.posY + applet.originY + (i + 1) * 4d * dy;
			}

			// The last line ends the final tooth at the vector's end.
			g.drawLine((int)x2, (int)y2, (int)x1, (int)y1); 
		}
	}

	/**
	 * Advances one frame in direction +1 or -1, then calls updatePosition().
	 */
	public void step(int direction)
	{
		double ox = origin.posX, tx = tip.posX, oy = origin.posY, ty = tip.posY;

		// not started yet: move the element along the mirrored drag line
		if(!running && applet.repaintCount <= STEPS)
		{
			// t1 and t2 are the slide parameters before and after this frame: from count-1 to
			// count for direction 1, otherwise from count to count+direction.
			double t1 = 0d, t2 = 0d;
			
			if(direction == 1)
			{
				t1 = (applet.repaintCount - direction) * TIME_STEP;
				t2 = applet.repaintCount * TIME_STEP;
			}
			else
			{
				t1 = applet.repaintCount * TIME_STEP;
				t2 = (applet.repaintCount + direction) * TIME_STEP;
			}

			// Mirror of the tip through the origin; the element runs from the origin at t=0 to
			// this point at t=1, reached at count 50.
			int startX = (int)(2d * ox - tx), startY = (int)(2d * oy - ty);

			int x = (int)(ox * (1d - t1) + t1 * startX);
			int y = (int)(oy * (1d - t1) + t1 * startY);
			
			int nextX = (int)(ox * (1d - t2) + t2 * startX);
			int nextY = (int)(oy * (1d - t2) + t2 * startY);

			// A disabled element is not moved, but the frame still ends with updatePosition().
			if(element.enabled)
				applet.moveElement(element, x + applet.originX, y + applet.originY,
					nextX + applet.originX, nextY + applet.originY, drawables);
		}
		else if(running)
		{
			// A handle's value takes the step directly; the handle is then reset and, if enabled,
			// its dependents are refreshed.
			if(element instanceof Handle)
			{
				((Handle)element).value += direction * speed;

				position = ((Handle)element).value;

				element.reset();
		
				if(element.enabled)
					applet.refreshList(element, drawables);
			}
			else if(element instanceof Arc && !(element instanceof LabelElement))
			{
				// Reverses speed at limits set by initialPos: with initialPos 30 and positive
				// speed the radius swings between 30 and 80 (8/3 of 30), and with negative speed
				// between 11.25 (3/8 of 30) and 30.
				if
				(
					(initialSpeed > 0d && position > 8d * initialPos / 3d) ||
						(initialSpeed < 0d && position < 3d * initialPos / 8d) ||
							(initialSpeed > 0d && position < initialPos) ||
								(initialSpeed < 0d && position > initialPos)
				)
					speed = -speed;
			
				position += direction * speed;
		
				// The point at the old radius right of the center is dragged to the new one, so
				// element.drag applies the change.
				int startX = (int)(((Arc)element).center.posX + ((Arc)element).radius);
				int startY = (int)(((Arc)element).center.posY);

				((Arc)element).radius = position;

				double endX = ((Arc)element).center.posX + ((Arc)element).radius;
				double endY = startY;

				if(element.enabled)
				{
					element.drag
						(startX - applet.originX, startY - applet.originY, endX - applet.originX, endY - applet.originY);
			
					applet.refreshList(element, drawables);
				}
			}
			else if(element instanceof DependentPoint)
			{
				// position is an angle kept in (-π/2, π/2]; crossing a bound shifts it by π and
				// flips deltaX, so the direction keeps turning past vertical.
				position += direction * speed;

				if(position > Math.PI / 2d)
				{
					position -= Math.PI;
					((Line)element).deltaX = -((Line)element).deltaX;
				}
				else if(position < -Math.PI / 2)
				{
					position += Math.PI;
					((Line)element).deltaX = -((Line)element).deltaX;
				}

				((Line)element).deltaY = - Math.tan(position) * ((Line)element).deltaX;

				// The drag runs from the end point to start plus the new delta, which sets the new
				// direction.
				int startX = (int)(((Line)element).endPoint.posX);
				int startY = (int)(((Line)element).endPoint.posY);

				double endX = ((Line)element).startPoint.posX + ((Line)element).deltaX;
				double endY = ((Line)element).startPoint.posY + ((Line)element).deltaY;

				if(element.enabled)
				{
					element.drag
					(startX - applet.originX, startY - applet.originY, endX - applet.originX, endY - applet.originY);
				
					applet.refreshList(element, drawables);
				}
			}
			else if(element instanceof Point2)
			{
				Point2 p = (Point2)element;

				CurveBase father = p.parentCurve;

				// s is read from the point each frame, not from position.
				double s = p.getParameter();

				if(father instanceof Line || father instanceof Path)
				{
					if(father instanceof Path)
						father = ((Path)father).axes[p.pathIndex];

					Line seg = (Line)father;

					// For lines the point is placed at the new s at once; the wrapped or clipped s
					// below is applied at the end of the branch.
					s += direction * speed;

					if(p.enabled && seg.enabled)
					{
						p.setParameter(s);

						seg.placePoint(p);
		
						if(father instanceof Segment)
						{
							// A segment parameter stays in 0..1: a Vector2 wraps, so 1.1 becomes
							// 0.1, while other segments reflect, so 1.1 becomes 0.9, and reverse
							// speed.
							if(s < 0d || s > 1d)
							{
								if(father instanceof Vector2)
								{// wrap around
									if(s < 0d)
									{
										s += 1d;
									}
									else
									{
										s -= 1d;
									}
								}
								else
								{// bounce back
									if(s < 0d)
									{
										s = -s;
									}
									else
									{
										s = 2d - s;
									}

									speed = -speed;
								}
							}
						}
						else
						{
							double sx = ((Line)father).startPoint.posX;
							double sy = ((Line)father).startPoint.posY;
							
							double ex = ((Line)father).endPoint.posX;
							double ey = ((Line)father).endPoint.posY;
		
							// For unbounded lines, min is a large multiplier that pushes both ends
							// far beyond the points (only the far end for rays) before clipping;
							// it stays Integer.MAX_VALUE when either direction component is within
							// 0.01.
							double min = Integer.MAX_VALUE;

							double dx = sx - ex, dy = sy - ey;
							
							if(!(Math.abs(dx) <= 0.01d) && !(Math.abs(dy) <= 0.01d))
							{
								min = Math.min(Math.min((min - sx) / Math.abs(dx), (min - sy) / Math.abs(dy)),
									Math.min((min - ex) / Math.abs(dx), (min - ey) / Math.abs(dy)));
							}

							if(!(father instanceof Ray || father instanceof Ray2))
							{
								sx = sx + min * dx; sy = sy + min * dy; 
							}

							Conic2 cc =
								new Conic2(sx, sy, ex - min * dx, ey - min * dy);

							p.clipLine
								(cc, new Rectangle(0, 0, applet.appletSize.width, applet.appletSize.height));

							// clipLine leaves the clipped end points in cc.
							// They are shifted back from applet coordinates.
							double x1 = cc.x1 - applet.originX,
								x2 = cc.x2 - applet.originX,
								y1 = cc.y1 - applet.originY,
								y2 = cc.y2 - applet.originY;

							double x3, x4, y3, y4;

							// x3..x4 and y3..y4 bound the visible part of the line.
							if(x1 > x2){ x4 = x1; x3 = x2; }
							else{ x3 = x1; x4 = x2; }

							if(y1 > y2){ y4 = y1; y3 = y2; }
							else{ y3 = y1; y4 = y2;}

							// A point that leaves the visible part jumps to the end farther from
							// it, so it re-enters from the opposite screen edge.
							if(p.posX - x3 < 0 || p.posY - y3 < 0 || x4 - p.posX < 0 || y4 - p.posY < 0)
							{
								if(p.distanceTo(x1, y1) < p.distanceTo(x2, y2)) { p.posX = x2; p.posY = y2; }
								else { p.posX = x1; p.posY = y1; }
							
								// The new parameter is the distance from the start point, negative
								// off the ray from start through end, and divided by the line
								// length except for DependentPoint and Ray2 parents.
								s = p.distanceTo(((Line)father).startPoint.posX, ((Line)father).startPoint.posY);
		
								if(!(new Ray(((Line)father).startPoint, ((Line)father).endPoint).within(p.posX, p.posY)))
								{
									s = -s;
								}
									
								if(!(father instanceof DependentPoint || father instanceof Ray2))
									s /= ((Line)father).startPoint.distanceTo(((Line)father).endPoint.posX, ((Line)father).endPoint.posY);
							}
						}
					}
				}
				else if(father instanceof Arc)
				{
					s += direction * speed;

					// The parameter wraps around at both ends of 0..1.
					if(s > 1d)
					{
						s -= 1d;
					}
					else if(s < 0d) s += 1d;
				}
				else if(father instanceof Circle)
				{
					// The circle parameter bounces in 0..1: -0.1 becomes 0.1 and 1.1 becomes 0.9,
					// with speed reversed.
					s += direction * speed;

					if(s < 0d)
					{
						s = -s;
						speed = -speed;
					}
					else if(s > 1d)
					{
						s = 2 - s;
						speed = -speed;
					}
				}
				else if(father instanceof Polygon || father instanceof Locus)
				{
					int vertexCount = 0;
					
					if(father instanceof Polygon)
						vertexCount = ((Polygon)father).vertices.length;
					else
						vertexCount = ((Locus)father).vertexCount;

					// Splits the packed parameter, so 2048.3 gives edge 2 and fraction 0.3.
					int start = ((int)s) >> SHIFT_BITS;

					double part = s - (start << SHIFT_BITS);
					
					part += direction * speed;

					// Carries into neighbouring edges with wrap-around: on a 4-vertex polygon,
					// edge 3 at 1.2 becomes edge 0 at 0.2, and edge 0 at -0.3 becomes edge 3 at
					// 0.7.
					if(part < 0d)
					{
						do
						{
							// increment part and decrement start vertex until >= 0 (note: start = int)
							part += 1d;

							start -= 1; if(start < 0) start = vertexCount - 1;
						}while(part < 0d);
					}
					else if(part > 1d)
					{
						do
						{
							// decrement part and increment start vertex until <= 1 (note: start = int)
							part -= 1d;

							start += 1; if(start == vertexCount) start = 0;
						}while(part > 1d);
					}
				
					s = part + (start << SHIFT_BITS);
				}
				else if(father instanceof ConicCurve)
				{
					ConicCurve conic = (ConicCurve)father;

					// walked grows by speed's magnitude; the sign of speed only chooses forward or
					// backward piece order.
					walked += Math.abs(speed);
					
					double segLength = conic.distance
						(conic.xs[segStart], conic.ys[segStart], conic.xs[segEnd], conic.ys[segEnd]);

					// Any overflow past the current piece moves the index pair to the next or
					// previous sample with wrap, repeated as often as a large speed needs.
					while(walked > segLength)
					{
						walked -= segLength;
						
						if(speed > 0d)
						{
							segStart = (segStart + 1) % conic.pointCount;
							segEnd = (segEnd + 1) % conic.pointCount;
				
							// For non-ellipse conics, an index flagged in segmentStart begins a
							// separate branch, so the pair moves onto that branch rather than
							// bridging the gap.
							if(conic.params.type != ConicCurve.TYPE_ELLIPSE &&
								conic.segmentStart[segEnd]){ segEnd += 1; segStart = segEnd - 1; }
						}
						else
						{
							segStart -= 1; if(segStart < 0) segStart = conic.pointCount - 1;
							segEnd -= 1; if(segEnd < 0) segEnd = conic.pointCount - 1;
				
							if(conic.params.type != ConicCurve.TYPE_ELLIPSE &&
								conic.segmentStart[segEnd]){ segEnd -= 1;
							if(segEnd < 0) segEnd = conic.pointCount - 1;segStart = segEnd - 1; }
						}
					
						segLength = conic.distance
							(conic.xs[segStart], conic.ys[segStart], conic.xs[segEnd], conic.ys[segEnd]);
					}
					
					// Interpolates walked along the piece, from segStart going forward or from
					// segEnd going backward.
					double nextx = 0d, nexty = 0d;
		
					if(speed > 0d)
					{
						nextx = conic.xs[segStart] + (conic.xs[segEnd] - conic.xs[segStart]) * walked / segLength;
						nexty = conic.ys[segStart] + (conic.ys[segEnd] - conic.ys[segStart]) * walked / segLength;
					}
					else
					{
						nextx = conic.xs[segEnd] - (conic.xs[segEnd] - conic.xs[segStart]) * walked / segLength;
						nexty = conic.ys[segEnd] - (conic.ys[segEnd] - conic.ys[segStart]) * walked / segLength;
					}

					// Projecting onto the conic moves p, whose parameter becomes s.
					conic.projectPoint(nextx, nexty, p);

					s = p.getParameter();
				}

				position = s;

				// The point is placed only when it and its parent are enabled, and dependents are
				// refreshed only when placePoint returns true.
				if(p.enabled && father.enabled)
				{
					p.setParameter(s);

					if(father.placePoint(p))
					{
						applet.refreshList(element, drawables);
					}
				}
			}
		}

		// At count 0 the animation is back at its start, so position and speed return to their
		// initial values.
		if(applet.repaintCount == 0)
		{
			position = initialPos;
			speed = initialSpeed;
		}

		updatePosition();
	}
	
	// stores the angle between the drag vector and the carrier
	public void update()
	{
		// Uses the same formulas as updatePosition(), so for an unchanged figure the later
		// rotation is zero; lines use a signed angle, arcs and circles the angle to the center
		// plus a right angle, and polygons and conics the angle to the reference segment's start.
		if(carrier instanceof Line)
			angleOffset = ((Line)carrier).startPoint.signedAngle
			(
				((Line)carrier).startPoint.posX + deltaX, ((Line)carrier).startPoint.posY + deltaY,
					((Line)carrier).endPoint.posX, ((Line)carrier).endPoint.posY
			);
		else if(carrier instanceof Arc)
			angleOffset = origin.angleAt(tip, ((Arc)carrier).center) + Math.PI / 2d;
		else if(carrier instanceof Circle)
			angleOffset = origin.angleAt(tip, ((Circle)carrier).center) + Math.PI / 2d;
		else if(carrier instanceof Polygon || carrier instanceof ConicCurve)
			angleOffset = origin.angleAt(tip, segment.startPoint);
	}

	/**
	 * Returns to the starting frame: before start() the element is moved from a point on the
	 * mirrored drag line back to the origin, and after start() the initial parameter and speed are
	 * restored by element type.
	 */
	public void reset()
	{
		int x1 = (int)(2d * origin.posX - tip.posX);

		int y1 = (int)(2d * origin.posY - tip.posY);

		// Below STEPS the source point moves from the mirror toward the origin by count/STEPS of
		// the vector, so at count 25 it is halfway, 1.5·origin − 0.5·tip.
		if(applet.repaintCount < STEPS)
		{
			x1 = (int)(x1 + (tip.posX - origin.posX) * applet.repaintCount / STEPS);

			y1 = (int)(y1 + (tip.posY - origin.posY) * applet.repaintCount / STEPS);
		}

		if(!running)
		{
			applet.moveElement(element, x1 + applet.originX, y1 + applet.originY,
				(int)(origin.posX + applet.originX), (int)(origin.posY + applet.originY), drawables);
		}
		else
		{
			// Unlike step(), this branch does not check enabled flags.
			speed = initialSpeed;
			position = initialPos;

			if(element instanceof Handle)
			{
				((Handle)element).value = initialPos;

				((Handle)element).reset();
		
				applet.refreshList(element, drawables);
			}
			else if(element instanceof Arc && !(element instanceof LabelElement))
			{
				int startX = (int)(((Arc)element).center.posX + ((Arc)element).radius);
				int startY = (int)(((Arc)element).center.posY);

				((Arc)element).radius = position;

				double endX = ((Arc)element).center.posX + ((Arc)element).radius;
				double endY = startY;

				element.drag
	(startX - applet.originX, startY - applet.originY, endX - applet.originX, endY - applet.originY);
			
				applet.refreshList(element, drawables);
			}
			else if(element instanceof DependentPoint)
			{
				((Line)element).deltaY = -Math.tan(position) * ((Line)element).deltaX;

				// position again holds the initial angle, so deltaY has been rebuilt from the
				// current deltaX before the drag.
				int startX = (int)(((Line)element).endPoint.posX);
				int startY = (int)(((Line)element).endPoint.posY);

				double endX = ((Line)element).startPoint.posX + ((Line)element).deltaX;
				double endY = ((Line)element).startPoint.posY + ((Line)element).deltaY;

				element.drag
	(startX - applet.originX, startY - applet.originY, endX - applet.originX, endY - applet.originY);
			
				applet.refreshList(element, drawables);
			}
			else if(element instanceof Point2)
			{
				// The initial parameter is set and the point placed back on its parent.
				CurveBase father = ((Point2)element).parentCurve;

				((Point2)element).setParameter(position);

				father.placePoint((Point2)element);
		
				applet.refreshList(element, drawables);
			}
		}

		updatePosition();
	}

	/**
	 * Origin follows the element, tip is rebuilt from the stored vector and rotated by the
	 * carrier's angle change since update(), and the vector is then recomputed.
	 */
	public void updatePosition()
	{
		// Runs only while dragging and the springs are not moving.
		if(!(applet.springsMoving) && applet.dragged)
		{
			if(origin.attached)
			{
				// An attached origin on a handle sits at the handle's offset, shifted by its
				// height; any other attached origin is placed back on its parent curve.
				if(element instanceof Handle)
				{
					origin.posX = ((Handle)element).offsetX;
					origin.posY = ((Handle)element).height + ((Handle)element).offsetY;
				}
				else
				{
					origin.parentCurve.placePoint(origin);
				}
			}
			else if(element instanceof Point2)
			{
				origin.posX = ((Point2)element).posX;
				origin.posY = ((Point2)element).posY;
			}

			// The tip first keeps the old vector; the rotation below turns it.
			tip.posX = origin.posX + deltaX;
			tip.posY = origin.posY + deltaY;

			double angle = 0d;

			if(carrier instanceof Line)
			{
				angle = ((Line)carrier).startPoint.signedAngle
				(
					((Line)carrier).startPoint.posX + deltaX, ((Line)carrier).startPoint.posY + deltaY,
						((Line)carrier).endPoint.posX, ((Line)carrier).endPoint.posY
				);
			}
			else if(carrier instanceof Arc)
			{
				angle = origin.angleAt(tip, ((Arc)carrier).center) + Math.PI / 2d;
			}
			else if(carrier instanceof Circle)
			{
				angle = origin.angleAt(tip, ((Circle)carrier).center) + Math.PI / 2d;
			}
			else if(carrier instanceof Polygon)
			{
				Polygon poly = (Polygon)carrier;

				// Polygon and conic carriers pick the nearest straight piece again, since the
				// origin may now be over another edge.
				int edge = poly.findNearestEdge(origin.posX, origin.posY, PICK_RADIUS);

				segment = new Line(poly.vertices[edge], poly.vertices[(edge + 1) % poly.vertices.length]);

				angle = origin.angleAt(tip, segment.startPoint);
			}
			else if(carrier instanceof ConicCurve)
			{
				ConicCurve conic = (ConicCurve)carrier;

				conic.containsPoint((int)origin.posX, (int)origin.posY, PICK_RADIUS);

				segment = new Line
				(
					new Point2(conic.xs[conic.startIndex], conic.ys[conic.startIndex]),
					new Point2(conic.xs[conic.endIndex], conic.ys[conic.endIndex])
				);

				angle = origin.angleAt(tip, segment.startPoint);
			}

			// Turning the tip by the difference from angleOffset keeps the drag vector at the same
			// angle to the carrier.
			tip.rotateAround
				(origin, Math.cos(angle - angleOffset), Math.sin(angle - angleOffset));

			// The rotated vector becomes deltaX, deltaY for the next draw() and the next call
			// here.
			deltaX = tip.posX - origin.posX;

			deltaY = tip.posY - origin.posY;
		}
	}
}
