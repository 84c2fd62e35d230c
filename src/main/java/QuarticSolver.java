/**
 * Finds the real roots of a polynomial of degree at most four whose coefficients are given to the
 * constructor, highest power first. solve() divides through by the highest non-zero coefficient
 * and hands the rest to the quartic, cubic, quadratic or linear case, leaving the roots in roots
 * and their number in rootCount. sortRoots() then orders those entries ascending, so it must run
 * after solve(). Quartics are split into two quadratic factors by one of two resolvent-cubic
 * methods picked from the coefficient signs, or solved as a quadratic in x^2 when the odd terms
 * are negligible; cubics take one real root from monicCubicRoot and deflate to a quadratic.
 */
class QuarticSolver
{
   double c4, c3, c2, c1, c0;  // coefficients of the polynomial, highest power first
   /**
    * Only the first rootCount entries are results of the last solve(); later entries may hold
    * stale values.
    */
   double[] roots = new double[4];
   int rootCount;
   /**
    * Any magnitude above this would overflow a double when squared, so the cubic code switches to
    * approximations past it.
    */
   static final double LIMIT = Math.sqrt(Double.MAX_VALUE);
   
   public QuarticSolver(double coef4, double coef3, double coef2, double coef1, double coef0)
   {
      c4 = coef4;
      c3 = coef3;
      c2 = coef2;
      c1 = coef1;
      c0 = coef0;
   }
   
   /**
    * For arg = cos(theta) with theta in [0, pi], returns cos(theta/3), the angle-trisection step
    * of the three-real-root cubic formula.
    */
   private double trigRoot(double arg)
   {
      return Math.cos(Math.acos(arg)/3);
   }
   
   /**
    * Real cube root of either sign, computed as exp(log|x|/3) with the sign restored.
    */
   private double cubeRoot(double dbl)
   {
      boolean isNegative = false;
      double result = 0;
   
      // Negative arguments are handled separately.
      if (dbl < 0)
      {
         isNegative = true;
         dbl = -dbl;
      }
   
      // Direct handling of zero is necessary because log(0)
      // does not exist
      if (dbl != 0)
         result = Math.exp(Math.log(dbl)/3);
   
      // Put the sign back
      if  (isNegative)
         result = -result;
   
      return result;
   } // end cubeRoot()

   /* Finds a real root of the monic cubic equation x^3 + p*x^2 + q*x + r
    * by means of Cardan's solution.
    */
   private double monicCubicRoot(double p, double q, double r)
   {
      double result;
   
      // With a huge coefficient the dominant terms give the root directly: a huge p gives x near
      // -p, a huge r gives x near -cbrt(r).
      if (p > LIMIT || p < -LIMIT)
      {
         result = -p;
         return result;
      }
      if (q > LIMIT || q < -LIMIT)
      {
         if (q > 0)
            result = -r/q;
         else if (q < 0)
            result = -Math.sqrt(-q);
         else
            result = 0;
         return result;
      }
      if (r > LIMIT || r < -LIMIT)
      {
         // cubeRoot() is a monotonic function of its argument.
         result = -cubeRoot(r);
         return result;
      }
   
      double fullP = p;
      // Substituting x = y - p/3 removes the x^2 term and gives a depressed cubic in y.
      p /= 3;                  // One third of the coefficient of x^2
      double pp = p*p;           // Square of one third of the coefficient of x^2
      if (pp > LIMIT)
      {
         result = -fullP;
         return result;
      }
   
      // r becomes the depressed constant r - (p/3)q + 2(p/3)^3.
      r += p*(pp + pp - q);
      if (r > LIMIT || r < -LIMIT)
      {
         result = -fullP;
         return result;
      }
   
      double  s = r*r;
      // qq is one third of the depressed linear coefficient, q/3 - (p/3)^2.
      double qq = (q/3) - pp;
      double disc = qq + qq;
      if (disc > LIMIT || disc < -LIMIT)
      {
         if (p == 0) 
         {
            if (q > 0)
               result = -r/q;
            else if (q < 0)
               result = -Math.sqrt(-q);
            else
               result = 0;
         }
         else
            result = -q/p;
      }

      pp = disc*disc;
      if (pp > LIMIT)
      {
         if (p == 0) 
         {
            if (q > 0)
               result = -r/q;
            else if (q < 0)
               result = -Math.sqrt(-q);
            else
               result = 0;
         }
         else
            result = -q/p;
         return result;
      }

      // disc is now r^2 + 4qq^3, the Cardan discriminant scaled by 4.
      disc = (pp*qq) + s;
   
      /* With a positive discriminant the Cardan cube roots are real;
         with a negative qq a trigonometric method is used, otherwise
         a plain cube root is taken. */
   
      if (disc > 0)         // One real root
      {
         double u = 0;
         // u takes the square root with the same sign as -r so the sum does not cancel; the second
         // cube root follows from the product rule cr*v = -qq.
         if (r <= 0)
            u = (-r + Math.sqrt(disc))/2;
         if (r > 0)
            u = (-r - Math.sqrt(disc))/2;
         double cr = cubeRoot(u);
         double v;
         if (cr != 0)
            v = -qq/cr;
         else
            v = 0;
         result = cr + v - p;
      }
      else if (qq < 0)       // Three real roots
      {
         s = -qq;
         double sq;
         if (s > 0)
            sq = Math.sqrt(s);
         else
            sq = 0;
         pp = sq*s;
         if (pp == 0)
            return Double.NaN;
         // Example x^3 - x: p = 0, r = 0, qq = -1/3, sq = 0.577, cosine = cos(pi/6) = 0.866; p is
         // not negative, so the smallest root is taken: 0.577*(-0.866 - 0.866) = -1.
         double cosine = trigRoot(-r/(pp + pp));
         if (p < 0)
         {
            result = sq + sq;       // Largest root
            result *= cosine;
            result -= p;
         }
         else                 // Smallest of the other two roots
         {
            // With theta in [0, pi/3], sqrt(3*rest) equals sqrt(3)*sin(theta), so -cosine -
            // sqrt(3*rest) is 2cos(theta + 2pi/3), which yields the smallest root.
            double rest = 1 - (cosine*cosine);
            if (rest > 0)
               result = sq*(-cosine - Math.sqrt(3*rest)) - p;
            else
               result = -sq*cosine - p;
         }
      } // Three real roots
      else
         result = cubeRoot(r) - p;
      return result;
   } // end monicCubicRoot()

   /* Solves the quadratic x^2 + b*x + c*/
   private int solveQuadratic(double b, double c, double[] roots)
   {
      int result = 0;
      // Solves x^2 + b*x + c; the larger-magnitude root is formed without cancellation and the
      // other comes from the product of roots, c/roots[1].
      double discriminant = (b*b) - (4.0*c);
      if (discriminant >= 0)
      {
         // A double root still counts as two.
         result = 2;
         double sqDiscriminant = Math.sqrt(discriminant);
         if (b > 0) 
            roots[1] = (-b - sqDiscriminant)/2;
         else
            roots[1] = (-b + sqDiscriminant)/2;
         if (roots[1] == 0)
            roots[0] = -b;
         else
            roots[0] = c/roots[1];
      }
      else
      {
         // A negative discriminant gives no real roots; both slots are zeroed and 0 is returned.
         roots[0] = 0;
         roots[1] = 0;
      }
      return result;
   }
   
   /**
    * Factors the monic quartic x^4 + m3 x^3 + m2 x^2 + m1 x + m0 into x^2 + hi x + q2 and x^2 + lo
    * x + q1 using a real root k of the Ferrari resolvent cubic, then solves both factors.
    */
   private int quarticFerrari(double m3, double m2, double m1, double m0, double[] roots)
   {
      int result = 0;
      double k, s;
      double[] z = new double[4];
      double[] w = new double[4];
      double a1 = m3/2;
      double b1 = a1*a1;
      double a3 = m0 * 4;
      k = monicCubicRoot(m2, m3*m1 - a3, (b1 - m2)*a3 + m1*m1);
      s = k/2;
      double start = b1 - m2 - k;
      double end = s*s - m0;
      // Both squares negative means neither factor split is real, so no roots are reported.
      if (start < 0 && end < 0) 
         return 0;
      
      double a2 = -(m3*k/4 + m1/2);
      double rootStart, rootEnd;
      // When m3*k and m1 share a sign (or one is zero) a2 is free of cancellation, and since
      // rootStart*rootEnd must equal a2, one is taken from its square root and the other from the
      // quotient.
      if ((m3>0 && k>0 && m1>0) || (m3>0 && k<0 && m1<0) ||
          (m3<0 && k>0 && m1<0) || (m3<0 && k<0 && m1>0) ||
          (m3 == 0) || (k == 0) || (m1 == 0))
      {
         if (m2 < 0 && k < 0)
         {
            rootStart = Math.sqrt(start);
            rootEnd = a2/rootStart;
         }
         else if (m0 < 0)
         {
            rootEnd = Math.sqrt(end);
            rootStart = a2/rootEnd;
         }
         else
         {
            if (start > 0)
               rootStart = Math.sqrt(start);
            else
               rootStart = 0;
            if (end > 0)
               rootEnd = Math.sqrt(end);
            else
               rootEnd = 0;
            if (a2 < 0)
               rootEnd = -rootEnd;
         }
      }
      else
      {
         if (start > 0)
            rootStart = Math.sqrt(start);
         else
            rootStart = 0;
         if (end > 0)
            rootEnd = Math.sqrt(end);
         else
            rootEnd = 0;
         if (a2 < 0)
            rootEnd = -rootEnd;
      }
      // lo*hi equals a1^2 - start = m2 + k, so the smaller-magnitude factor is recomputed from
      // that product.
      double lo = a1 - rootStart;
      double hi = a1 + rootStart;

      // Recompute the smaller factor from the product to limit cancellation
      if ((m2>0 && k>0) || (m2<0 && k<0))
      {
         if ((m3>0 && rootStart>0) || (m3<0 && rootStart<0))
            lo = (m2 + k)/hi;
         else if ((m3>0 && rootStart<0) || (m3<0 && rootStart>0))
            hi = (m2 + k)/lo;
      }

      // Likewise q1*q2 = s^2 - end = m0, giving the smaller of the two from the quotient.
      double q1 = -s - rootEnd;
      double q2 = -s + rootEnd;
      if (rootEnd>0 && k<0 || rootEnd<0 && k>0)
         q1 = m0/q2;
      else if (rootEnd<0 && k<0 || rootEnd>0 && k>0)
         q2 = m0/q1;

      int n1 = solveQuadratic(hi, q2, z);
      int n2 = solveQuadratic(lo, q1, w);
      result = n1 + n2;

      // If the first factor has no real roots (n1 = 0), the second factor's roots overwrite slots
      // 0 and 1.
      roots[0] = z[0];
      roots[1] = z[1];
      roots[n1] = w[0];
      roots[n1+1] = w[1];

      return result;
   } // end quarticFerrari()
   
   /**
    * Alternative factorization into x^2 + highA x + highB and x^2 + lowA x + lowB, where
    * highB*lowB = m0 and highA*lowA = k for the resolvent root k.
    */
   private int quarticSymmetric(double m3, double m2, double m1, double m0, double[] roots)
   {
      int result = 0;
      double[] z = new double[4];
      double[] w = new double[4];
      double a0 = m3*m3;
      double a1 = m0 * 4;
      double k = monicCubicRoot(-m2*2, m2*m2 + m3*m1 - a1, (m1 - m3*m2)*m1 + a0*m0);

      double m = m2 - k;
      double k4 = k*4;
      double mm = m*m;
      double discA = a0 - k4;
      double discB = mm - a1;

      // A non-positive discriminant leaves no real split, and 0 roots are returned.
      if (discA <= 0 || discB <= 0)
         return 0;
      double halfA = m3/2;
      double halfM = m/2;
      double sumA = a0 + k4;
      double sumB = discB;
      if (m0 > 0)
         sumB = mm + a1;
      double offA, offB;
      // sumA and sumB are the magnitude sums of discA and discB; the square root is taken of
      // whichever discriminant is larger relative to its sum, and the other offset is derived by
      // division.
      if (!(k < 0) && !(sumB*discA > sumA*discB))
      {
         double sq = Math.sqrt(discB);
         offB = sq/2;
         if (sq != 0) 
            offA = (m3*halfM - m1)/sq;
         else
            offA = 0;
      }
      else
      {
         double sq = Math.sqrt(discA);
         offA = sq/2;
         if (sq != 0) 
            offB = (m3*halfM - m1)/sq;
         else
            offB = 0;
      }

      // lowB is recomputed from the product m0, then both B values are clamped to the largest
      // magnitude of the original pair.
      double lowB = halfM - offB;
      double highB = halfM + offB;
      double limB = highB;
      if (limB < 0) limB = -limB;
      if (limB < lowB) limB = lowB;
      if (limB < -lowB) limB = -lowB;

      if (halfM > 0 && offB > 0) lowB = m0/highB;
      if (halfM < 0 && offB < 0) lowB = m0/highB;
      if (halfM > 0 && offB < 0) highB = m0/lowB;
      if (halfM < 0 && offB > 0) highB = m0/lowB;
      if (lowB > limB) lowB = limB;
      if (lowB < -limB) lowB = -limB;
      if (highB > limB) highB = limB;
      if (highB < -limB) highB = -limB;
   
      // The same product-and-clamp step for the linear coefficients, whose product is k.
      double lowA = halfA - offA;
      double highA = halfA + offA;
      double limA = highA;
      if (limA < 0) limA = -limA;
      if (limA < lowA) limA = lowA;
      if (limA < -lowA) limA = -lowA;

      if (halfA > 0 && offA > 0) lowA = k/highA;
      if (halfA < 0 && offA < 0) lowA = k/highA;
      if (halfA > 0 && offA < 0) highA = k/lowA;
      if (halfA < 0 && offA > 0) highA = k/lowA;
      if (lowA > limA) lowA = limA;
      if (lowA < -limA) lowA = -limA;
      if (highA > limA) highA = limA;
      if (highA < -limA) highA = -limA;

      int n1 = solveQuadratic(highA, highB, z);
      int n2 = solveQuadratic(lowA, lowB, w);
      result = n1 + n2;

      roots[0] = z[0];
      roots[1] = z[1];
      roots[n1] = w[0];
      roots[n1+1] = w[1];

      return result;
   }
   
   /**
    * Takes the quartic already divided by its leading coefficient: x^4 + a3 x^3 + b2 x^2 + a1 x +
    * a0.
    */
   public int solveQuartic(double a3, double b2, double a1, double a0, double[] roots)
   {
      int result = 0;
      double[] x = new double[4];
      // Relative tolerance: the biquadratic path is taken when the odd terms are essentially zero
      // against the even ones.
      double fl = 1e-12;

      // ap sums the odd-coefficient magnitudes and b the even ones.
      double ap = a1;
      if (a1 < 0) ap = -a1;
      if (a3 < 0) ap = ap - a3;
      else ap = ap + a3;
      double b = b2;
      if (b2 < 0) b = -b2;
      if (a0 < 0) b = b - a0;
      else b = b + a0;

      /* If the odd coefficients are negligible against the even ones,
      ** solve the biquadratic as a quadratic in r^2.
      */
      if (ap < b*fl)
      {
         // Example a3 = a1 = 0, b2 = -5, a0 = 4: y^2 - 5y + 4 gives y = 4 and 1, so roots are 2,
         // -2, 1, -1 and 4 is returned; non-positive y give no roots.
         int n = solveQuadratic(b2, a0, x);
         int k = 0;
         for (int i=0; i<n; ++i)
         {
            if (x[i] > 0)
            {
               roots[k] = Math.sqrt(x[i]);
               roots[k+1] = -roots[k];
               ++k; ++k;
            }
         }
         return k;
      }

      // Sign pattern of the coefficients, one bit each (1 = negative)
      int sgnA3 = (a3 < 0) ? 1 : 0;
      // Bits from high to low are a3, b2, a1, a0; e.g. a3 = -1, b2 = 2, a1 = -3, a0 = -4 gives 1,
      // 2, 5, then 11.
      int sgnB2 = (b2 < 0) ? (2*sgnA3 + 1) : (2*sgnA3);
      int sgnA1 = (a1 < 0) ? (2*sgnB2 + 1) : (2*sgnB2);
      int sgnA0 = (a0 < 0) ? (2*sgnA1 + 1) : (2*sgnA1);
      switch (sgnA0)
      {
         // Cases 11, 8, 5, 2 and 1 are the sign patterns sent to quarticSymmetric; every other
         // pattern uses quarticFerrari.
         case 11:
         case 8:
         case 5:
         case 2:
         case 1:
            result = quarticSymmetric(a3, b2, a1, a0, roots);
         break;
         // All other cases
         default:
            result = quarticFerrari(a3, b2, a1, a0, roots);
         break;
      }
      return result;
   }
   

   /**
    * Solves the monic cubic x^3 + a x^2 + b x + c and returns 1 or 3 real roots.
    */
   public int solveCubic(double a, double b, double c, double[] roots)
   {
      int result = 0;
      double k;
      k = monicCubicRoot(a,b,c);
      double changeSign = k + a;
      // Dividing out (x - k) leaves x^2 + (a + k)x + (b + k(a + k)).
      result = solveQuadratic(changeSign, b + (k*changeSign), roots);
      
      // The resolvent root k goes after the quadratic's roots.
      roots[result] = k;
      ++result;
      
      return result;
   }

   public void sortRoots()
   {
      double min = roots[0];
      double max = roots[0];
      int minIndex = 0, maxIndex = 0;

      // Zero or one root is already in order.
      if (rootCount < 2)
      {
         return;
      }
      else if (rootCount == 2)
      {
         double root1 = Math.min(roots[0], roots[1]);
         double root2 = Math.max(roots[0], roots[1]);
         roots[0] = root1;
         roots[1] = root2;
         return;
      }
      else
      {
         for (int i=1; i<rootCount; ++i)
         {
            if (roots[i] > max)
            {
               max = roots[i];
               maxIndex = i;
            } 
            else if (roots[i] < min)
            {
               min = roots[i];
               minIndex = i;
            }
         }
      }
      if (rootCount == 3)
      {
         // With three roots the indices sum to 3, so the middle index is 3 - minIndex - maxIndex;
         // equal indices mean all values are equal.
         double middle = (minIndex == maxIndex) ? min : roots[3-minIndex-maxIndex];
         roots[0] = min;
         roots[2] = max;
         roots[1] = middle;
      }
      else
      {
         int magCode = 0;
         double root1 = 0, root2 = 0;
         int ix1 = 0, ix2 = 0;
         // With four roots the indices sum to 6, so the remaining two sum to 6 - magCode; only
         // magCode 3 is ambiguous between {0,3} and {1,2}, and magCode 0 (all equal) leaves both
         // at index 0.
         magCode = maxIndex + minIndex;

         // Pick the two indices that hold neither the minimum nor the maximum
         switch (magCode)
         {
            case 1:
               ix1 = 2; ix2 = 3;
            break;
            case 2:
               ix1 = 1; ix2 = 3;
            break;
            case 3:
                  // Example roots {3, -1, 5, 2}: max at 2, min at 1, so indices 0 and 3 remain,
                  // giving -1, 2, 3, 5.
                  if (Math.min(minIndex, maxIndex) == 0)
                  {
                     ix1 = 1; ix2 = 2;
                  }
                  else
                  {
                     ix1 = 0; ix2 = 3;
                  }
            break;
            case 4:
               ix1 = 0; ix2 = 2;
            break;
            case 5: 
                  ix1 = 0; ix2 = 1;
            break;
         }
         root1 = roots[ix1];
         root2 = roots[ix2];
         roots[0] = min;
         roots[1] = Math.min(root1, root2);
         roots[2] = Math.max(root1, root2);
         roots[3] = max;
      }
      return;
   } // end sortRoots() 

   public int solve()
   {
      // Double.MIN_VALUE is the smallest positive double, so a coefficient is skipped only when it
      // is zero or that small.
      if (Math.abs(c4) > Double.MIN_VALUE)
         rootCount = solveQuartic(c3/c4, c2/c4, c1/c4, c0/c4, roots);
      else if (Math.abs(c3) > Double.MIN_VALUE)
         rootCount = solveCubic(c2/c3, c1/c3, c0/c3, roots);
      else if (Math.abs(c2) > Double.MIN_VALUE)
         rootCount = solveQuadratic(c1/c2, c0/c2, roots);
      else if (Math.abs(c1) > Double.MIN_VALUE)
      {
         rootCount = 1;
         roots[0] = -c0/c1;
      } 
      else if (Math.abs(c0) > Double.MIN_VALUE)
      {
         // A non-zero constant alone has no roots.
         rootCount = 0;
      }
      else
      {
         // The all-zero polynomial reports the single root 0.
         rootCount = 1;
         roots[0] = 0;
      }
      return rootCount;
   }

} // end class QuarticSolver
