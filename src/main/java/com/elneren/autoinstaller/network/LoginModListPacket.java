/*
 * Holds the mod list and three message strings sent during login, and converts them to and from a
 * byte buffer. write emits the three messages, then a mod count and, per mod, six strings, two
 * enums, a dependency count with that many ids, and one trailing string. read must consume the
 * fields in exactly that order. read catches exceptions and returns an empty list instead, which
 * makes hasModsToInstall false. The disconnect-screen mixin takes a pending instance's mod list
 * and hands the packet to the selection screen.
 */
package com.elneren.autoinstaller.network;

import com.elneren.autoinstaller.util.ModInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2540;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pacote customizado usado durante a fase de login para enviar a lista de mods.
 * Lida com a serialização/deserialização do formato da estrutura de dados.
 */
public class LoginModListPacket {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller-Packet");
    
    /**
     * Stored as passed to the constructor, with no copy, so getMods returns that same list.
     */
    private final List<ModInfo> mods;
    private final String welcomeMessage;
    private final String requiredWarning;
    private final String restartNotice;

    public LoginModListPacket(List<ModInfo> mods, String welcomeMessage, String requiredWarning, String restartNotice) {
        this.mods = mods;
        this.welcomeMessage = welcomeMessage;
        this.requiredWarning = requiredWarning;
        this.restartNotice = restartNotice;
    }

    public List<ModInfo> getMods() {
        return mods;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public String getRequiredWarning() {
        return requiredWarning;
    }

    public String getRestartNotice() {
        return restartNotice;
    }

    /**
     * Optional fields that are null go out as empty strings, so every entry has the same fixed
     * sequence of fields. read maps empty strings back to null.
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
            
            // The count goes ahead of the ids so the reader knows how many strings belong to this
            // entry before dependencyOf.
            List<String> depIds = mod.getDependencyIds();
            buf.method_10804(depIds.size());
            for (String depId : depIds) {
                buf.method_10814(depId);
            }
            
            buf.method_10814(mod.getDependencyOf() != null ? mod.getDependencyOf() : "");
        }
    }

    /**
     * Decodes in write's order. Counts are bounded and missing values get defaults. Any exception
     * yields an empty packet rather than propagating.
     */
    public static LoginModListPacket read(class_2540 buf) {
        try {
            String welcomeMessage = buf.method_19772();
            String requiredWarning = buf.method_19772();
            String restartNotice = buf.method_19772();
            
            int modCount = buf.method_10816();
            // A count of 5000 or -1 is rejected before any entry is read, giving an empty list and
            // empty messages.
            if (modCount < 0 || modCount > 1000) {
                LOGGER.error("Invalid mod count: {}", modCount);
                return new LoginModListPacket(Collections.emptyList(), "", "", "");
            }
            
            List<ModInfo> mods = new ArrayList<>(modCount);
            for (int i = 0; i < modCount; i++) {
                try {
                    String id = buf.method_19772();
                    String name = buf.method_19772();
                    String url = buf.method_19772();
                    String downloadUrl = buf.method_19772();
                    String filename = buf.method_19772();
                    String version = buf.method_19772();
                    ModInfo.ModSource source = buf.method_10818(ModInfo.ModSource.class);
                    ModInfo.ModCategory category = buf.method_10818(ModInfo.ModCategory.class);
                    
                    int depCount = buf.method_10816();
                    // The capacity is clamped to 0..50. A negative count gives 0 and the loop
                    // below does not run. A count of 60 gives 50.
                    List<String> depIds = new ArrayList<>(Math.max(0, Math.min(depCount, 50)));
                    for (int j = 0; j < depCount; j++) {
                        String depId = buf.method_19772(); // Read every id the writer wrote, keep the first 50
                        // With 60 dependencies, all 60 strings are still consumed so that
                        // dependencyOf is read from the right position, but ids 51 to 60 are
                        // dropped.
                        if (j < 50) {
                            depIds.add(depId);
                        }
                    }
                    
                    String dependencyOf = buf.method_19772();
                    
                    // Null strings fall back to placeholder text, and empty optional strings
                    // become null, undoing write's null-to-empty mapping. A null source becomes
                    // UNKNOWN and a null category becomes OPTIONAL.
                    mods.add(ModInfo.builder()
                        .id(id != null ? id : "unknown")
                        .name(name != null ? name : "Unknown Mod")
                        .url(url != null && !url.isEmpty() ? url : null)
                        .downloadUrl(downloadUrl != null && !downloadUrl.isEmpty() ? downloadUrl : null)
                        .filename(filename != null && !filename.isEmpty() ? filename : null)
                        .version(version != null && !version.isEmpty() ? version : null)
                        .source(source != null ? source : ModInfo.ModSource.UNKNOWN)
                        .category(category != null ? category : ModInfo.ModCategory.OPTIONAL)
                        .dependencyIds(depIds)
                        .dependencyOf(dependencyOf != null && !dependencyOf.isEmpty() ? dependencyOf : null)
                        .build());
                } catch (Exception e) {
                    // The entry's index is logged before the exception is passed to the outer
                    // handler, which discards the whole list.
                    LOGGER.error("Error reading mod entry {}: {}", i, e.getMessage());
                    throw e; // The rest of the buffer is no longer aligned to entries
                }
            }
            
            return new LoginModListPacket(mods, welcomeMessage, requiredWarning, restartNotice);
        } catch (Exception e) {
            LOGGER.error("Error reading LoginModListPacket: {}", e.getMessage(), e);
            // Entries read before the failure are dropped. Only the restart notice carries text
            // here, the fixed error message.
            return new LoginModListPacket(Collections.emptyList(), "", "", "Error reading mod list");
        }
    }

    /**
     * False for an empty list, including both empty results that read returns on failure.
     */
    public boolean hasModsToInstall() {
        return !mods.isEmpty();
    }
}
