package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic on an elliptic curve over a prime field, in affine coordinates,
 * with {@link ECPoint#POINT_INFINITY} as the neutral point.
 */
final class ECUtils {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECUtils() {
    }

    /**
     * Returns k * point, by double-and-add from the most significant bit of k.
     */
    static ECPoint scalarMultiply(BigInteger k, ECPoint point, EllipticCurve curve) {
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = addPoints(result, result, curve);
            if (k.testBit(i)) {
                result = addPoints(result, point, curve);
            }
        }
        return result;
    }

    /**
     * Returns p1 + p2 (a doubling when both are the same point).
     */
    static ECPoint addPoints(ECPoint p1, ECPoint p2, EllipticCurve curve) {
        if (p1.equals(ECPoint.POINT_INFINITY)) {
            return p2;
        }
        if (p2.equals(ECPoint.POINT_INFINITY)) {
            return p1;
        }
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        BigInteger x1 = p1.getAffineX();
        BigInteger y1 = p1.getAffineY();
        BigInteger x2 = p2.getAffineX();
        BigInteger y2 = p2.getAffineY();
        BigInteger lambda;
        if (x1.mod(p).equals(x2.mod(p))) {
            if (y1.add(y2).mod(p).signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            lambda = THREE.multiply(x1).multiply(x1).add(curve.getA())
                    .multiply(TWO.multiply(y1).modInverse(p)).mod(p);
        } else {
            lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(p);
        BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new ECPoint(x3, y3);
    }
}
