// Stand-in for Create: Pocket Sized's Hosted: whether a ship is worn as a hat. No player wears a
// build in the stand-ins, so no ship is.
package com.misterblusky9.pym.api;

import dev.ryanhcode.sable.sublevel.SubLevel;

public final class Hosted {
    private Hosted() {
    }

    public static boolean isHosted(SubLevel ship) {
        return false;
    }
}
