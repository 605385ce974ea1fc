// Stand-in for Create's ElevatorFloorListPacket: the floors of an elevator's column, sent to clients,
// and the client's request for them.
package com.simibubi.create.content.contraptions.elevator;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

public class ElevatorFloorListPacket {
    public record RequestFloorList(int entityId) {
        public RequestFloorList(AbstractContraptionEntity entity) {
            this(entity.getId());
        }
    }
}
