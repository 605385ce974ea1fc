// Stand-in for Flywheel's InstancerProvider: the instancer for a type and a model. The plain one
// makes the type's instances and counts them per model; nothing is drawn.
package dev.engine_room.flywheel.api.instance;

import java.util.HashMap;
import java.util.Map;

import dev.engine_room.flywheel.api.model.Model;

public interface InstancerProvider {
    <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model);

    /** Makes instances of the type; keeps how many were made for each model. */
    final class Plain implements InstancerProvider {
        private final Map<Model, Integer> made = new HashMap<>();

        @Override
        public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
            return () -> {
                made.merge(model, 1, Integer::sum);
                return type.create();
            };
        }

        public int made(Model model) {
            return made.getOrDefault(model, 0);
        }
    }
}
