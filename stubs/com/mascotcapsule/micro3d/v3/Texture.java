// Stand-in for the MascotCapsule 3D renderer API, which no package registry serves.
// It draws nothing; it only holds what the game passes in, so the game code runs.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    /**
     * Ignores the data the library would build a texture from.
     */
    public Texture(byte[] data, boolean flag) {
    }

    public Texture(String name, boolean flag) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        in.close();
    }
}
