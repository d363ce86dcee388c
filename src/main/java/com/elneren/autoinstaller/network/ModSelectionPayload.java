/*
 * Encodes the player's answer to a mod list: whether it was accepted and which mod ids were
 * chosen. It travels on the mod_selection channel under the mod's id, with CODEC binding write and
 * read. The layout is a boolean, then a count, then that many id strings.
 */
package com.elneren.autoinstaller.network;

import com.elneren.autoinstaller.AutoInstallerMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record ModSelectionPayload(boolean accepted, List<String> selectedModIds) implements class_8710 {
    public static final class_8710.class_9154<ModSelectionPayload> ID = new class_8710.class_9154<>(class_2960.method_60655(AutoInstallerMod.MOD_ID, "mod_selection"));
    public static final class_9139<class_2540, ModSelectionPayload> CODEC = class_9139.method_56438(ModSelectionPayload::write, ModSelectionPayload::read);

    /**
     * A refusal always carries an empty id list, so it encodes as a false flag followed by a zero
     * count.
     */
    public static ModSelectionPayload refused() {
        return new ModSelectionPayload(false, List.of());
    }

    public static ModSelectionPayload accepted(List<String> selectedModIds) {
        return new ModSelectionPayload(true, selectedModIds);
    }

    public void write(class_2540 buf) {
        buf.method_52964(this.accepted);
        buf.method_10804(this.selectedModIds.size());
        for (String id : this.selectedModIds) {
            buf.method_10814(id);
        }
    }

    public static ModSelectionPayload read(class_2540 buf) {
        boolean accepted = buf.readBoolean();
        int count = buf.method_10816();
        // The capacity is clamped to 0..readableBytes, as in ModListPayload. The loop still reads
        // count strings, and a negative count reads none.
        List<String> ids = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
        for (int i = 0; i < count; i++) {
            ids.add(buf.method_19772());
        }
        return new ModSelectionPayload(accepted, ids);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
