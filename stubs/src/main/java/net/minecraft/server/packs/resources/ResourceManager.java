// Stand-in for Minecraft's ResourceManager: the resources of the class path, where
// "ns:path" is the file assets/ns/path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    ResourceManager CLASS_PATH = location -> {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(location.toString());
        }
        return in;
    };
}
