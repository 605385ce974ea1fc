// Stand-in for NeoForge's IModInfo: a mod's id and version as its mod file declares them.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
