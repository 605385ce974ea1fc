// Stand-in for Distant Horizons' API entry: event binding (one handler per class, a second of the same
// class is ignored), the graphics config and the render proxy.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.render.DhApiRenderProxy;

import java.util.ArrayList;
import java.util.List;

public final class DhApi {
    public static final Events events = new Events();

    private DhApi() {
    }

    public static final class Events {
        private final List<Object> handlers = new ArrayList<>();

        public <T> boolean bind(Class<T> eventType, T handler) {
            if (handlers.stream().anyMatch(bound -> bound.getClass() == handler.getClass())) {
                return false;
            }
            handlers.add(handler);
            return true;
        }

        /** The bound handlers of the event type. */
        public <T> List<T> handlers(Class<T> eventType) {
            return handlers.stream().filter(eventType::isInstance).map(eventType::cast).toList();
        }
    }

    public static final class Delayed {
        public static final Configs configs = new Configs();
        public static final DhApiRenderProxy renderProxy = new DhApiRenderProxy();

        private Delayed() {
        }
    }

    public static final class Configs {
        private final Graphics graphics = new Graphics();

        public Graphics graphics() {
            return graphics;
        }
    }

    public static final class Graphics {
        public IDhApiConfigValue<Integer> chunkRenderDistance() {
            return Config.Client.Advanced.Graphics.Quality.lodChunkRenderDistanceRadius::get;
        }
    }
}
