/**
 * End points (x1, y1) and (x2, y2) of a segment, which clipLine and extendToBounds change in place.
 */
public class Conic2
{
    double x1;
    double y1;
    double x2;
    double y2;

    public Conic2(double x1, double y1, double x2, double y2)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
