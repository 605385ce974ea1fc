/*
 * A portal-generation rule, such as the built-in nether portal lighting or a data pack's own
 * portal kind, named by its identifier.
 */
package velretix.imm_ptl.core.portal.custom_portal_gen;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class CustomPortalGeneration {
    @Nullable
    public ResourceLocation identifier;

    public CustomPortalGeneration(@Nullable ResourceLocation identifier) {
        this.identifier = identifier;
    }
}
