// Stand-in for Create's ClientContraption: the client's drawing data of one contraption.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.Contraption;

public class ClientContraption {
    private final Contraption contraption;

    public ClientContraption(Contraption contraption) {
        this.contraption = contraption;
    }
}
