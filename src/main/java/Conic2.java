/**
 * Coefficients of a conic, given to the constructor in the order yy, x, y, constant.
 */
public class Conic2
{
    double yyCoefficient;
    double xCoefficient;
    double yCoefficient;
    double constantCoefficient;

    public Conic2(double yyCoefficient, double xCoefficient, double yCoefficient, double constantCoefficient)
    {
        this.yyCoefficient = yyCoefficient;
        this.xCoefficient = xCoefficient;
        this.yCoefficient = yCoefficient;
        this.constantCoefficient = constantCoefficient;
    }
}
