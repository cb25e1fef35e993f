// Stand-in for the MascotCapsule 3D renderer API, which no package registry serves.
// It draws nothing; it only holds what the game passes in, so the game code runs.
package com.mascotcapsule.micro3d.v3;

// A 3x4 matrix in fixed point, 4096 = 1.0; rows are m[0..3], m[4..7], m[8..11], the last
// column being the translation. Angles run 0..4095 for a full turn.
public class AffineTrans {
    private int[] m = new int[12];

    public void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
            int m20, int m21, int m22, int m23) {
        m[0] = m00;
        m[1] = m01;
        m[2] = m02;
        m[3] = m03;
        m[4] = m10;
        m[5] = m11;
        m[6] = m12;
        m[7] = m13;
        m[8] = m20;
        m[9] = m21;
        m[10] = m22;
        m[11] = m23;
    }

    // this = this * rotation about x
    public void rotationX(int angle) {
        AffineTrans r = new AffineTrans();
        int s = sin(angle);
        int c = sin(angle + 1024);
        r.set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
        mul(this, r);
    }

    // this = this * rotation about z
    public void rotationZ(int angle) {
        AffineTrans r = new AffineTrans();
        int s = sin(angle);
        int c = sin(angle + 1024);
        r.set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
        mul(this, r);
    }

    // this = a * b; a or b may be this
    public void mul(AffineTrans a, AffineTrans b) {
        int[] p = a.m;
        int[] q = b.m;
        int[] r = new int[12];
        for (int i = 0; i < 12; i += 4) {
            for (int j = 0; j < 4; j++) {
                r[i + j] = (int) (((long) p[i] * q[j] + (long) p[i + 1] * q[4 + j]
                        + (long) p[i + 2] * q[8 + j]) >> 12);
            }
            r[i + 3] += p[i + 3];
        }
        m = r;
    }

    private static int sin(int angle) {
        return (int) Math.floor(Math.sin((angle & 4095) * Math.PI / 2048) * 4096 + 0.5);
    }
}
