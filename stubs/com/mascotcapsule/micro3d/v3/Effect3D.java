// Stand-in for the MascotCapsule 3D renderer API, which no package registry serves.
// It draws nothing; it only holds what the game passes in, so the game code runs.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private int mode;
    private boolean flag;
    private Texture texture;

    public Effect3D(Light light, int mode, boolean flag, Texture texture) {
        this.light = light;
        this.mode = mode;
        this.flag = flag;
        this.texture = texture;
    }
}
