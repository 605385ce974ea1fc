/*
 * keeps the table of track node pairs joined through a portal, in volatile immutable sets that
 * replace swaps wholesale. replace also rebuilds the set of every linked node and bumps version,
 * so callers can notice a change by comparing numbers. on the server, add marks the table dirty;
 * the next server tick sends the full table to every remote player, and a newly logged-in player
 * gets it straight away. a remote client swaps in what setLinks receives, and server start and
 * stop both reset the table to empty.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.q_misc_util.api.McRemoteProcedureCall;

// the set of track edges that go through a portal: each is a pair of track nodes, canonicalized
// so the order they were given in does not matter, and synced to remote clients
public final class IPCreatePortalEdges {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPCreatePortalEdges] ";
    private static final String CLIENT =
        "velretix.imm_ptl.core.compat.create_integration.IPCreatePortalEdges.RemoteCallables.";

    public static final String SAVE_KEY = "IPPortalLink";

    /**
     * two nodes joined through a portal, canonicalized for storage
     */
    public record Link(TrackNodeLocation a, TrackNodeLocation b) {
        public static Link of(TrackNodeLocation u, TrackNodeLocation v) {
            // a record compares its components, so Link.of(u, v) equals Link.of(v, u) and a lookup
            // works whichever order the nodes come in
            return order(u, v) <= 0 ? new Link(u, v) : new Link(v, u);
        }

        // location first, yOffsetPixels as the tie-break
        private static int order(TrackNodeLocation u, TrackNodeLocation v) {
            int c = u.compareTo(v);
            // two locations that compareTo ranks equal are told apart by yOffsetPixels; if those
            // match too, order is 0 and u stays first
            return c != 0 ? c : Integer.compare(u.yOffsetPixels, v.yOffsetPixels);
        }
    }

    // replaced wholesale, so reads need no lock
    private static volatile Set<Link> links = Set.of();
    private static volatile Set<TrackNodeLocation> faces = Set.of();
    /**
     * incremented only inside synchronized replace, after both sets were swapped
     */
    private static volatile int version; // bumped on every change

    /**
     * set by add and cleared by the next server tick, so any number of adds between two ticks
     * cause one send per player
     */
    private static boolean dirty;
    private static boolean registered;

    private IPCreatePortalEdges() {
    }

    /**
     * registers the server-side listeners, once
     */
    public static void init() {
        // guards against registering the listeners twice, which would send every sync twice
        if (registered) {
            return;
        }
        registered = true;
        // clearing at both start and stop keeps one world's edges from carrying into the next one
        // loaded
        NeoForge.EVENT_BUS.addListener(
            ServerAboutToStartEvent.class, e -> replace(Set.of())
        );
        NeoForge.EVENT_BUS.addListener(
            ServerStoppedEvent.class, e -> replace(Set.of())
        );
        NeoForge.EVENT_BUS.addListener(
            ServerTickEvent.Post.class, e -> onServerTick(e.getServer())
        );
        NeoForge.EVENT_BUS.addListener(
            PlayerEvent.PlayerLoggedInEvent.class, e -> {
                if (e.getEntity() instanceof ServerPlayer sp) {
                    send(sp);
                }
            }
        );
    }

    public static int version() {
        return version;
    }

    public static boolean any() {
        return !links.isEmpty();
    }

    public static boolean isLink(@Nullable TrackNodeLocation u, @Nullable TrackNodeLocation v) {
        if (u == null || v == null || links.isEmpty()) {
            return false;
        }
        if (u.dimension == null || !u.dimension.equals(v.dimension)) {
            return false; // links only join nodes of the same dimension
        }
        // the same canonical order as add, so the stored link is found whichever node is passed
        // first
        return links.contains(Link.of(u, v));
    }

    public static Set<TrackNodeLocation> faces() {
        return faces;
    }

    /**
     * records a portal edge and marks the table for syncing
     */
    public static void add(TrackNodeLocation u, TrackNodeLocation v) {
        Link link = Link.of(copy(u), copy(v)); // stored copies own their dimensions
        // a duplicate leaves version unchanged and sends nothing
        if (links.contains(link)) {
            return;
        }
        // the old set is copied and never changed, so readers still holding it see no change
        Set<Link> next = new HashSet<>(links);
        next.add(link);
        replace(next);
        dirty = true;
        LOGGER.info(
            TAG + "portal edge within {} between the nodes at {} and {}",
            u.dimension.location(), u.getLocation(), v.getLocation()
        );
    }

    private static TrackNodeLocation copy(TrackNodeLocation location) {
        // a write then read round trip makes a separate instance; the dimension is set by hand
        // afterwards because the write and read calls here take null
        TrackNodeLocation copy = TrackNodeLocation.read(location.write(null), null);
        copy.dimension = location.dimension;
        return copy;
    }

    private static synchronized void replace(Set<Link> newLinks) {
        // every node found at either end of any link, returned by faces()
        Set<TrackNodeLocation> newFaces = new HashSet<>();
        for (Link link : newLinks) {
            newFaces.add(link.a());
            newFaces.add(link.b());
        }
        links = Set.copyOf(newLinks);
        faces = Set.copyOf(newFaces);
        version++;
    }

    private static void onServerTick(MinecraftServer server) {
        if (!dirty) {
            return;
        }
        // cleared before sending, so an add made during the send is picked up on a later tick
        dirty = false;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            send(sp);
        }
    }

    private static void send(ServerPlayer player) {
        // the singleplayer owner's client shares the server's table
        if (player.server.isSingleplayerOwner(player.getGameProfile())) {
            return;
        }
        // the whole table goes out each time, never only the change
        McRemoteProcedureCall.tellClientToInvoke(
            player, CLIENT + "setLinks", write(links)
        );
    }

    private static CompoundTag write(Set<Link> set) {
        ListTag list = new ListTag();
        for (Link link : set) {
            CompoundTag tag = new CompoundTag();
            // only the first node's dimension is written, and read gives both nodes that dimension
            tag.putString("D", link.a().dimension.location().toString());
            tag.put("A", link.a().write(null));
            tag.put("B", link.b().write(null));
            list.add(tag);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Links", list);
        return tag;
    }

    private static Set<Link> read(CompoundTag tag) {
        Set<Link> set = new HashSet<>();
        // getList skips a missing key or a list of another type and returns nothing, so a
        // malformed tag empties the client's table
        for (Tag element : tag.getList("Links", Tag.TAG_COMPOUND)) {
            CompoundTag compound = (CompoundTag) element;
            ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse(compound.getString("D"))
            );
            TrackNodeLocation a = TrackNodeLocation.read(compound.getCompound("A"), null);
            TrackNodeLocation b = TrackNodeLocation.read(compound.getCompound("B"), null);
            a.dimension = dimension;
            b.dimension = dimension;
            set.add(Link.of(a, b));
        }
        return set;
    }

    public static final class RemoteCallables {
        private RemoteCallables() {
        }

        // runs on the client; with an integrated server the table is already the server's own
        public static void setLinks(CompoundTag tag) {
            // a client with an integrated server shares the server's static table, so the sent
            // copy is dropped
            if (Minecraft.getInstance().hasSingleplayerServer()) {
                return;
            }
            replace(read(tag));
        }
    }
}
