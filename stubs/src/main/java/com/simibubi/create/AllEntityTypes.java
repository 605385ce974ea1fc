// Stand-in for Create's AllEntityTypes: the Create entity types the project names.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.world.entity.EntityType;

public final class AllEntityTypes {
    public static final EntityType<ControlledContraptionEntity> CONTROLLED_CONTRAPTION = ControlledContraptionEntity.TYPE;

    private AllEntityTypes() {
    }
}
