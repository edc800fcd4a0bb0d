/*
 * Converts longitude/latitude points through one shared Transformer: degrees are scaled to
 * fixed-point units, checked against a bounding box, shifted by polynomial and sine offsets plus
 * altitude, time and pseudo-random terms, turned into degree deltas by latitude-dependent factors,
 * and scaled back. isTransformValid and reflectCoordinate wrap transform with range checks and
 * report failure as false. The converter's seed advances on each conversion, so outputs depend on
 * call history. Its constructor must run resetCache, initEpochDay and init in that order, since
 * init reads the time through epochDay.
 */
package app.net;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class CoordTransform {
    public static final Transformer converter = new Transformer();

    public static final boolean isTransformValid(double lat, double lon, double[] outLat, double[] outLon) {
        // Takes lat first, while isValidCoordinate and transform take longitude first.
        if (!isValidCoordinate(lon, lat) || outLat == null || outLon == null || outLat.length < 1 || outLon.length < 1) {
            return false;
        }
        try {
            converter.transform(lon, lat, outLon, outLat);
            // A point outside convert's box returns about 582.54 degrees (2.147483647E09 /
            // 3686400), which this check rejects.
            return isValidCoordinate(outLon[0], outLat[0]);
        } catch (Exception e) {
            return false;
        }
    }

    // Mirrors the transformed point around the input point
    public static final boolean reflectCoordinate(double lat, double lon, double[] outLat, double[] outLon) {
        if (!isValidCoordinate(lon, lat) || outLat == null || outLon == null || outLat.length < 1 || outLon.length < 1) {
            return false;
        }
        try {
            converter.transform(lon, lat, outLon, outLat);
            if (!isValidCoordinate(outLon[0], outLat[0])) {
                return false;
            }
            // Each output becomes input + (input - transformed): latitude 30 transformed to 30.002
            // yields 29.998.
            outLat[0] = lat + lat - outLat[0];
            outLon[0] = lon + lon - outLon[0];
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean isValidCoordinate(double lon, double lat) {
        // Bounds are strict, so exactly ±180 or ±90 is rejected.
        return lon < 180.0d && lon > -180.0d && lat > -90.0d && lat < 90.0d;
    }


    public static class Transformer {
        // Entry 4 * m: days before 1-based month m
        public static char[] commonYearDays = {0, 0, 0, 0, 0, 0, 0, 0, 31, 0, 0, 0, 59, 0, 0, 0, 90, 0, 0, 0, 120, 0, 0, 0,
                151, 0, 0, 0, 181, 0, 0, 0, 212, 0, 0, 0, 243, 0, 0, 0, 273, 0, 0, 0, 304, 0, 0, 0, 334};
        /**
         * Same layout as commonYearDays, one day more from the third month on.
         */
        public static char[] leapYearDays = {0, 0, 0, 0, 0, 0, 0, 0, 31, 0, 0, 0, 60, 0, 0, 0, 91, 0, 0, 0, 121, 0, 0, 0,
                152, 0, 0, 0, 182, 0, 0, 0, 213, 0, 0, 0, 244, 0, 0, 0, 274, 0, 0, 0, 305, 0, 0, 0, 335};

        /**
         * getCachedTime uses cachedMillis and cachedWeek only when cachedWeek is nonzero;
         * resetCache zeroes both.
         */
        public int cachedMillis;
        public int cachedWeek;
        public int epochDay;
        public int startTime;
        public int currentTime;

        /**
         * Pseudo-random state set by setOrigin and advanced by nextSeed.
         */
        public double seed;

        // Fixed-point coordinates, 1/3686400 degree per unit
        public double originX;
        public double originY;
        public double lastX;
        public double lastY;
        public double sentinel;

        public Transformer() {
            // resetCache zeroes epochDay, initEpochDay sets it, then init calls getGpsTime, which
            // subtracts it.
            resetCache();
            initEpochDay();
            init();
        }

        public final int toDayNumber(int year, int month, int day) {
            int dayOfYear;
            int prevYear = year - 1;
            int leapDays = prevYear / 4;
            int quadCenturies = prevYear / 400;
            // A year not divisible by 4, or a century not divisible by 400, is common; month
            // indexes the table at month * 4, so only 1 to 12 stay inside its 49 entries.
            if ((year & 3) != 0 || (year % 100 == 0 && year % 400 != 0)) {
                dayOfYear = commonYearDays[month * 4] + day;
            } else {
                dayOfYear = leapYearDays[month * 4] + day;
            }
            // prevYear / -100 equals -(prevYear / 100) for positive prevYear since division
            // truncates; e.g. year 2, month 3, day 1 gives 60 + 365 - 1 = 424.
            return dayOfYear + (quadCenturies + (prevYear * 365)) + leapDays + prevYear / -100 - 1;
        }

        public final int getGpsTime(int[] week, int[] weekMillis) {
            // Returns 1 from the cache when set; otherwise whole days since the Unix epoch
            // (seconds / 86400).
            int result = getCachedTime(week, weekMillis);
            if (result == 0) {
                Calendar calendar = Calendar.getInstance();
                int seconds = (int) (calendar.getTimeInMillis() / 1000L);
                int days = toDayNumber(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH)) - epochDay;
                // days counts from epochDay; weekMillis, the time into the current week, stays
                // below 604,800,000 and fits an int.
                week[0] = days / 7;
                result = seconds / 86400;
                int secondOfDay = seconds % 86400;
                weekMillis[0] = (days % 7 * 86400 + secondOfDay) * 1000;
            }
            return result;
        }

        public final long setOrigin(int time, long lon, long lat) {
            this.startTime = time;
            currentTime = time;
            double value = time;
            // seed derives from time, or is 0.3 when time is 0.
            seed = value - value * 0.357 / 0.357;
            if (time == 0) {
                seed = 0.3;
            }
            double lonValue = originX = lon;
            double latValue = originY = lat;
            lastX = lonValue;
            lastY = latValue;
            sentinel = 4.613937818241073E18;
            return lat;
        }

        public final int initEpochDay() {
            return epochDay = toDayNumber(1980, 1, 6);
        }

        public final int init() {
            double[] dummy1 = new double[1];
            double[] dummy2 = new double[1];
            int[] week = new int[1];
            int[] weekMillis = new int[1];
            getGpsTime(week, weekMillis);
            // Mode 0 only runs setOrigin on a built-in point; the outputs are discarded.
            return convert(0, 429096960L, 147087360L, 50, week[0], weekMillis[0], dummy1, dummy2);
        }

        public final int getCachedTime(int[] week, int[] weekMillis) {
            if (cachedWeek != 0) {
                week[0] = cachedWeek;
                weekMillis[0] = cachedMillis;
                return 1;
            }
            return 0;
        }

        public final void resetCache() {
            cachedMillis = 0;
            cachedWeek = 0;
            epochDay = 0;
        }

        public final double longitudeDelta(double lat, double meters) {
            // 0.0174532925199433 is pi/180, degrees to radians.
            double rad = lat * 0.0174532925199433;
            double factor = 1.0 - sinApprox(rad) * 0.00669342 * sinApprox(rad);
            double sqrt = Math.sqrt(factor);
            // meters * 180 / (pi * constant / sqrt(factor) * cos(lat)); both conditional branches
            // give Math.sqrt(factor), and the result grows without bound as cos(lat) nears zero.
            return meters * 180.0 / (6.378245E06 / (factor != sqrt ? Math.sqrt(factor) : sqrt) * Math.cos(rad) * 3.1415926);
        }

        public final double latitudeDelta(double lat, double meters) {
            double rad = lat * 0.0174532925199433;
            double scaledSin = sinApprox(rad) * 0.00669342;
            double factor = 1.0 - sinApprox(rad) * scaledSin;
            double sqrt = Math.sqrt(factor);
            // Along a meridian the constant is scaled by factor^(-3/2) through factor *
            // sqrt(factor).
            return meters * 180.0 / (6.3355527273521E06 / (factor * (sqrt != factor ? Math.sqrt(factor) : sqrt)) * 3.1415926);
        }

        public final double transformLon(double x, double y) {
            double squared = x * x;
            double abs = Math.sqrt(squared);
            if (squared != abs) {
                abs = Math.sqrt(squared);
            }
            double root = Math.sqrt(abs);
            // 300 + x + 2y + 0.1x² + 0.1xy + 0.1·sqrt(|x|), since abs is |x| and root its square
            // root.
            double base = (root != squared ? Math.sqrt(abs) : root) * 0.1
                    + (x + 300.0 + (squared * 0.1 + y * x * 0.1 + y + y));
            double high = sinApprox(18.84955592153876 * x) * 20.0;
            // Sine pairs at 6πx, 2πx, πx, πx/3, πx/12 and πx/30, each pair weighted 0.6667.
            double withHigh = (sinApprox(6.283185307179588 * x) * 20.0 + high) * 0.6667 + base;
            double mid = sinApprox(3.141592653589794 * x) * 20.0;
            double withMid = (sinApprox(1.047197551196598 * x) * 40.0 + mid) * 0.6667 + withHigh;
            double low = sinApprox(0.2617993877991495 * x) * 150.0;
            return (sinApprox(x * 0.1047197551196598) * 300.0 + low) * 0.6667 + withMid;
        }

        public double transformLat(double x, double y) {
            double linear = androidx.constraintlayout.core.motion.utils.Arithmetic.productPlus(x, 0.1, y,
                    androidx.constraintlayout.core.motion.utils.Arithmetic.productPlus(y, 0.2, y, 3.0 * y + (x + x + -100.0)));
            double squared = x * x;
            double abs = Math.sqrt(squared);
            if (abs != squared) {
                abs = Math.sqrt(squared);
            }
            double root = Math.sqrt(abs);
            double base = (root != squared ? Math.sqrt(abs) : root) * 0.2 + linear;
            double high = sinApprox(18.84955592153876 * x) * 20.0;
            double withHigh = (sinApprox(6.283185307179588 * x) * 20.0 + high) * 0.6667 + base;
            // The lower-frequency terms use y, with amplitudes 160 and 320.
            double mid = sinApprox(3.141592653589794 * y) * 20.0;
            double withMid = (sinApprox(1.047197551196598 * y) * 40.0 + mid) * 0.6667 + withHigh;
            double low = sinApprox(0.2617993877991495 * y) * 160.0;
            return (sinApprox(0.1047197551196598 * y) * 320.0 + low) * 0.6667 + withMid;
        }

        public int transformFixed(long lon, long lat, double[] outLon, double[] outLat) {
            int[] week = new int[1];
            int[] weekMillis = new int[1];
            getGpsTime(week, weekMillis);
            // Altitude is fixed at 50; a nonzero status replaces convert's zeros with
            // 2.147483647E09.
            int result = convert(1, lon, lat, 50, week[0], weekMillis[0], outLon, outLat);
            if (result != 0) {
                outLon[0] = 2.147483647E09;
                outLat[0] = 2.147483647E09;
            }
            return result;
        }

        public int transform(double lon, double lat, double[] outLon, double[] outLat) {
            // Degrees are scaled to fixed units, truncating: 0.5 becomes 1843200.
            transformFixed((long) (lon * 3.6864E06), (long) (lat * 3.6864E06), outLon, outLat);
            outLon[0] /= 3.6864E06;
            // The returned int is the fixed-point latitude before division, not transformFixed's
            // status.
            int intValue = new Double(outLat[0]).intValue();
            outLat[0] /= 3.6864E06;
            return intValue;
        }

        public int transformRounded(double lon, double lat, double[] outLon, double[] outLat, DecimalFormat format) {
            int result = transform(lon, lat, outLon, outLat);
            // Changes the caller's format permanently; the text is parsed back by Double, so it
            // must be a plain decimal with a dot.
            format.setRoundingMode(RoundingMode.CEILING);
            outLon[0] = new Double(format.format(outLon[0]));
            outLat[0] = new Double(format.format(outLat[0]));
            return result;
        }

        public final double nextSeed() {
            double value = seed * 3.14159269E08 + 4.53806245E08;
            // Keeps value modulo 2, halved, so the seed stays in [0, 1): seed 0.3 gives
            // 548054025.7, minus 548054024, times 0.5 = 0.85.
            return seed = (value - (int) (value * 0.5) * 2) * 0.5;
        }

        public final int convert(int mode, long lon, long lat, int altitude, int week, int weekMillis, double[] outLon, double[] outLat) {
            double lonValue = lon;
            double lonDeg = lonValue / 3.6864E06;
            double latValue = lat;
            double latDeg = latValue / 3.6864E06;
            int result = 0;
            // Altitude above 5000 or points outside the box give zero outputs and status 38399;
            // otherwise status is 0.
            if (altitude <= 5000 && lonDeg >= 72.004 && lonDeg <= 137.8347 && latDeg >= 0.8293 && latDeg <= 55.8271) {
                if (mode != 0) {
                    this.currentTime = weekMillis;
                    // Offsets are taken relative to (105, 35) degrees.
                    double dLat = latDeg - 35.0;
                    double dLon = lonDeg - 105.0;
                    double lonOffset = transformLon(dLon, dLat);
                    double latOffset = transformLat(dLon, dLat);
                    double heightOffset = altitude * 0.001;
                    // weekMillis is treated as degrees, adding a time-varying sine in [-1, 1].
                    double timeRad = weekMillis * 0.0174532925199433;
                    double lonSum = lonOffset + heightOffset + sinApprox(timeRad);
                    // nextSeed runs once per axis, so each conversion changes later ones.
                    double lonMeters = nextSeed() + lonSum;
                    double latSum = sinApprox(timeRad) + latOffset + heightOffset;
                    double latMeters = nextSeed() + latSum;
                    // Deltas at the input latitude are added to the input degrees and rescaled to
                    // fixed units.
                    outLon[0] = (longitudeDelta(latDeg, lonMeters) + lonDeg) * 3.6864E06;
                    outLat[0] = (latitudeDelta(latDeg, latMeters) + latDeg) * 3.6864E06;
                } else {
                    setOrigin(weekMillis, lon, lat);
                    outLon[0] = lonValue;
                    outLat[0] = latValue;
                }
            } else {
                outLon[0] = 0.0;
                outLat[0] = 0.0;
                result = 38399;
            }
            return result;
        }

        // Taylor series sine after reducing the angle to [0, pi]
        public final double sinApprox(double x) {
            int negate = 0;
            int negative;
            if (x < 0.0) {
                x = -x;
                negative = 1;
            } else {
                negative = 0;
            }
            // Reduction truncates x / 2π; past π, subtracting π flips the sine's sign: 4 reduces
            // to 0.858 and returns ≈ -0.757, while for -4 the two flips cancel.
            double reduced = x - (int) (x / 6.28318530717959) * 6.28318530717959;
            if (!(reduced <= 3.141592653589793)) {
                reduced -= 3.141592653589793;
                if (negative != 1) {
                    if (negative == 0) {
                        negate = 1;
                    } else {
                        negate = negative;
                    }
                }
            } else {
                negate = negative;
            }
            double square = reduced * reduced;
            double cube = square * reduced;
            double pow5 = cube * square;
            double pow7 = pow5 * square;
            double pow9 = pow7 * square;
            // Taylor terms up to the 11th power of reduced.
            double result = pow5 * 0.00833333333333333 + 2.75573192239859e-06 * pow9 + reduced - cube * 0.166666666666667
                    - pow7 * 0.000198412698412698 - pow9 * square * 2.50521083854417e-08;
            return negate == 1 ? -result : result;
        }
    }

}
