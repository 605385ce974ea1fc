// Stand-in for Create's main class: the railway manager the project reads.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class Create {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private Create() {
    }
}
