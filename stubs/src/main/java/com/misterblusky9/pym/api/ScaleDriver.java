// Stand-in for Pym's ScaleDriver: something that commands a ship's scale while it drives it, until it
// is removed.
package com.misterblusky9.pym.api;

public interface ScaleDriver {
    double commandedScale();

    boolean isRemoved();
}
