// Stand-in for Create's ContraptionSeatMappingPacket: which rider sits on which seat of a contraption.
package com.simibubi.create.content.contraptions.sync;

import java.util.Map;
import java.util.UUID;

public record ContraptionSeatMappingPacket(int entityId, Map<UUID, Integer> mapping) {
}
