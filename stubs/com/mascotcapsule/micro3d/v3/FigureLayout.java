// Stand-in for the MascotCapsule 3D renderer API, which no package registry serves.
// It draws nothing; it only holds what the game passes in, so the game code runs.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans;
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;

    public void setAffineTrans(AffineTrans t) {
        trans = t;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
