// Stand-in for NeoForge's IModFile: resources of a mod file by path.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource in the file, whether or not it exists. */
    Path findResource(String... pathName);
}
