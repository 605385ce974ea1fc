// Stand-in for Create's ControlsStopControllingPacket: tells a client its player no longer drives.
package com.simibubi.create.content.contraptions.actors.trainControls;

public final class ControlsStopControllingPacket {
    public static final ControlsStopControllingPacket INSTANCE = new ControlsStopControllingPacket();

    private ControlsStopControllingPacket() {
    }
}
