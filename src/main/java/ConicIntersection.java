/**
 * Computes one intersection point of two conic curves and places this fixed point there. solve
 * substitutes the second curve's parameters into the implicit equation of the first and hands the
 * quartic to QuarticSolver. The second curve is an ellipse, hyperbola or parabola, chosen by its
 * params.type. solve then picks one sorted root according to the stored branch and maps it to a
 * position through the second curve's solver. The point stays disabled when either curve is
 * disabled, when the branch has no matching root, or when another branch gives the same location.
 * reset reruns solve after the curves change.
 */
class ConicIntersection extends Point2
{
  ConicCurve first;
  ConicCurve second;
  /**
   * Selects which root becomes this point; solve only enables the point for branch values it can
   * map to a root.
   */
  long branch;
    
  static final int TYPE_ELLIPSE = 8;
  static final int TYPE_HYPERBOLA = 9;
  static final int TYPE_PARABOLA = 10;
    
  public ConicIntersection()
    {
      // Starts at the origin; solve overwrites the position whenever it finds a root.
      super(0.0, 0.0);
      // An intersection is defined by its curves, so it cannot be dragged directly.
      movable=false;
    }

  public ConicIntersection(ConicCurve first_, ConicCurve second_, long branch_)
    {
      this();
      first = first_;
      second = second_;
      // The modulo is applied before the mask, and the mask keeps the value within 0 to 127 even
      // for negative input; for example 130 becomes 130, then 2.
      branch = branch_ % 0x10000 & 0x7F;
      // Needs both curves set before this call, since solve reads their enabled flags, fit and
      // params.
      solve();
    }
    
  public void solve()
    {
      // Cleared first so that every path that finds no usable root leaves the point disabled.
      enabled = false;
      if (first.enabled && second.enabled)
        {
          int indexA=0, indexB=0, rootCount=0;
          double coefA=0, coefB=0, coefC=0, coefD=0, coefE=0;
          
          // The first conic's coefficients are renamed to match the form A x² + B y² + C + 2(D x y
          // + E y + F x), giving aa x² + cc y² + ff + 2(bb x y + dd y + ee x).
          double aa = first.fit.coefA;
          double cc = first.fit.coefB;
          double ff = first.fit.coefC;
          double bb = first.fit.coefD;
          double dd = first.fit.coefE;
          double ee = first.fit.coefF;
          
          double x0 = second.params.cx;
          double y0 = second.params.cy;
          // The first conic evaluated at the second curve's center; each of the three quartics
          // uses it.
          double cp2 = aa*x0*x0 + cc*y0*y0 + ff + 2*(bb*x0*y0 + dd*y0 + ee*x0);
          double dx = second.params.ax;
          double dy = second.params.ay;
          double dx2 = second.params.bx;
          double dy2 = second.params.by;
          double sc = second.params.scale;
          
          // Each branch builds the five coefficients of a quartic in the second curve's parameter
          // from its center, its two direction vectors and, for parabolas, its scale. Any other
          // type leaves all five at zero.
          if (second.params.type == TYPE_ELLIPSE)
            {
              coefA = cp2 - 2*dd*dy - 2*ee*dx + cc*dy*dy + aa*dx*dx + 2*bb*dx*dy - 2*bb*x0*dy
                     -2*cc*y0*dy - 2*bb*dx*y0 - 2*aa*x0*dx ;
              coefB =-4*(bb*dx*dy2 - dd*dy2 + cc*dy*dy2 + aa*dx*dx2 - ee*dx2 + bb*dx2*dy
                     -cc*y0*dy2 - aa*x0*dx2 - bb*x0*dy2 - bb*dx2*y0);
              coefC =-2*(cc*dy*dy + 2*bb*dx*dy - 2*aa*dx2*dx2 - 4*bb*dx2*dy2 + aa*dx*dx - cp2
                      -2*cc*dy2*dy2);
              coefD = 4*(cc*dy*dy2 + bb*dx2*dy + aa*dx*dx2 + dd*dy2 + ee*dx2 + bb*dx*dy2
                     +cc*y0*dy2 + bb*x0*dy2 + bb*dx2*y0 + aa*x0*dx2);
              coefE = cc*dy*dy + 2*ee*dx + 2*dd*dy + aa*dx*dx + 2*bb*dx*dy + cp2
                     +2*aa*x0*dx + 2*cc*y0*dy + 2*bb*x0*dy + 2*bb*dx*y0;
            }
          else if (second.params.type == TYPE_HYPERBOLA)
            {
              coefA = cc*dy*dy + aa*dx*dx + 2*bb*dx*dy;
              coefB = 2*(dd*dy + ee*dx + bb*x0*dy + bb*dx*y0 + aa*x0*dx + cc*y0*dy);
              coefC = 2*(cc*dy*dy2 + bb*dx*dy2 + bb*dx2*dy + aa*dx*dx2) + cp2;
              coefD = 2*(dd*dy2 + ee*dx2 + aa*x0*dx2 + bb*x0*dy2 + bb*dx2*y0 + cc*y0*dy2);
              coefE = cc*dy2*dy2 + aa*dx2*dx2 + 2*bb*dx2*dy2;
            }
          else if (second.params.type == TYPE_PARABOLA)
            {
              coefA = 2*bb*sc*sc*dx*dy + cc*sc*sc*dy*dy + aa*sc*sc*dx*dx;
              coefB =-2*(bb*dy*dy*sc - bb*sc*dx*dx + aa*sc*dx*dy - cc*sc*dy*dx);
              coefC = 2*(bb*sc*dx*y0 + dd*sc*dy + cc*y0*sc*dy + aa*x0*sc*dx + bb*x0*sc*dy + ee*sc*dx - bb*dx*dy) + aa*dy*dy + cc*dx*dx;
              coefD =-2*(bb*dy*y0 - cc*y0*dx - bb*x0*dx - dd*dx + ee*dy + aa*x0*dy);
              coefE = 2*dd*y0 + ff + aa*x0*x0 + 2*ee*x0 + cc*y0*y0 + 2*bb*x0*y0;
            }
            
          QuarticSolver qs = new QuarticSolver(coefA, coefB, coefC, coefD, coefE);
          rootCount = qs.solve();
          qs.sortRoots();
          
          // with two roots, pick the two branch indices that map to them
          indexA=-1;
          indexB=-1;
          if (rootCount==2)
            {
              if (second.params.type == TYPE_PARABOLA)
                {
                  indexA=0;
                  indexB=3;
                }
              else
                {
                  // The branch pair depends on the axis with the larger offset between the centers
                  // and on its sign. For example, dx0 = -5 and dy0 = 2 gives indexA 1 and indexB
                  // 2, so branch 1 takes roots[0] and branch 2 takes roots[1].
                  double dx0 = second.params.cx - first.params.cx;
                  double dy0 = second.params.cy - first.params.cy;
                  if (Math.abs(dx0) >= Math.abs(dy0))
                    {
                      if (dx0 < 0)
                        {
                          indexA=1;
                          indexB=2;
                        }
                      else
                        {
                          indexA=0;
                          indexB=3;
                        }
                    }
                  else
                    {
                      if (dy0 < 0)
                        {
                          indexA=1;
                          indexB=0;
                        }
                      else
                        {
                          indexA=3;
                          indexB=2;
                        }
                    }
                }
            }
          double root = 0;
          // The cast to int and the modulo keep the index within the four roots, so each branch 0
          // to 3 picks a different root.
          if (rootCount==4 && branch < rootCount)
            {
              enabled = true;
              // for parabolas the root offset depends on which curve lies further left
              int indexC = 0;
              if (second.params.type == TYPE_PARABOLA)
                {
                  if (second.params.cx < first.params.cx)
                    {
                      indexC = 1;
                    }
                  else
                    {
                      indexC = 3;
                    }
                }
              // For a parabola whose center lies left of the first curve's, indexC is 1, so branch
              // 3 reads roots[(1+3)%4] = roots[0]; equal x centers give indexC 3.
              root = qs.roots[(int)(indexC+branch)%4];
            }
          else if (rootCount==2 && (branch==indexA || branch==indexB))
            {
              if (branch==indexA)
                {
                  root = qs.roots[0];
                }
              else
                {
                  root = qs.roots[1];
                }
              enabled = true;
            }
          if (enabled)
            {
              // The chosen root is a parameter value on the second curve, so the second curve's
              // solver turns it into coordinates.
              PointD p = second.solver.curvePoint(root, second.params);
              posX = p.x;
              posY = p.y;
              
              // the point is dropped when another branch yields the same location
              for (int i=0; i<4; i++)
                {
                  if (i != branch)
                    {
                      // Each other branch is traced separately, and this point is dropped if that
                      // branch's point is enabled and lies within 0.0001 on both axes.
                      BranchTracer other = new BranchTracer(this, first, second, i);
                      int fitIdx = other.findIndex(); 
                      if (fitIdx != -1)
                        {
                          Point2 q = other.pointAt(fitIdx);
                          if (q.enabled)
                            {
                              if (Math.abs(q.posX - posX) < 0.0001 && Math.abs(q.posY - posY) < 0.0001)
                                {
                                  enabled=false;
                                  break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
  public void reset()
    {
      // A disabled curve skips the solve and leaves the point disabled.
      if (first.enabled && second.enabled)
        {
          solve();
        }
      else
        {
          enabled = false;
        }
    }
            
}
