// Stand-in for Fabric API's PayloadTypeRegistry: the registered payload types of each direction (id -> codec).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Maps each channel id to its payload type, one registry per play direction.
 */
public final class PayloadTypeRegistry<B extends class_2540> {

    private static final PayloadTypeRegistry<class_2540> PLAY_S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_2540> PLAY_C2S = new PayloadTypeRegistry<>();

    private final Map<class_2960, class_8710.class_9155<? super B, ? extends class_8710>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_2540> playS2C() {
        return PLAY_S2C;
    }

    public static PayloadTypeRegistry<class_2540> playC2S() {
        return PLAY_C2S;
    }

    public <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id,
            class_9139<? super B, T> codec) {
        class_8710.class_9155<? super B, T> type = new class_8710.class_9155<>(id, codec);
        // Registering the same id again silently replaces the earlier type, where Fabric API
        // throws.
        types.put(id.comp_2242(), type);
        return type;
    }

    /** Host: the codec registered for a channel, or null. */
    @SuppressWarnings("unchecked")
    public class_9139<class_2540, class_8710> codec(class_2960 channel) {
        class_8710.class_9155<? super B, ? extends class_8710> type = types.get(channel);
        return type == null ? null : (class_9139<class_2540, class_8710>) (class_9139<?, ?>) type.comp_2244();
    }
}
