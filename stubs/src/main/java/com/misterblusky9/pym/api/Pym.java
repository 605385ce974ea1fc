// Stand-in for Pym's API entry: its scale query (whether a ship is scaled, and settled at its scale)
// and its resizing (requests checked against Pym's bounds or submitted, and drivers that command a
// ship's scale until a game time). A ship's scale is its pose's; a resize scales the pose about its
// anchor, and each resize is sent to the clients (ScaleNetwork). Each server tick a driven ship steps
// toward its commanded scale; each client tick the client asks for the scales it lacks (ScaleHandshake)
// and the client copies' drawn scales follow (ScaleState). Constructed as the mod's entry, it registers
// its payloads and listeners.
package com.misterblusky9.pym.api;

import com.misterblusky9.pym.internal.client.ScaleHandshake;
import com.misterblusky9.pym.internal.network.ScaleNetwork;
import com.misterblusky9.pym.internal.scale.ScaleState;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;

@Mod("pym")
public final class Pym {
    private static final Scale SCALE = new Scale();
    private static final Resizing RESIZE = new Resizing();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> RESIZE.tick());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> ScaleHandshake.tick());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> ScaleState.tick());
        ScaleNetwork.register();
    }

    public Pym() {
    }

    public static Scale scale() {
        return SCALE;
    }

    public static Resizing resize() {
        return RESIZE;
    }

    public static final class Scale {
        public boolean isScaled(SubLevel ship) {
            return Math.abs(ScaleState.scaleOf(ship) - 1) > 1e-9;
        }

        /** Not settled while a driver holds it. */
        public boolean isSettled(SubLevel ship) {
            return !RESIZE.drives.containsKey(ship);
        }
    }

    /** The scales Pym supports, and those it reaches when unsupported ones are allowed. */
    public record Bounds(double min, double max) {
        double clamp(double scale) {
            return Math.max(min, Math.min(max, scale));
        }
    }

    public enum Status { ACCEPTED, DRIVEN, REMOVED }

    public record Result(boolean accepted, Status status, String describe, double scale) {
    }

    public static final class Resizing {
        /** A driven ship's scale changes by at most this factor a tick. */
        private static final double STEP = 1.1;
        private final Bounds supported = new Bounds(1.0 / 16, 16);
        private final Bounds reachable = new Bounds(1.0 / 256, 256);
        private boolean unsupportedAllowed;
        private final Map<SubLevel, Drive> drives = new HashMap<>();

        private record Drive(ScaleDriver driver, long until) {
        }

        public boolean unsupportedAllowed() {
            return unsupportedAllowed;
        }

        public Bounds supported() {
            return supported;
        }

        public Bounds reachable() {
            return reachable;
        }

        public Request request(ServerSubLevel ship) {
            return new Request(ship, this);
        }

        /** The driver commands the ship's scale until the game time. */
        public void drive(ServerSubLevel ship, ScaleDriver driver, long until) {
            drives.put(ship, new Drive(driver, until));
        }

        private void tick() {
            drives.entrySet().removeIf(entry -> {
                ServerSubLevel ship = (ServerSubLevel) entry.getKey();
                Drive drive = entry.getValue();
                if (ship.isRemoved() || drive.driver().isRemoved() || ship.getLevel().getGameTime() >= drive.until()) {
                    return true;
                }
                double now = ScaleState.scaleOf(ship);
                double factor = Math.max(1 / STEP, Math.min(STEP, (unsupportedAllowed ? reachable : supported).clamp(drive.driver().commandedScale()) / now));
                resize(ship, now * factor, new Vector3d(ship.logicalPose().position()), false);
                return false;
            });
        }
    }

    /** A resize of one ship, built step by step, then checked or submitted. */
    public static final class Request {
        private final ServerSubLevel ship;
        private final Resizing resizing;
        private double scale;
        private Bounds bounds;
        private Vector3dc anchor;
        private boolean immediate;

        private Request(ServerSubLevel ship, Resizing resizing) {
            this.ship = ship;
            this.resizing = resizing;
            this.scale = ScaleState.scaleOf(ship);
            this.bounds = resizing.supported();
            this.anchor = new Vector3d(ship.logicalPose().position());
        }

        public Request scaleTo(double scale) {
            this.scale = scale;
            return this;
        }

        public Request bounds(Bounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Request anchor(Vector3dc anchor) {
            this.anchor = anchor;
            return this;
        }

        /** Clients snap to the new scale instead of easing to it. */
        public Request immediate() {
            immediate = true;
            return this;
        }

        /** Accepted at the asked scale kept within the bounds, unless the ship is gone or driven. */
        public Result check() {
            double now = ScaleState.scaleOf(ship);
            if (ship.isRemoved()) {
                return new Result(false, Status.REMOVED, "the ship is gone", now);
            }
            Resizing.Drive drive = resizing.drives.get(ship);
            if (drive != null) {
                return new Result(false, Status.DRIVEN, "its scale is driven by " + drive.driver(), now);
            }
            double to = bounds.clamp(scale);
            return new Result(true, Status.ACCEPTED, "resized to " + to, to);
        }

        public Result submit() {
            Result result = check();
            if (result.accepted()) {
                resize(ship, result.scale(), anchor, immediate);
            }
            return result;
        }
    }

    private static void resize(ServerSubLevel ship, double scale, Vector3dc anchor, boolean immediate) {
        Pose3d pose = ship.logicalPose();
        double from = ScaleState.scaleOf(ship);
        double factor = scale / from;
        pose.position().sub(anchor).mul(factor).add(anchor);
        pose.scale().mul(factor);
        ScaleNetwork.sendScale(ship, from, ScaleState.scaleOf(ship), immediate);
    }
}
