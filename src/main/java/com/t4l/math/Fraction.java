package com.t4l.math;

/** This is a system to express a {@link #numerator numerator} divided by a
 *  {@link #denominator denominator} where you can get:
 *  <ol>
 *   <li>The numerator.</li>
 *   <li>The denominator.</li>
 *   <li>A reduced form.</li>
 *  </ol>
 *
 *  Sample usage:
 *  <pre>
 *      // to create a Fraction
 *      Fraction f = new Fraction(2,3);
 *      // to print out the fraction by numerator/denominators
 *      System.out.println(f);
 *      // to reduce it
 *      f.reduce();
 *  </pre>
 */
public class Fraction {

    /** This value determines how accurate a non-zero approximate fraction will be.
     *  The default is five, but can be increased in order to increase the precision
     *  of the non-zero approximate fraction.
     */
    public static int MAX_PRECISION = 5;

    // the fraction numerator and denominator
    public long numerator = 0, denominator = 1;

    /** Construct a new fraction with numerator and denominator directly set.
     *  @param numerator The numerator of a fraction.
     *  @param denominator The denominator of a fraction.
     *  @see #Fraction(float) if you have a non-zero number and you'd like
     *  to find an approximation as a fraction.
     */
    public Fraction(int numerator, int denominator) {
        // No check for a zero or negative denominator.
        this.numerator=numerator;
        this.denominator=denominator;
    }

    /** Reduces this fraction. */
    public void reduce() {
        while (true) {
            // Runs only while both numerator and denominator are at least 2; a negative or small value
            // returns at once, unreduced.
            long min = Math.min(numerator, denominator);
            // nothing to divide by, and the loop below would never return
            if (min<2) return;
            for (int i=2; i<=min; i++) {
                if (numerator % i==0 && denominator % i==0) {
                    numerator=numerator/i;
                    denominator=denominator/i;
                    break;
                }
                // Each pass tries every divisor up to min; after a division the outer loop
                // restarts with the new min.
                if (i==min) return;
            }
        }
    }

    /** Creates an approximate fraction using the {@link #MAX_PRECISION MAX_PRECISION} value
     *  to decide the accuracy of the denominator.
     *
     *  For example,
     *  <pre>
     *   Fraction f = new Fraction(0.999f);
     *   System.out.println(f);
     *
     *   f = new Fraction(99.999999f);
     *   System.out.println(f);
     *  </pre>
     */
    public Fraction(float f) {

        // make a denominator for the fraction that is a power of ten
        // the more zeros, the more accurate the fraction
        long myDenominator = 1;
        // With the default MAX_PRECISION of 5 the denominator is 100000; values around 19 or
        // higher overflow long.
        for (int i=0; i<MAX_PRECISION; i++) {
            myDenominator*=10;
        }

        // get an approximation of the numerator
        long myNumerator = (long)(f * myDenominator);

        // try dividing by 2, then by the odd numbers
        for (long divisor=2; divisor<=myDenominator; ) {
            // both are divisible
            if (myNumerator%divisor==0 && myDenominator%divisor==0) {
                myNumerator/=divisor;
                myDenominator/=divisor;
                // start with process over
                divisor=2;
            } else { // not both are divisible
                // after two, go on with three
                if (divisor==2) divisor++;
                // then step through the odd numbers
                else divisor+=2;
            }
        }

        // set the numerator and denominator
        numerator=(int)myNumerator;
        denominator=(int)myDenominator;

    }

    /** This is useful for expressing fractions in a readable way.  For example,
     *  the number 2.5 is 2 + 1/2, and to the consumer of your information it's
     *  easier to read 2 1/2 than it is to read 2.5.  But, then again, 2.5 is
     *  the true "value" despite not being as readable.
     *
     *  <p>There will be a space in between the whole number part and the
     *  fractional part (for readability), unless there's no fractional part, in
     *  which case no space exists at the end (so a false fraction is not produced).
     *
     *  <p>A zero value returns "0".
     *
     *  <p>Also, note that increasing the {@link #MAX_PRECISION MAX_PRECISION} value
     *  will increase the length of the returned value, so only change
     *  this value when necessary.
     */
    public static String expressWithFraction(double x) {
        // The cast truncates toward zero, so -2.5 gives an integer part of -2 and a fractional
        // part of -0.5, printed as "-2 -1/2".
        int integerPart = (int)x;
        double fractionalPart = x - integerPart;

        String s = "";
        if (integerPart!=0) s+=Integer.toString(integerPart);
        else if (fractionalPart==0) return "0";

        if (fractionalPart!=0) {
            if (integerPart!=0) s+=" ";
            // The float cast and truncation can yield an approximate fraction, e.g. 0.333... gives
            // 33333/100000.
            s+=new Fraction((float)fractionalPart).toString();
        }
        return s;
    }

    /** Returns "numerator/denominator". */
    public String toString() {
        return numerator+"/"+denominator;
    }
}
