package beldetia.struc;

import java.io.Serializable;

/**
 * A 4x4 affine transformation matrix. The rows are m0x..m3x; a point p is
 * transformed as M&middot;(p, 1). The result is not divided by w, so m33 acts
 * as a plain scale of the homogeneous coordinate.
 */
public class CTransform3D implements Cloneable, Serializable {
    private static final long serialVersionUID = -2863158101446521384L;

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /**
     * Creates an identity transformation.
     */
    public CTransform3D() {
        setIdentity();
    }

    /**
     * Creates a copy of the given transformation.
     */
    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public void setIdentity() {
        m00 = 1; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 1; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 1; m23 = 0;
        m30 = 0; m31 = 0; m32 = 0; m33 = 1;
    }

    /**
     * Copies the given transformation into this one.
     */
    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
        m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
    }

    private double[][] toArray() {
        return new double[][] {
            {m00, m01, m02, m03},
            {m10, m11, m12, m13},
            {m20, m21, m22, m23},
            {m30, m31, m32, m33}};
    }

    private void fromArray(double[][] a) {
        m00 = a[0][0]; m01 = a[0][1]; m02 = a[0][2]; m03 = a[0][3];
        m10 = a[1][0]; m11 = a[1][1]; m12 = a[1][2]; m13 = a[1][3];
        m20 = a[2][0]; m21 = a[2][1]; m22 = a[2][2]; m23 = a[2][3];
        m30 = a[3][0]; m31 = a[3][1]; m32 = a[3][2]; m33 = a[3][3];
    }

    /**
     * Multiplies this matrix by t from the right: this = this&middot;t, so t is
     * applied first.
     */
    public void mul(CTransform3D t) {
        double[][] a = toArray();
        double[][] b = t.toArray();
        double[][] c = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                c[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j]
                        + a[i][2] * b[2][j] + a[i][3] * b[3][j];
            }
        }
        fromArray(c);
    }

    /**
     * Inverts this matrix in place (Gauss-Jordan elimination with partial
     * pivoting). A singular matrix is left unchanged.
     */
    public void invert() {
        double[][] a = toArray();
        double[][] inv = new CTransform3D().toArray();
        for (int col = 0; col < 4; col++) {
            int piv = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) {
                    piv = r;
                }
            }
            if (a[piv][col] == 0) {
                return;
            }
            double[] tmp = a[col]; a[col] = a[piv]; a[piv] = tmp;
            tmp = inv[col]; inv[col] = inv[piv]; inv[piv] = tmp;
            double d = a[col][col];
            for (int j = 0; j < 4; j++) {
                a[col][j] /= d;
                inv[col][j] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int j = 0; j < 4; j++) {
                        a[r][j] -= f * a[col][j];
                        inv[r][j] -= f * inv[col][j];
                    }
                }
            }
        }
        fromArray(inv);
    }

    /**
     * Sets the 3x3 part to a rotation by the given angle (in radians) about
     * the axis (ax, ay, az). The translation is left unchanged.
     */
    public void setRotation(double ax, double ay, double az, double angle) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            m00 = 1; m01 = 0; m02 = 0;
            m10 = 0; m11 = 1; m12 = 0;
            m20 = 0; m21 = 0; m22 = 1;
            return;
        }
        double x = ax / len, y = ay / len, z = az / len;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /**
     * Sets the translation so that the point c stays fixed under the current
     * 3x3 part: t = c - R&middot;c.
     */
    public void setRotationCenter(DPoint3 c) {
        m03 = c.x - (m00 * c.x + m01 * c.y + m02 * c.z);
        m13 = c.y - (m10 * c.x + m11 * c.y + m12 * c.z);
        m23 = c.z - (m20 * c.x + m21 * c.y + m22 * c.z);
    }

    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /**
     * Applies a uniform scale after the current transformation, including
     * its translation.
     */
    public void setScale(double s) {
        m00 *= s; m01 *= s; m02 *= s; m03 *= s;
        m10 *= s; m11 *= s; m12 *= s; m13 *= s;
        m20 *= s; m21 *= s; m22 *= s; m23 *= s;
    }

    /**
     * Returns the uniform scale factor: the length of the first column of the
     * 3x3 part.
     */
    public double getScale() {
        return Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20);
    }

    /**
     * Transforms the point in place.
     */
    public void transform(DPoint3 p) {
        double x = p.x, y = p.y, z = p.z;
        p.x = m00 * x + m01 * y + m02 * z + m03;
        p.y = m10 * x + m11 * y + m12 * z + m13;
        p.z = m20 * x + m21 * y + m22 * z + m23;
    }

    public Object clone() {
        return new CTransform3D(this);
    }
}
