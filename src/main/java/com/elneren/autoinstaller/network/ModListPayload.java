/*
 * Carries the same mod list and messages as LoginModListPacket as a typed custom payload, using
 * the same wire layout. CODEC binds write and read so the networking layer can encode and decode
 * instances. ID names the channel mod_list under the mod's id. Unlike the login packet's reader,
 * read applies no fixed count limit, lets read exceptions propagate, and keeps id, name, source
 * and category exactly as decoded.
 */
package com.elneren.autoinstaller.network;

import com.elneren.autoinstaller.AutoInstallerMod;
import com.elneren.autoinstaller.util.ModInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Pacote enviado do servidor para o cliente com a lista de mods.
 */
public record ModListPayload(
        List<ModInfo> mods,
        String welcomeMessage,
        String requiredWarning,
        String restartNotice
) implements class_8710 {

    public static final class_8710.class_9154<ModListPayload> ID = 
            new class_8710.class_9154<>(class_2960.method_60655(AutoInstallerMod.MOD_ID, "mod_list"));

    /**
     * Pairs the instance write with the static read. Both must keep the same field order for
     * decoding to line up.
     */
    public static final class_9139<class_2540, ModListPayload> CODEC = class_9139.method_56438(
            ModListPayload::write,
            ModListPayload::read
    );

    /**
     * The field order matches LoginModListPacket.write exactly, so either reader can parse the
     * other's output. Null optional strings are sent as empty strings.
     */
    public void write(class_2540 buf) {
        buf.method_10814(this.welcomeMessage);
        buf.method_10814(this.requiredWarning);
        buf.method_10814(this.restartNotice);
        buf.method_10804(this.mods.size());
        
        for (ModInfo mod : this.mods) {
            buf.method_10814(mod.getId());
            buf.method_10814(mod.getName());
            buf.method_10814(mod.getUrl() != null ? mod.getUrl() : "");
            buf.method_10814(mod.getDownloadUrl() != null ? mod.getDownloadUrl() : "");
            buf.method_10814(mod.getFilename() != null ? mod.getFilename() : "");
            buf.method_10814(mod.getVersion() != null ? mod.getVersion() : "");
            buf.method_10817(mod.getSource());
            buf.method_10817(mod.getCategory());
            
            List<String> depIds = mod.getDependencyIds();
            buf.method_10804(depIds.size());
            for (String depId : depIds) {
                buf.method_10814(depId);
            }
            
            buf.method_10814(mod.getDependencyOf() != null ? mod.getDependencyOf() : "");
        }
    }

    public static ModListPayload read(class_2540 buf) {
        String welcomeMessage = buf.method_19772();
        String requiredWarning = buf.method_19772();
        String restartNotice = buf.method_19772();
        
        int modCount = buf.method_10816();
        // The declared count only sizes the list through initialCapacity. The loop still runs
        // modCount times.
        List<ModInfo> mods = new ArrayList<>(initialCapacity(modCount, buf));
        
        for (int i = 0; i < modCount; i++) {
            String id = buf.method_19772();
            String name = buf.method_19772();
            String url = buf.method_19772();
            String downloadUrl = buf.method_19772();
            String filename = buf.method_19772();
            String version = buf.method_19772();
            ModInfo.ModSource source = buf.method_10818(ModInfo.ModSource.class);
            ModInfo.ModCategory category = buf.method_10818(ModInfo.ModCategory.class);
            
            int depCount = buf.method_10816();
            // Dependency ids are not capped here: every declared id is read and kept.
            List<String> depIds = new ArrayList<>(initialCapacity(depCount, buf));
            for (int j = 0; j < depCount; j++) {
                depIds.add(buf.method_19772());
            }
            
            String dependencyOf = buf.method_19772();
            
            // Empty optional strings become null again. Id, name and both enums are used without
            // fallbacks.
            mods.add(ModInfo.builder()
                    .id(id)
                    .name(name)
                    .url(url.isEmpty() ? null : url)
                    .downloadUrl(downloadUrl.isEmpty() ? null : downloadUrl)
                    .filename(filename.isEmpty() ? null : filename)
                    .version(version.isEmpty() ? null : version)
                    .source(source)
                    .category(category)
                    .dependencyIds(depIds)
                    .dependencyOf(dependencyOf.isEmpty() ? null : dependencyOf)
                    .build());
        }
        
        return new ModListPayload(mods, welcomeMessage, requiredWarning, restartNotice);
    }

    /**
     * Clamps a decoded count to the range 0..readableBytes. This stops a huge count from
     * pre-allocating a large array and stops a negative count from making ArrayList throw. For
     * example, a count of 1,000,000 with 40 readable bytes gives a capacity of 40, and -3 gives 0.
     */
    private static int initialCapacity(int count, class_2540 buf) {
        return Math.max(0, Math.min(count, buf.readableBytes()));
    }

    /**
     * Returns ID, which ties this payload to the mod_list channel.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
