// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayerEntity (class_3222): an offline player.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_3222 {

    public final class_3244 field_13987;
    private final String name;

    public class_3222(String name, class_3244 networkHandler) {
        this.name = name;
        this.field_13987 = networkHandler;
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** getUuidAsString */
    public String method_5845() {
        // Always derived from the name here; the game returns the entity's own UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
