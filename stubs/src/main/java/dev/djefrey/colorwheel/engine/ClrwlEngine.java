// Stand-in for Colorwheel's ClrwlEngine: the engine of Colorwheel's backend (Flywheel under shader
// packs).
package dev.djefrey.colorwheel.engine;

import dev.engine_room.flywheel.api.backend.Engine;

public class ClrwlEngine implements Engine {
}
