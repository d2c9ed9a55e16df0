package unnamed;

/**
 * Series and rational approximations of the trigonometric, exponential and
 * logarithm functions, plus degree/radian conversion.
 *
 * Not full IEEE-754 compliant: NaN / Infinity / directed-rounding corner
 * cases behave approximately.
 */
public final class TrigMath {

    /**
     * Inverse sine via atan(x / sqrt(1 - x*x)) on [-1, 1].
     */
    public static double asin(double x) {
        // No real inverse sine exists outside [-1, 1]. The endpoints are answered directly because
        // 1 - x*x is 0 there and the quotient below would divide by zero.
        if (x < -1.0 || x > 1.0) return Double.NaN;
        if (x == -1.0) return -HALF_PI;
        if (x == 1.0) return HALF_PI;
        return atan(x / Math.sqrt(1.0 - x * x));
    }

    /**
     * Arctangent of x, for any real x. Uses argument reduction to [0, PI/12]
     * followed by a rational approximation.
     */
    public static double atan(double x) {
        boolean negative = false;
        int offset = 0;
        if (x < 0.0) {
            x = -x;
            negative = true;
        }
        // For x > 1, atan(x) = PI/2 - atan(1/x), so the argument is folded into (0, 1]. The offset
        // flag undoes this at the end.
        if (x > 1.0) {
            x = 1.0 / x;
            offset = 1;
        }
        int shift = 0;
        // Each pass applies tan(a - PI/6) = (sqrt3*x - 1) / (x + sqrt3), so the angle drops by
        // PI/6, and one PI6 is added back per shift. For example, x = 1 becomes about 0.268 after
        // one pass.
        while (x > PI12) {
            shift++;
            x = (SQRT3 * x - 1.0) * (1.0 / (x + SQRT3));
        }
        // The rational approximation is only used once the argument has been reduced near zero.
        double result = ((0.55913709 / (x * x + 1.4087812)) + 0.60310579 - (x * x * 0.05160454)) * x;
        while (shift > 0) {
            result += PI6;
            shift--;
        }
        if (offset != 0) result = HALF_PI - result;
        if (negative) result = -result;
        return result;
    }

    /**
     * Full-circle arctangent of y/x over all four quadrants, including the
     * x == 0 axis cases. Returns 0 when both arguments are 0.
     */
    public static double atan2(double y, double x) {
        // The angle is undefined when both arguments are 0; 0 is returned by convention.
        if (y == 0.0 && x == 0.0) return 0.0;
        if (x > 0.0) return atan(y / x);
        if (x < 0.0) {
            // For x < 0 the result is shifted by PI into the left half-plane, keeping the sign of
            // y.
            if (y < 0.0) return -(PI - atan(y / x));
            return PI - atan(-y / x);
        }
        return (y < 0.0) ? -HALF_PI : HALF_PI;
    }

    /**
     * Natural exponent of x (e^x), via Taylor series around 0. Handles
     * negative arguments by taking the reciprocal.
     */
    public static double exp(double x) {
        if (x == 0.0) return 1.0;
        // The series is summed for |x| so every term is positive. Taking the reciprocal for
        // negative x avoids cancellation between alternating terms.
        boolean negative = (x < 0.0);
        if (negative) x = -x;
        double sum = 1.0;
        double term = x;
        // Adds x^k/k! for k = 1..48 on top of the leading 1.
        for (long i = 2; i < 50; i++) {
            sum += term;
            term = term * x / i;
        }
        return negative ? 1.0 / sum : sum;
    }

    /**
     * Natural log using argument reduction into (0.5, 1] by doubling and the
     * series for 2 * atanh((y - 1) / (y + 1)).
     */
    private static double logSeries(double y) {
        // The negated test also rejects NaN.
        if (!(y > 0.0)) return Double.NaN;
        int n = 0;
        // Doubles until y > 1, then halves once, so z lands in (0.5, 1] and n counts net
        // doublings. For example, 0.3 becomes 0.6 with n = 1, so ln 0.3 = ln 0.6 - ln 2.
        while (y > 0.0 && y <= 1.0) {
            y *= 2.0;
            n++;
        }
        double z = y / 2.0;
        n--;
        double x = (z - 1.0) / (z + 1.0);
        double x2 = x * x;
        double sum = 0.0;
        double term = x;
        // Sums x^i/i over odd i from 1 to 49.
        for (long i = 1; i < 50; i += 2) {
            sum += term / i;
            term *= x2;
        }
        double result = 2.0 * sum;
        for (int i = 0; i < n; i++) result += -LN2;
        return result;
    }

    /**
     * Natural logarithm. Returns NaN for non-positive arguments. For (0, 1]
     * uses the series directly; for values {@code > 1} uses the identity
     * ln(y) = -ln(1/y) to keep the argument in convergence range.
     */
    public static double ln(double y) {
        if (!(y > 0.0)) return Double.NaN;
        if (y == 1.0) return 0.0;
        // Reciprocal keeps the series argument in (0, 1).
        if (y > 1.0) return -logSeries(1.0 / y);
        return logSeries(y);
    }

    /**
     * Converts degrees to radians.
     */
    public static double toRadians(double deg) {
        return deg * PI / 180.0;
    }

    /**
     * Converts radians to degrees.
     */
    public static double toDegrees(double rad) {
        return rad * 180.0 / PI;
    }

    private static final double PI       = 3.141592653589793;
    private static final double LN2      = 0.6931471805599453;
    private static final double HALF_PI  = 1.5707963267948966;
    // PI/12
    private static final double PI12     = 0.2617993877991494;
    // sqrt(3)
    private static final double SQRT3    = 1.7320508075688772;
    // PI/6
    private static final double PI6      = 0.5235987755982988;
}
