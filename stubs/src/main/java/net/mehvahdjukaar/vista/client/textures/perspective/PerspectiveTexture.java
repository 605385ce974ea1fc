// Stand-in for Vista's PerspectiveTexture: the canvas a viewfinder's feed is drawn into, with the
// id of the feed it shows.
package net.mehvahdjukaar.vista.client.textures.perspective;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.UUID;

public class PerspectiveTexture {
    private final UUID associatedUUID;
    private final RenderTarget renderTarget;

    public PerspectiveTexture(UUID associatedUUID, RenderTarget renderTarget) {
        this.associatedUUID = associatedUUID;
        this.renderTarget = renderTarget;
    }

    public UUID getAssociatedUUID() {
        return associatedUUID;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }
}
