// Stand-in for the MascotCapsule 3D renderer API, which no package registry serves.
// It draws nothing; it only holds what the game passes in, so the game code runs.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class ActionTable {
    /**
     * Only checks the file exists; the library also parses its actions.
     */
    public ActionTable(String name) throws IOException {
        InputStream in = ActionTable.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        in.close();
    }

    // The game steps its clips by getNumFrames(0) / 160, so 160 gives a step of 1.
    public int getNumFrames(int action) {
        return 160;
    }
}
