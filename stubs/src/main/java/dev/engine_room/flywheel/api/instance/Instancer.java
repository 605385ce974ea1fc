// Stand-in for Flywheel's Instancer: makes instances of one type drawing one model.
package dev.engine_room.flywheel.api.instance;

public interface Instancer<I extends Instance> {
    I createInstance();
}
