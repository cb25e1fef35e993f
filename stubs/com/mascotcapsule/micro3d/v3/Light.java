// Stand-in for the MascotCapsule 3D renderer API, which no package registry serves.
// It draws nothing; it only holds what the game passes in, so the game code runs.
package com.mascotcapsule.micro3d.v3;

public class Light {
    private Vector3D direction;
    private int ambient;
    private int diffuse;

    public Light(Vector3D direction, int ambient, int diffuse) {
        this.direction = direction;
        this.ambient = ambient;
        this.diffuse = diffuse;
    }
}
