/*
 * Shows the mods listed in a server's LoginModListPacket, lets the player pick which ones to
 * fetch, and then reconnects, downloads, or backs out to a new class_500. The constructor
 * snapshots the installed mod IDs and seeds selectedMods, then starts a background thread that
 * resolves dependency IDs through ModLinkParser. That thread appends each resolved mod to allMods,
 * auto-selects it and records it in resolvedDependencies under its parent. method_25426 builds a
 * ModListWidget over that same allMods list and adds the buttons; the selection helpers rewrite
 * selectedMods and push it back to the widget. onInstall downloads on another thread, updating
 * progress fields that method_25394 draws, and on success calls method_1592 about two seconds
 * later.
 */
package com.elneren.autoinstaller.gui;

import com.elneren.autoinstaller.client.PendingModList;
import com.elneren.autoinstaller.network.LoginModListPacket;
import com.elneren.autoinstaller.util.ModDownloader;
import com.elneren.autoinstaller.util.ModInfo;
import com.elneren.autoinstaller.util.ModLinkParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom mod selection screen shown during login.
 * Allows users to select which mods to install before joining a server.
 */
public class LoginModSelectionScreen extends class_437 {

    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");

    /**
     * May be null; every action method checks it, and most return early or fall back to onCancel
     * when it or its mod list is absent.
     */
    private final LoginModListPacket packet;
    /**
     * A null address becomes "Unknown", which onPlay matches case-insensitively and treats as no
     * address at all.
     */
    private final String serverAddress;
    /**
     * Keys are mod IDs and a missing key counts as unselected through getOrDefault(false). The map
     * is synchronized because the resolver thread writes into it while the UI code reads and
     * writes it. LinkedHashMap keeps the order in which IDs were first put.
     */
    private final Map<String, Boolean> selectedMods = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Taken once in the constructor and never refreshed, so a mod downloaded during this screen
     * still counts as not installed here.
     */
    private final Set<String> installedMods;
    // Map of parent mod ID -> list of resolved dependencies
    private final Map<String, List<ModInfo>> resolvedDependencies = new HashMap<>();
    /**
     * Starts as a copy of the packet's mods and grows as the resolver appends dependencies.
     * Readers and the resolver lock on this list object, and the widget is handed this same
     * instance rather than a copy, so it can see mods added later.
     */
    private List<ModInfo> allMods = new ArrayList<>();

    private ModListWidget modListWidget;
    private class_4185 installButton;
    private class_4185 playButton;
    private class_4185 cancelButton;
    private class_4185 selectAllButton;
    private class_4185 selectRecommendedButton;
    private class_4185 unselectAllButton;

    /**
     * While true, onInstall returns at once, method_25422 returns false, and method_25419 does
     * nothing.
     */
    private boolean isDownloading = false;
    private String downloadStatus = "";
    /**
     * Volatile because the downloader thread increments it while method_25394 reads it for the
     * counter text.
     */
    private volatile int downloadProgress = 0;
    private int downloadTotal = 0;
    /**
     * Computed in method_25426 and reused by setButtonsEnabled, so re-enabling the buttons after a
     * failed download does not enable Play unless all required mods were installed.
     */
    private boolean hasAllRequired = false;

    /**
     * Wraps the given packet and address; the dependency resolver thread is started before any
     * layout has run.
     */
    public LoginModSelectionScreen(LoginModListPacket packet, String serverAddress) {
        super(class_2561.method_43470("Server Mods Required"));
        this.packet = packet;
        this.serverAddress = serverAddress != null ? serverAddress : "Unknown";
        this.installedMods = ModDownloader.getInstalledModIds();

        // Without a packet or a mod list, allMods stays empty, no resolver starts, and
        // method_25426 shows only a Back button.
        if (packet != null && packet.getMods() != null) {
            // Initialize allMods from packet
            allMods.clear();
            allMods.addAll(packet.getMods());

            for (ModInfo mod : packet.getMods()) {
                if (mod != null && mod.getId() != null) {
                    // Seed values: a missing REQUIRED mod gets true, an installed REQUIRED mod
                    // gets false, and every other category gets false regardless of install state.
                    boolean isInstalled = isModInstalled(mod);
                    // Required mods are auto-selected if not installed
                    if (mod.getCategory() == ModInfo.ModCategory.REQUIRED) {
                        selectedMods.put(mod.getId(), !isInstalled);
                    } else {
                        selectedMods.put(mod.getId(), false);
                    }
                }
            }

            // Start async dependency resolution
            resolveDependenciesAsync();
        }
    }

    /**
     * Resolve dependencies asynchronously for all mods that have dependency IDs.
     * This runs in background to avoid blocking the UI.
     */
    private void resolveDependenciesAsync() {
        // The null checks mirror the constructor's guard; allMods is never null after
        // construction.
        if (packet == null || allMods == null)
            return;

        // Resolution makes remote lookups, so it runs on a separate named thread and the
        // constructor returns immediately.
        new Thread(() -> {
            try {
                // processedMods stops a mod ID from being expanded twice, even when the packet
                // lists it twice. resolvedByProjectId caches by dependency project ID, so a
                // dependency shared by two parents is looked up once and both parents get the same
                // ModInfo.
                Set<String> processedMods = new HashSet<>();
                Map<String, ModInfo> resolvedByProjectId = new HashMap<>(); // Prevent duplicate resolution

                // Collect all mods to process (initial snapshot)
                List<ModInfo> modsToProcess = new ArrayList<>();
                // The snapshot is taken under the list's lock because the list is also passed to
                // the widget on another thread.
                synchronized (allMods) {
                    modsToProcess.addAll(allMods);
                }

                // An index loop is used because modsToProcess grows during the walk; a for-each
                // iterator would throw ConcurrentModificationException. For example, with A
                // depending on B and B on C, the queue goes [A] then [A,B] then [A,B,C], and the
                // walk stops after C.
                int i = 0;
                while (i < modsToProcess.size()) {
                    ModInfo mod = modsToProcess.get(i);
                    i++;

                    if (mod == null || mod.getId() == null)
                        continue;
                    if (processedMods.contains(mod.getId()))
                        continue;
                    processedMods.add(mod.getId());

                    if (mod.hasDependencies()) {
                        List<ModInfo> deps = new ArrayList<>();
                        // A cached dependency is attached to this parent but not appended to
                        // allMods or the queue again; only the first resolution does that.
                        for (String depProjectId : mod.getDependencyIds()) {
                            if (depProjectId == null) {
                                continue;
                            }
                            if (resolvedByProjectId.containsKey(depProjectId)) {
                                deps.add(resolvedByProjectId.get(depProjectId)); // Shared: needed by this mod too
                                continue;
                            }

                            try {
                                LOGGER.info("Resolving dependency {} for mod {}", depProjectId, mod.getName());
                                ModInfo resolved = ModLinkParser.resolveModrinthById(depProjectId, mod.getName());
                                // A null result is only logged, so this parent's list simply lacks
                                // that dependency and the other dependency IDs are still tried.
                                if (resolved != null) {
                                    resolvedByProjectId.put(depProjectId, resolved); // Mark as resolved
                                    deps.add(resolved);

                                    // Add to allMods for the list display
                                    synchronized (allMods) {
                                        // Appended under the lock so the widget, findMod and the
                                        // selection helpers can see the new entry. It is also
                                        // queued so its own dependencies get resolved in turn.
                                        allMods.add(resolved);
                                    }
                                    // Add to processing queue (for recursive deps)
                                    modsToProcess.add(resolved);

                                    // Add to selectedMods map for tracking check
                                    selectedMods.put(resolved.getId(), true); // Auto-select
                                    LOGGER.info("Resolved dependency: {} -> {} ({})",
                                            mod.getName(), resolved.getName(), resolved.getId());
                                } else {
                                    LOGGER.warn("Could not resolve dependency {} for mod {}", depProjectId,
                                            mod.getName());
                                }
                            } catch (Exception e) {
                                // A failure on one dependency is logged and skipped, so one failed
                                // lookup does not stop the rest.
                                LOGGER.warn("Failed to resolve dependency {}: {}", depProjectId, e.getMessage());
                            }
                        }
                        // A parent whose dependencies all failed gets no entry, so toggling it
                        // later selects nothing extra.
                        if (!deps.isEmpty()) {
                            // Locked because onModToggled, the select helpers and onInstall
                            // iterate this map on the UI side.
                            synchronized (resolvedDependencies) {
                                resolvedDependencies.put(mod.getId(), deps);
                            }
                        }
                    }
                }
                LOGGER.info("Resolved dependencies complete. Total mods: {}", allMods.size());
            } catch (Exception e) {
                // Catch-all, so an unexpected error ends only this thread and leaves whatever was
                // resolved so far in place.
                LOGGER.error("Error resolving dependencies", e);
            }
        }, "AutoInstaller-DependencyResolver").start();
    }

    /**
     * Lays out the list and two button rows; all positions are derived from field_22789 and
     * field_22790, so each call recomputes them.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        // Safety check
        if (field_22787 == null)
            return;

        // Fallback layout with a single centred 100x20 Back button. This also covers a packet
        // whose mod list is empty.
        if (packet == null || allMods == null || allMods.isEmpty()) {
            // If no mods to show, provide fallback
            cancelButton = class_4185.method_46430(class_2561.method_43470("Back"), b -> onCancel())
                    .method_46434(field_22789 / 2 - 50, field_22790 / 2, 100, 20)
                    .method_46431();
            method_37063(cancelButton);
            return;
        }

        // The list is min(400, width-40) wide and max(100, height-170) tall at y=60, leaving 170
        // pixels for the title and two button rows. For example, an 854x480 area gives a 400x310
        // list at x=227.
        int centerX = field_22789 / 2;

        // Mod list - make it fill available space
        int listWidth = Math.min(400, field_22789 - 40);
        int listHeight = Math.max(100, field_22790 - 170);
        int listX = centerX - listWidth / 2;
        int listY = 60;

        // Locked so the resolver cannot append while the widget is being built from the list.
        synchronized (allMods) {
            modListWidget = new ModListWidget(
                    field_22787,
                    listWidth, listHeight,
                    listX, listY,
                    allMods, // Pass the dynamic list (initially from packet, but updated later)
                    selectedMods,
                    installedMods,
                    this::onModToggled);
        }
        method_25429(modListWidget);

        // Selection buttons row - Account for 3 buttons
        int buttonY = listY + listHeight + 10;
        int smallButtonWidth = 100;
        int buttonSpacing = 10;
        // Three 100-wide buttons with two 10-pixel gaps total 320. Centred at x=427, the row
        // starts at 267, with y = 60+310+10 = 380 in the 854x480 example.
        int totalSmallWidth = smallButtonWidth * 3 + buttonSpacing * 2;
        int smallButtonX = centerX - totalSmallWidth / 2;

        // Select All (selects everything not yet installed)
        selectAllButton = class_4185.method_46430(class_2561.method_43470("Select All"), b -> selectAll())
                .method_46434(smallButtonX, buttonY, smallButtonWidth, 20)
                .method_46431();
        method_37063(selectAllButton);

        // Select Recommended
        selectRecommendedButton = class_4185
                .method_46430(class_2561.method_43470("Recommended"), b -> selectRecommended())
                .method_46434(smallButtonX + smallButtonWidth + buttonSpacing, buttonY, smallButtonWidth, 20)
                .method_46431();
        method_37063(selectRecommendedButton);

        // Unselect All (Unselects Optional, keeps missing Required)
        unselectAllButton = class_4185.method_46430(class_2561.method_43470("Unselect Opt."), b -> unselectAll())
                .method_46434(smallButtonX + (smallButtonWidth + buttonSpacing) * 2, buttonY, smallButtonWidth, 20)
                .method_46431();
        method_37063(unselectAllButton);

        // Action buttons
        int mainButtonY = buttonY + 30;
        int mainButtonWidth = 120;
        int buttonGap = 10;

        // Check if all required mods are installed
        hasAllRequired = checkAllRequiredInstalled();

        // Three main buttons: Play, Install, Cancel
        int totalWidth = mainButtonWidth * 3 + buttonGap * 2;
        // Three 120-wide buttons with two 10-pixel gaps total 380, so the row starts at
        // centerX-190. It sits 30 pixels below the selection row, at y=410 in the example.
        int startX = centerX - totalWidth / 2;

        // Play button (enabled if all required mods installed)
        playButton = class_4185.method_46430(class_2561.method_43470("Play"), b -> onPlay())
                .method_46434(startX, mainButtonY, mainButtonWidth, 20)
                .method_46431();
        // Play starts disabled whenever any REQUIRED packet mod is missing from the installedMods
        // snapshot.
        playButton.field_22763 = hasAllRequired;
        method_37063(playButton);

        // Install button (downloads selected mods then restarts)
        installButton = class_4185
                .method_46430(class_2561.method_43470("Install Mods"), b -> onInstall())
                .method_46434(startX + mainButtonWidth + buttonGap, mainButtonY, mainButtonWidth, 20)
                .method_46431();
        method_37063(installButton);

        // Cancel button (returns to server list)
        cancelButton = class_4185.method_46430(class_2561.method_43470("Cancel"), b -> onCancel())
                .method_46434(startX + (mainButtonWidth + buttonGap) * 2, mainButtonY, mainButtonWidth, 20)
                .method_46431();
        method_37063(cancelButton);
    }

    /**
     * Check if all required mods are installed.
     */
    private boolean checkAllRequiredInstalled() {
        // Checks only the packet's own mods, not resolved dependencies. It stops at the first
        // missing REQUIRED mod and returns true when there is no packet.
        if (packet == null || packet.getMods() == null)
            return true;

        for (ModInfo mod : packet.getMods()) {
            if (mod != null && mod.getCategory() == ModInfo.ModCategory.REQUIRED) {
                if (!isModInstalled(mod)) {
                    LOGGER.info("Required mod not installed: {} ({})", mod.getName(), mod.getId());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if a mod is installed by ID or name.
     * Ignores separators to handle naming variations from mod.json vs
     * installed IDs.
     */
    private boolean isModInstalled(ModInfo mod) {
        // Delegates to the widget's static check so the screen and the list agree on what counts
        // as installed.
        return ModListWidget.checkModInstalled(mod, installedMods);
    }

    /**
     * Start the game - all required mods are installed.
     * Reconnects to the server.
     */
    private void onPlay() {
        LOGGER.info("Play button clicked");

        // Set the skip flag before clearing the pending list
        PendingModList.setSkipModScreen();
        // The flag is set, and logged, before clearPending runs.
        LOGGER.info("Skip flag set: {}", PendingModList.shouldSkipModScreen());

        // Now clear the rest of the pending mod list
        PendingModList.clearPending();

        // Get the server address - try multiple sources
        String connectAddress = PendingModList.getLastConnectedServer();
        // Falls back to the constructor's address when PendingModList has none or holds "unknown"
        // in any case.
        if (connectAddress == null || connectAddress.isEmpty() || "unknown".equalsIgnoreCase(connectAddress)) {
            connectAddress = serverAddress;
        }

        LOGGER.info("Reconnecting to: {}", connectAddress);

        // When the address is usable, a class_642 entry named "Server" is built and handed to
        // class_412.method_36877 with a fresh class_500 over class_442 as the parent. Otherwise
        // the code goes straight to that class_500.
        if (field_22787 != null && connectAddress != null && !connectAddress.isEmpty()
                && !"unknown".equalsIgnoreCase(connectAddress)) {
            // Create server info for reconnection
            class_642 serverInfo = new class_642(
                    "Server",
                    connectAddress,
                    class_642.class_8678.field_45611);

            // Create a new connection screen
            class_412.method_36877(
                    new class_500(new class_442()),
                    field_22787,
                    class_639.method_2950(connectAddress),
                    serverInfo,
                    false,
                    null);
        } else {
            // Fallback - just go to multiplayer screen
            LOGGER.warn("No valid server address ({}), going to multiplayer screen", connectAddress);
            // The fallback clears the whole PendingModList with clear(), not just clearPending().
            PendingModList.clear();
            field_22787.method_1507(new class_500(new class_442()));
        }
    }

    /**
     * Draws in order: mouse polling, dimmed backdrop, title at y=15, the address at y=30, the
     * list, the progress line, then super's drawables last so the buttons sit on top.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Handle mouse clicks manually
        handleMouseInput(mouseX, mouseY);

        // Dark background
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);

        // Title
        class_2561 titleText = this.field_22785;
        // Text is centred by subtracting half its measured width from half the screen width.
        int titleWidth = field_22793.method_27525(titleText);
        context.method_51439(field_22793, titleText, field_22789 / 2 - titleWidth / 2, 15, 0xFFFFFFFF, true);

        // Server info
        class_2561 serverText = class_2561.method_43470("Server: " + serverAddress);
        int serverWidth = field_22793.method_27525(serverText);
        context.method_51439(field_22793, serverText, field_22789 / 2 - serverWidth / 2, 30, 0xFF888888, true);

        // Draw mod list
        if (modListWidget != null) {
            // The widget is drawn here explicitly, before super.
            modListWidget.method_25394(context, mouseX, mouseY, delta);
        }

        // Download progress with percentage
        if (isDownloading) {
            String progressStr = downloadStatus != null ? downloadStatus : "Downloading...";
            // The count is appended only once a total is known. With downloadStatus "Downloading:
            // X [2/5 - 40%]", the shown text ends with " (2/5)".
            if (downloadTotal > 0) {
                progressStr += " (" + downloadProgress + "/" + downloadTotal + ")";
            }
            class_2561 progressText = class_2561.method_43470(progressStr);
            int progressWidth = field_22793.method_27525(progressText);
            // The progress line sits 40 pixels above the bottom edge, in green.
            context.method_51439(field_22793, progressText, field_22789 / 2 - progressWidth / 2, field_22790 - 40,
                    0xFF55FF55, true);
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Holds the button state from the previous poll, so a click is detected as a press-to-release
     * edge.
     */
    private boolean wasMousePressed = false;

    private void handleMouseInput(int mouseX, int mouseY) {
        if (field_22787 == null)
            return;
        var window = field_22787.method_22683();
        // Polls GLFW directly on the window handle each time method_25394 runs, rather than
        // waiting for input callbacks.
        boolean isPressed = GLFW.glfwGetMouseButton(window.method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

        // Treat a release after a press as a click on the mod list
        if (wasMousePressed && !isPressed) {
            // Fires once per release and uses the cursor position at release time; holding the
            // button across many frames still gives a single click.
            if (modListWidget != null) {
                modListWidget.handleClick(mouseX, mouseY, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            }
        }
        wasMousePressed = isPressed;
    }

    @Override
    public boolean method_25422() {
        // Returns false while a download is running; method_25419 checks the same flag.
        return !isDownloading; // Can't close while downloading
    }

    /**
     * Called by the widget when the player clicks a row; it updates selectedMods and may pull in
     * that mod's dependencies.
     */
    private void onModToggled(String modId, boolean selected) {
        ModInfo mod = findMod(modId);
        if (mod == null)
            return;

        // A missing REQUIRED mod cannot be deselected, so the map is left unchanged and the widget
        // is not refreshed here.
        if (!selected && mod.getCategory() == ModInfo.ModCategory.REQUIRED && !isModInstalled(mod)) {
            return; // Can't deselect missing required mods
        }

        selectedMods.put(modId, selected);

        // Auto-select dependencies
        if (selected) {
            // Dependencies are added only once the resolver has stored this parent's list; a
            // toggle before that selects just the parent. Deselecting a parent here never
            // deselects its dependencies.
            synchronized (resolvedDependencies) {
                if (resolvedDependencies.containsKey(modId)) {
                    for (ModInfo dep : resolvedDependencies.get(modId)) {
                        selectedMods.put(dep.getId(), true);
                    }
                    // Update widget to show checkmarks on dependencies
                    if (modListWidget != null) {
                        modListWidget.updateSelections(selectedMods);
                    }
                }
            }
        }
    }

    /**
     * Only ever sets true and never deselects; installed mods keep whatever value they already
     * had.
     */
    private void selectAll() {
        if (packet == null || packet.getMods() == null)
            return;

        // Select everything valid (excluding already installed)
        synchronized (allMods) {
            for (ModInfo mod : allMods) {
                if (mod != null && mod.getId() != null) {
                    // Select if not already installed
                    if (!isModInstalled(mod)) {
                        selectedMods.put(mod.getId(), true);
                    }
                }
            }
        }

        // Also select resolved dependencies
        synchronized (resolvedDependencies) {
            // Resolved dependencies are selected even when installed; onInstall filters installed
            // mods out anyway.
            for (List<ModInfo> deps : resolvedDependencies.values()) {
                for (ModInfo dep : deps) {
                    if (dep != null && dep.getId() != null) {
                        selectedMods.put(dep.getId(), true);
                    }
                }
            }
        }

        if (modListWidget != null) {
            modListWidget.updateSelections(selectedMods);
        }
    }

    /**
     * Overwrites every entry in allMods. Missing REQUIRED or RECOMMENDED mods become true, and
     * everything else, including installed mods and OPTIONAL ones, becomes false.
     */
    private void selectRecommended() {
        if (packet == null || packet.getMods() == null)
            return;

        synchronized (allMods) {
            for (ModInfo mod : allMods) {
                if (mod != null && mod.getId() != null) {
                    boolean shouldSelect = (mod.getCategory() == ModInfo.ModCategory.REQUIRED
                            || mod.getCategory() == ModInfo.ModCategory.RECOMMENDED)
                            && !isModInstalled(mod);
                    selectedMods.put(mod.getId(), shouldSelect);
                }
            }
        }
        // Run afterwards so dependencies of any selected parent become selected again, even if
        // their own category just set them false.
        updateDependencySelections();
        if (modListWidget != null) {
            modListWidget.updateSelections(selectedMods);
        }
    }

    /**
     * Walks only the packet's mods; the state of resolved dependencies is decided afterwards by
     * updateDependencySelections.
     */
    private void unselectAll() {
        if (packet == null || packet.getMods() == null)
            return;

        for (ModInfo mod : packet.getMods()) {
            if (mod != null && mod.getId() != null) {
                // Missing required mods stay selected
                if (mod.getCategory() == ModInfo.ModCategory.REQUIRED
                        && !isModInstalled(mod)) {
                    selectedMods.put(mod.getId(), true); // Keep required selected
                    continue;
                }
                selectedMods.put(mod.getId(), false);
            }
        }
        updateDependencySelections();
        if (modListWidget != null) {
            modListWidget.updateSelections(selectedMods);
        }
    }

    /**
     * Update dependency selections based on parent selections.
     * Deselect dependencies whose parents are all deselected (unless also required
     * by another parent).
     */
    private void updateDependencySelections() {
        // The result does not depend on HashMap order. With P1 and P2 both needing D, D ends true
        // if either parent is selected, because a selected parent's pass sets it and an unselected
        // parent's pass leaves it when another selected parent lists it. With neither selected,
        // both passes set D false.
        synchronized (resolvedDependencies) {
            // Select deps of selected parents, deselect the others
            for (Map.Entry<String, List<ModInfo>> entry : resolvedDependencies.entrySet()) {
                String parentId = entry.getKey();
                boolean parentSelected = selectedMods.getOrDefault(parentId, false);

                for (ModInfo dep : entry.getValue()) {
                    if (parentSelected) {
                        selectedMods.put(dep.getId(), true);
                    } else {
                        // Check if this dep is required by another selected parent
                        boolean neededByOther = false;
                        for (Map.Entry<String, List<ModInfo>> otherEntry : resolvedDependencies.entrySet()) {
                            if (!otherEntry.getKey().equals(parentId)
                                    && selectedMods.getOrDefault(otherEntry.getKey(), false)) {
                                for (ModInfo otherDep : otherEntry.getValue()) {
                                    if (otherDep.getId().equals(dep.getId())) {
                                        neededByOther = true;
                                        break;
                                    }
                                }
                            }
                            if (neededByOther)
                                break;
                        }
                        if (!neededByOther) {
                            selectedMods.put(dep.getId(), false);
                        }
                    }
                }
            }
        }
    }

    private void onInstall() {
        // A second click during a download is ignored.
        if (isDownloading)
            return;

        if (packet == null || packet.getMods() == null) {
            onCancel();
            return;
        }

        // Get selected mods to download
        List<ModInfo> modsToDownload = new ArrayList<>();
        // addedIds keeps a mod from being queued twice when it appears in allMods and in a
        // parent's dependency list.
        Set<String> addedIds = new HashSet<>();

        // Add selected mods from the dynamic list
        synchronized (allMods) {
            for (ModInfo mod : allMods) {
                if (mod != null && mod.getId() != null) {
                    // A mod is queued only if it is selected and not in the installedMods
                    // snapshot.
                    if (selectedMods.getOrDefault(mod.getId(), false) && !isModInstalled(mod)
                            && !addedIds.contains(mod.getId())) {
                        modsToDownload.add(mod);
                        addedIds.add(mod.getId());
                    }
                }
            }
        }

        // Add dependencies of selected parents (redundant with allMods if
        // synchronized, but safe)
        synchronized (resolvedDependencies) {
            // This pass queues dependencies of selected parents even if the dependency's own entry
            // was switched off.
            for (Map.Entry<String, List<ModInfo>> entry : resolvedDependencies.entrySet()) {
                String parentId = entry.getKey();
                if (selectedMods.getOrDefault(parentId, false)) {
                    for (ModInfo dep : entry.getValue()) {
                        if (dep != null && dep.getId() != null) {
                            if (!isModInstalled(dep) && !addedIds.contains(dep.getId())) {
                                modsToDownload.add(dep);
                                addedIds.add(dep.getId());
                            }
                        }
                    }
                }
            }
        }

        // With nothing to fetch, this does the same as Cancel: it clears pending state and opens a
        // new class_500.
        if (modsToDownload.isEmpty()) {
            PendingModList.clear();
            class_310.method_1551().method_1507(new class_500(new class_442()));
            return;
        }

        // State is set before the thread starts, so the first frame already shows progress and the
        // buttons are disabled. With four mods, downloadTotal is 4.
        isDownloading = true;
        downloadTotal = modsToDownload.size();
        downloadProgress = 0;
        setButtonsEnabled(false);

        // Download in background thread
        new Thread(() -> {
            try {
                List<String> failed = new ArrayList<>();
                for (ModInfo mod : modsToDownload) {
                    // The counter is incremented before each download, so it names the item in
                    // progress. The first of four shows 1/4 and 25%, and 1 of 3 shows 33% by
                    // integer division.
                    downloadProgress++;
                    String displayName = mod.isDependency() ? mod.getName() + " (dep)" : mod.getName();
                    // Show percentage in status
                    int percent = (downloadProgress * 100) / downloadTotal;
                    // displayName and percent are captured per iteration, while downloadProgress
                    // is read when the queued task actually runs.
                    class_310.method_1551().execute(() -> {
                        downloadStatus = String.format("Downloading: %s [%d/%d - %d%%]",
                                displayName, downloadProgress, downloadTotal, percent);
                    });

                    // A failed download is recorded and the loop continues, so every mod is
                    // attempted before any error is raised.
                    boolean success = ModDownloader.downloadMod(mod);
                    if (!success) {
                        LOGGER.error("Failed to download: {}", mod.getName());
                        failed.add(mod.getName());
                    }
                }
                // The thrown message lists the failed names, and the catch block shows it as
                // "Error: Failed to download A, B".
                if (!failed.isEmpty())
                    throw new IOException("Failed to download " + String.join(", ", failed));

                // On success, isDownloading stays true, so the buttons stay disabled and the
                // screen cannot be closed while the two-second delay runs.
                class_310.method_1551().execute(() -> {
                    downloadStatus = "Downloads complete! Restarting...";
                    PendingModList.clear();

                    // Force exit after a delay
                    new Thread(() -> {
                        try {
                            // The sleep runs on its own thread so the status text can still be
                            // drawn; method_1592 is then queued through execute.
                            Thread.sleep(2000);
                            class_310.method_1551().execute(() -> {
                                class_310.method_1551().method_1592();
                            });
                        } catch (InterruptedException ignored) {
                        }
                    }, "AutoInstaller-Shutdown").start();
                });

            } catch (Exception e) {
                // The error path resets isDownloading and re-enables the buttons so the player can
                // retry. installedMods is not refreshed, so a retry is computed against the
                // original snapshot.
                LOGGER.error("Error downloading mods", e);
                class_310.method_1551().execute(() -> {
                    downloadStatus = "Error: " + e.getMessage();
                    isDownloading = false;
                    setButtonsEnabled(true);
                });
            }
        }, "AutoInstaller-Downloader").start();
    }

    /**
     * Clears all pending state and opens a new class_500 wrapping a class_442.
     */
    private void onCancel() {
        PendingModList.clear();
        class_310.method_1551().method_1507(new class_500(new class_442()));
    }

    /**
     * Null checks are needed because the fallback layout in method_25426 creates only
     * cancelButton.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (installButton != null)
            installButton.field_22763 = enabled;
        if (playButton != null)
            playButton.field_22763 = enabled && hasAllRequired;
        if (cancelButton != null)
            cancelButton.field_22763 = enabled;
        if (selectAllButton != null)
            selectAllButton.field_22763 = enabled;
        if (selectRecommendedButton != null)
            selectRecommendedButton.field_22763 = enabled;
        if (unselectAllButton != null)
            unselectAllButton.field_22763 = enabled;
    }

    /**
     * Searches allMods first so resolved dependencies are found, then the packet's list.
     */
    private ModInfo findMod(String modId) {
        if (modId == null)
            return null;
        synchronized (allMods) {
            for (ModInfo mod : allMods) {
                if (mod != null && modId.equals(mod.getId()))
                    return mod;
            }
        }
        // Fallback to packet lookup if not found (unlikely)
        if (packet != null && packet.getMods() != null) {
            for (ModInfo mod : packet.getMods()) {
                if (mod != null && modId.equals(mod.getId()))
                    return mod;
            }
        }
        return null;
    }

    @Override
    public void method_25419() {
        // Closing is ignored during a download; otherwise it behaves exactly like the Cancel
        // button.
        if (!isDownloading) {
            onCancel();
        }
    }
}
