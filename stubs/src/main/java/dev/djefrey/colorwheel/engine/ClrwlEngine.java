// Stand-in for Colorwheel's ClrwlEngine: the engine of Colorwheel's backend (Flywheel under shader
// packs); its render origin follows the camera as Flywheel's own engine's does.
package dev.djefrey.colorwheel.engine;

import dev.engine_room.flywheel.backend.engine.EngineImpl;

public class ClrwlEngine extends EngineImpl {
}
