// Stand-in for the MascotCapsule 3D renderer API, which no package registry serves.
// It draws nothing; it only holds what the game passes in, so the game code runs.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    private Texture texture;
    private ActionTable actions;
    private int action;
    private int frame;

    /**
     * Only checks the file exists, where the library loads the model from it.
     */
    public Figure(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        in.close();
    }

    public void setTexture(Texture t) {
        texture = t;
    }

    public void setPosture(ActionTable table, int action, int frame) {
        actions = table;
        this.action = action;
        this.frame = frame;
    }
}
