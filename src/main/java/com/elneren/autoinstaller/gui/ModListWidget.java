/*
 * Draws a scrollable, clipped list of mods in a Minecraft GUI, where each row shows a custom
 * checkbox, the mod's name, its version and a category badge. The constructor checks each mod's ID
 * and name variants against a set of installed names to decide whether it is installed, and takes
 * each row's starting selection from the shared selection map. A left click toggles a row, writes
 * the new state into that same map and calls the toggle callback, while updateSelections copies
 * state back in from outside. The wheel handler clamps a pixel scroll offset, which rendering uses
 * to pick the visible rows and place the scrollbar thumb.
 */
package com.elneren.autoinstaller.gui;

import com.elneren.autoinstaller.util.ModInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_6379;
import net.minecraft.class_6382;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom widget for displaying mods with enhanced styling
 */
public class ModListWidget implements class_4068, class_364, class_6379 {

    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");

    private final class_310 client;
    private final int x, y, width, height;
    /**
     * Each row is this many pixels tall; the scroll, visibility and click-to-row calculations all
     * divide by it.
     */
    private final int itemHeight = 24;
    private final List<ModEntry> entries = new ArrayList<>();
    /**
     * The caller's map is kept as is, so toggles made in handleClick show up in the caller's own
     * map.
     */
    private final Map<String, Boolean> selectedMods;
    private final BiConsumer<String, Boolean> onToggle;
    /**
     * Pixel offset of the list content, kept between 0 and getMaxScroll() by the wheel handler.
     */
    private int scrollOffset = 0;
    private boolean focused = false;

    public ModListWidget(class_310 client, int width, int height, int x, int y,
                        List<ModInfo> mods, Map<String, Boolean> selectedMods,
                        Set<String> installedMods, BiConsumer<String, Boolean> onToggle) {
        this.client = client;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.selectedMods = selectedMods;
        this.onToggle = onToggle;

        LOGGER.info("Creating ModListWidget with {} mods at ({}, {}), size {}x{}", mods.size(), x, y, width, height);

        for (ModInfo mod : mods) {
            boolean isInstalled = checkModInstalled(mod, installedMods);
            if (!isInstalled) {
                LOGGER.info("Mod NOT detected as installed: {} (id={})", mod.getName(), mod.getId().toLowerCase());
            }

            // Rows follow the order of the mods list, and a mod whose ID is missing from the
            // selection map starts unselected.
            entries.add(new ModEntry(mod, isInstalled,
                selectedMods.getOrDefault(mod.getId(), false)));
        }
    }

    /**
     * Tries exact lookups first, then a scan that ignores separators; for example, id
     * "sodium_extra" fails every exact lookup against an installed "sodium-extra", but both strip
     * to "sodiumextra" in the loop. A null mod counts as not installed, and entries in the set are
     * never lowercased, so only lowercase entries can match.
     */
    public static boolean checkModInstalled(ModInfo mod, Set<String> installedMods) {
        if (mod == null) return false;

        String id = mod.getId().toLowerCase();
        String idNoSep = id.replace("_", "").replace("-", "");
        String name = mod.getName().toLowerCase();
        String nameNoSpace = name.replace(" ", "").replace("-", "").replace("_", "");

        // Exact match
        if (installedMods.contains(id) || installedMods.contains(idNoSep) ||
            installedMods.contains(name.replace(" ", "-")) ||
            installedMods.contains(name.replace(" ", "_")) ||
            installedMods.contains(nameNoSpace)) {
            return true;
        }

        // Separator-insensitive match - check if any installed mod equals this mod without separators
        for (String installed : installedMods) {
            // Only underscores and hyphens are removed here, not spaces, so an installed entry
            // that contains spaces can only match through the exact lookups above.
            String installedClean = installed.replace("_", "").replace("-", "");

            // Check the installed mod ID against our mod ID
            if (installedClean.equals(idNoSep)) {
                return true;
            }
            // Check name variations
            if (installedClean.equals(nameNoSpace)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Changes only rows whose IDs appear in newSelections and leaves the others alone; it neither
     * writes to selectedMods nor calls onToggle.
     */
    public void updateSelections(Map<String, Boolean> newSelections) {
        for (ModEntry entry : entries) {
            Boolean selected = newSelections.get(entry.mod.getId());
            if (selected != null) {
                entry.selected = selected;
            }
        }
    }

    public int getHeight() {
        return height;
    }

    private int getMaxScroll() {
        // Total content height minus the visible height: 10 rows × 24 = 240 against a height of
        // 200 gives 40, and a list that fits gives 0, which hides the scrollbar.
        return Math.max(0, entries.size() * itemHeight - height);
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Background
        context.method_25294(x, y, x + width, y + height, 0xFF1A1A1A);

        // Border
        int borderColor = 0xFF555555;
        context.method_25294(x, y, x + width, y + 1, borderColor);
        context.method_25294(x, y + height - 1, x + width, y + height, borderColor);
        context.method_25294(x, y, x + 1, y + height, borderColor);
        context.method_25294(x + width - 1, y, x + width, y + height, borderColor);

        // Clip entries to the inner area
        context.method_44379(x + 1, y + 1, x + width - 1, y + height - 1);
        
        // Render visible entries
        int visibleStart = scrollOffset / itemHeight;
        // Row indices come from the scroll offset; with offset 30 and height 200, rows 1 to 10 are
        // drawn (230/24 = 9, plus 2). The extra rows cover rows that are only partly visible, and
        // the scissor cuts off whatever spills past the border.
        int visibleEnd = Math.min(entries.size(), (scrollOffset + height) / itemHeight + 2);
        
        for (int i = visibleStart; i < visibleEnd && i < entries.size(); i++) {
            ModEntry entry = entries.get(i);
            // Converts the row index to screen space by moving it up by the scroll offset, so rows
            // above the view get a y smaller than the widget's top.
            int entryY = y + (i * itemHeight) - scrollOffset;
            
            // Check hover
            boolean hovered = mouseX >= x && mouseX < x + width &&
                            mouseY >= entryY && mouseY < entryY + itemHeight &&
                            mouseY >= y && mouseY < y + height;
            
            // The row is drawn 12 pixels narrower than the widget so its badge stays clear of the
            // 6-pixel scrollbar at width - 8.
            entry.render(context, x, entryY, width - 12, itemHeight, hovered);
        }
        
        // Disable scissor
        context.method_44380();

        // Scrollbar
        if (getMaxScroll() > 0) {
            int scrollbarX = x + width - 8;
            // Thumb height grows with the visible share of the content: 200 × 200 / 240 = 166, and
            // it never drops below 20 pixels.
            int scrollbarHeight = Math.max(20, height * height / (entries.size() * itemHeight));
            // Maps the scroll range onto the free track length; at full scroll 40/40 × (200 - 166)
            // = 34, so the thumb ends exactly at the bottom edge.
            int scrollbarY = y + (int)((float)scrollOffset / getMaxScroll() * (height - scrollbarHeight));

            // Scrollbar track
            context.method_25294(scrollbarX, y, scrollbarX + 6, y + height, 0x40FFFFFF);
            // Scrollbar thumb
            context.method_25294(scrollbarX, scrollbarY, scrollbarX + 6, scrollbarY + scrollbarHeight, 0xFFAAAAAA);
        }
    }
    
    /**
     * This is not one of the interface overrides, so the owning screen has to forward clicks to
     * it; only the left button (0) inside the bounds is handled.
     */
    public boolean handleClick(double mouseX, double mouseY, int button) {
        if (button == 0 && method_25405(mouseX, mouseY)) {
            int relativeY = (int)mouseY - y + scrollOffset;
            // The click position is turned into content coordinates before dividing; a click 50
            // pixels below the top with scroll 30 gives 80 / 24 = row 3.
            int index = relativeY / itemHeight;

            if (index >= 0 && index < entries.size()) {
                ModEntry entry = entries.get(index);
                // Since isRequired already implies the mod is not installed, this only blocks
                // required, uninstalled rows; such clicks fall through and return false.
                if (!entry.isRequired || entry.isInstalled) {
                    entry.selected = !entry.selected;
                    selectedMods.put(entry.mod.getId(), entry.selected);
                    onToggle.accept(entry.mod.getId(), entry.selected);
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (method_25405(mouseX, mouseY)) {
            // Each wheel unit moves the list 20 pixels, and a positive amount scrolls toward the
            // top; the result is clamped to [0, getMaxScroll()].
            scrollOffset = Math.max(0, Math.min(getMaxScroll(), scrollOffset - (int)(verticalAmount * 20)));
            return true;
        }
        return false;
    }
    
    @Override
    public void method_25365(boolean focused) {
        // Focus is only stored and reported back; nothing else in this widget reads it.
        this.focused = focused;
    }
    
    @Override
    public boolean method_25370() {
        return focused;
    }
    
    @Override
    public class_6379.class_6380 method_37018() {
        return class_6379.class_6380.field_33784;
    }
    
    @Override
    public void method_37020(class_6382 builder) {
        // No narration
    }

    /**
     * Walks from (x1, y1) to (x2, y2) one pixel at a time, using the error term to step x, y or
     * both, and fills a square at every step; with thickness 2, half is 1 and each stamp is 3×3
     * pixels.
     */
    private void drawThickLine(class_332 context, int x1, int y1, int x2, int y2, int color, int thickness) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        int half = thickness / 2;

        while (true) {
            context.method_25294(x1 - half, y1 - half, x1 + half + 1, y1 + half + 1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    private class ModEntry {
        final ModInfo mod;
        final boolean isInstalled;
        final boolean isRequired;
        boolean selected;

        ModEntry(ModInfo mod, boolean isInstalled, boolean selected) {
            this.mod = mod;
            this.isInstalled = isInstalled;
            this.selected = selected;
            // Only a REQUIRED mod that is not installed counts as required, which gives it the red
            // checkbox and makes it ignore clicks.
            this.isRequired = mod.getCategory() == ModInfo.ModCategory.REQUIRED && !isInstalled;
        }

        void render(class_332 context, int x, int y, int width, int height, boolean hovered) {
            class_327 textRenderer = client.field_1772;

            // Hover highlight
            if (hovered) {
                context.method_25294(x + 1, y, x + width, y + height, 0x40FFFFFF);
            }
            
            // Checkbox styling
            int checkboxX = x + 8;
            int checkboxSize = 16;
            // Centres the 16-pixel box vertically in the row: (24 - 16) / 2 = 4.
            int checkboxY = y + (height - checkboxSize) / 2;
            
            // Checkbox background
            int bgColor = isRequired ? 0xFF3D2020 : 0xFF2A2A2A;
            int bgColorLight = isRequired ? 0xFF4A2828 : 0xFF353535;
            context.method_25294(checkboxX, checkboxY, checkboxX + checkboxSize, checkboxY + checkboxSize, bgColor);
            
            // Lighter upper half
            context.method_25294(checkboxX + 1, checkboxY + 1, checkboxX + checkboxSize - 1, checkboxY + checkboxSize / 2, bgColorLight);

            // Checkbox border
            int cbBorderDark = isRequired ? 0xFF662222 : 0xFF444444;
            int cbBorderLight = isRequired ? 0xFFBB6666 : 0xFF888888;
            context.method_25294(checkboxX, checkboxY, checkboxX + checkboxSize, checkboxY + 1, cbBorderDark); // top
            context.method_25294(checkboxX, checkboxY + checkboxSize - 1, checkboxX + checkboxSize, checkboxY + checkboxSize, cbBorderLight); // bottom
            context.method_25294(checkboxX, checkboxY, checkboxX + 1, checkboxY + checkboxSize, cbBorderDark); // left
            context.method_25294(checkboxX + checkboxSize - 1, checkboxY, checkboxX + checkboxSize, checkboxY + checkboxSize, cbBorderLight); // right

            // Check mark - always shown for installed mods
            if (selected || isInstalled) {
                int checkColor = isInstalled ? 0xFF66DD66 : 0xFF44FF44;
                int shadowColor = isInstalled ? 0xFF228822 : 0xFF22AA22;
                // Shadow, offset by one pixel
                int startX = checkboxX + 3;
                // These three points, offsets (3,8), (6,12) and (13,4) inside the 16-pixel box,
                // form a short down stroke and a long up stroke.
                int startY = checkboxY + 8;
                int midX = checkboxX + 6;
                int midY = checkboxY + 12;
                int endX = checkboxX + 13;
                int endY = checkboxY + 4;

                // The shadow is drawn first and shifted one pixel right and down, so the main
                // strokes drawn afterwards sit on top of it.
                drawThickLine(context, startX + 1, startY + 1, midX + 1, midY + 1, shadowColor, 2);
                drawThickLine(context, midX + 1, midY + 1, endX + 1, endY + 1, shadowColor, 2);

                // Main check
                drawThickLine(context, startX, startY, midX, midY, checkColor, 2);
                drawThickLine(context, midX, midY, endX, endY, checkColor, 2);
            }
            
            // Mod name
            int nameX = checkboxX + checkboxSize + 10;
            String displayName = mod.getName();
            if (displayName == null || displayName.isEmpty()) {
                displayName = mod.getId();
            }

            // Truncate if too long
            if (displayName.length() > 28) {
                // Cuts by character count, not pixel width: names longer than 28 characters become
                // their first 25 plus "...", 28 characters in all.
                displayName = displayName.substring(0, 25) + "...";
            }

            // Draw name
            int textColor = isInstalled ? 0xFF88FF88 : 0xFFFFFFFF;
            // y + (height - 8) / 2 places the text 8 pixels into a 24-pixel row; the same offset
            // keeps the name, version and badge on one baseline.
            context.method_51439(textRenderer, class_2561.method_43470(displayName),
                              nameX, y + (height - 8) / 2, textColor, false);

            // Draw version if available
            String version = mod.getVersion();
            if (version != null && !version.isEmpty()) {
                String versionText = "v" + version;
                int versionColor = isInstalled ? 0xFF88AA88 : 0xFFAAAAAA;
                // The version begins 8 pixels after the measured width of the name as shown, so it
                // lines up correctly with a truncated name too.
                int versionX = nameX + textRenderer.method_27525(class_2561.method_43470(displayName)) + 8;
                context.method_51439(textRenderer, class_2561.method_43470(versionText),
                                  versionX, y + (height - 8) / 2, versionColor, false);
            }
            
            // Category badge
            String tag;
            int tagColor;
            switch (mod.getCategory()) {
                case REQUIRED: tag = "[REQ]"; tagColor = 0xFFFF6666; break;
                case RECOMMENDED: tag = "[REC]"; tagColor = 0xFFFFDD55; break;
                case OPTIONAL: tag = "[OPT]"; tagColor = 0xFFAAAAAA; break;
                case DEPENDENCY: tag = "[DEP]"; tagColor = 0xFF66AAFF; break;
                default: tag = ""; tagColor = 0xFFFFFFFF; break;
            }
            
            int tagWidth = textRenderer.method_1727(tag);
            // Right-aligns the badge 8 pixels inside the row width it receives; a category outside
            // the four cases gets an empty tag of width zero.
            int tagX = x + width - tagWidth - 8;
            context.method_51439(textRenderer, class_2561.method_43470(tag),
                              tagX, y + (height - 8) / 2, tagColor, false);
        }
    }
}
