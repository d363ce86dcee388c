/*
 * Shows the server's mod list on a selection screen, lets the player choose mods, downloads the
 * chosen ones that are not yet installed, and reports the choice back to the server. The
 * constructor seeds selectedMods from each mod's category and install state, then starts a
 * background thread that resolves dependency ids recursively into resolvedDependencies and
 * dependencyParents. The list widget is handed the same selectedMods map and calls onModToggled on
 * each toggle, while the quick-select buttons rewrite the map and push it back through
 * updateSelections. Install builds a download list from selected payload mods plus their resolved
 * dependencies, downloads it on another thread with status posted to the client thread, then sends
 * an accepted payload and calls method_1592; Refuse sends a refused payload and closes.
 */
package com.elneren.autoinstaller.gui;

import com.elneren.autoinstaller.network.ModListPayload;
import com.elneren.autoinstaller.network.ModSelectionPayload;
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
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GUI Screen that shows mod selection options.
 */
public class ModSelectionScreen extends class_437 {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");
    
    private final ModListPayload payload;
    /**
     * Keyed by the mod id exactly as given, holding both payload mods and resolved dependencies;
     * the synchronized LinkedHashMap keeps insertion order and is written by both the UI thread
     * and the resolver thread, and the widget receives this same instance.
     */
    private final Map<String, Boolean> selectedMods;
    /**
     * Lookups against this set always lowercase the mod id first, so entries are expected in
     * lowercase.
     */
    private final Set<String> installedMods;
    /**
     * Maps a parent id to the dependencies that had to be fetched because they were absent from
     * the worklist; an entry exists only when at least one was resolved, and the map stays empty
     * until the resolver thread fills it.
     */
    private final Map<String, List<ModInfo>> resolvedDependencies;
    /**
     * Keys are dependency ids, but the values are the parents' display names, not their ids.
     */
    private final Map<String, Set<String>> dependencyParents; // Track which mods need each dependency
    
    private ModListWidget modListWidget;
    private class_4185 installButton;
    private class_4185 refuseButton;
    private class_4185 selectAllButton;
    private class_4185 selectRecommendedButton;
    private class_4185 unselectOptionalButton;
    
    // Track download status
    private boolean isDownloading = false;
    private String downloadStatus = "";
    
    public ModSelectionScreen(ModListPayload payload) {
        super(class_2561.method_43470("Server Mods Installer"));
        this.payload = payload;
        this.selectedMods = Collections.synchronizedMap(new LinkedHashMap<>());
        this.resolvedDependencies = new ConcurrentHashMap<>();
        this.dependencyParents = new HashMap<>();
        this.installedMods = ModDownloader.getInstalledModIds();
        
        // Initialize selections based on categories and what's already installed
        for (ModInfo mod : payload.mods()) {
            // Lowercased so an id like "Sodium" matches an installed entry "sodium".
            boolean isInstalled = installedMods.contains(mod.getId().toLowerCase());
            
            if (mod.getCategory() == ModInfo.ModCategory.REQUIRED) {
                // Required mods are always selected
                selectedMods.put(mod.getId(), true);
            } else if (mod.getCategory() == ModInfo.ModCategory.RECOMMENDED) {
                // Recommended mods are pre-selected only if NOT installed
                selectedMods.put(mod.getId(), !isInstalled);
            } else if (mod.getCategory() == ModInfo.ModCategory.DEPENDENCY) {
                // Dependencies are NOT selected by default
                selectedMods.put(mod.getId(), false);
            } else {
                // Optional mods are not selected by default
                selectedMods.put(mod.getId(), false);
            }
        }
        
        // Resolve dependencies asynchronously (recursive)
        resolveDependenciesAsync();
    }
    
    /**
     * Resolution is breadth-first over a growing worklist: if A needs B (not in the payload) and B
     * needs C, visiting A appends B, and the loop later reaches B and appends C. Selections are
     * read while the user may already be toggling, so auto-selection reflects the parent's state
     * at that moment.
     */
    private void resolveDependenciesAsync() {
        // Use a background thread to resolve dependencies recursively
        new Thread(() -> {
            Set<String> processedMods = new HashSet<>();
            List<ModInfo> modsToProcess = new ArrayList<>(payload.mods());
            List<ModInfo> allResolvedDeps = new ArrayList<>();
            
            // An index loop is used because resolved mods are appended while iterating; a for-each
            // would throw ConcurrentModificationException.
            for (int i = 0; i < modsToProcess.size(); i++) {
                ModInfo mod = modsToProcess.get(i);
                // The processed set stops cycles such as A needing B and B needing A from being
                // visited twice.
                if (mod == null || mod.getId() == null || processedMods.contains(mod.getId())) {
                    continue;
                }
                processedMods.add(mod.getId());
                
                if (mod.hasDependencies()) {
                    List<ModInfo> deps = new ArrayList<>();
                    
                    for (String depId : mod.getDependencyIds()) {
                        // Check if dependency is already in our list
                        ModInfo existing = findModInList(depId, modsToProcess);
                        
                        // Ids already in the worklist, from the payload or resolved earlier, are
                        // not fetched again and are not recorded under this parent; if resolution
                        // returns null the dependency is skipped, and another parent naming it
                        // will try again.
                        if (existing == null) {
                            // Resolve the dependency by ID
                            ModInfo resolved = ModLinkParser.resolveModrinthById(depId, mod.getName());
                            if (resolved != null) {
                                deps.add(resolved);
                                allResolvedDeps.add(resolved);
                                // Appending makes the outer loop visit this dependency later,
                                // which is what gives the recursion.
                                modsToProcess.add(resolved); // Add to process list for recursive deps!
                                
                                // Track which mod needs this dependency
                                dependencyParents.computeIfAbsent(resolved.getId(), k -> new HashSet<>())
                                    .add(mod.getName());
                                
                                // Auto-select dependency if parent is auto-selected
                                if (selectedMods.getOrDefault(mod.getId(), false)) {
                                    selectedMods.put(resolved.getId(), true);
                                }
                            }
                        }
                    }
                    
                    // Only non-empty lists are stored, so containsKey elsewhere means at least one
                    // extra dependency exists.
                    if (!deps.isEmpty()) {
                        resolvedDependencies.put(mod.getId(), deps);
                    }
                }
            }
            
            LOGGER.info("Resolved {} total dependencies recursively", allResolvedDeps.size());
        }, "AutoInstaller-DependencyResolver").start();
    }
    
    /**
     * Linear scan by exact id; a null id or list yields null, and the first match wins if an id
     * repeats.
     */
    private ModInfo findModInList(String modId, List<ModInfo> list) {
        if (modId == null || list == null) return null;
        for (ModInfo m : list) {
            if (m != null && modId.equals(m.getId())) {
                return m;
            }
        }
        return null;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // Example with width 480: listWidth = min(400, 440) = 400, listX = 240 - 200 = 40; the
        // list gets all but 150 pixels of height, leaving room for two button rows and the footer
        // text.
        int centerX = this.field_22789 / 2;
        int listWidth = Math.min(400, this.field_22789 - 40);
        int listHeight = this.field_22790 - 150;
        int listX = centerX - listWidth / 2;
        int listY = 50;
        
        // Create the mod list widget
        this.modListWidget = new ModListWidget(
            this.field_22787, 
            listWidth, 
            listHeight, 
            listX, 
            listY,
            payload.mods(),
            selectedMods,
            installedMods,
            this::onModToggled
        );
        
        this.method_25429(modListWidget);
        
        // Quick selection buttons
        int buttonY = listY + listHeight + 10;
        int smallButtonWidth = 100;
        int buttonSpacing = 10;
        // Three 100-pixel buttons with two 10-pixel gaps give 320, so the row starts at centerX -
        // 160 and stays centered.
        int totalSmallWidth = (smallButtonWidth * 3) + (buttonSpacing * 2);
        int smallButtonX = centerX - totalSmallWidth / 2;
        
        this.selectAllButton = class_4185.method_46430(
            class_2561.method_43470("Select All"),
            button -> selectAll()
        ).method_46434(smallButtonX, buttonY, smallButtonWidth, 20).method_46431();
        this.method_37063(selectAllButton);
        
        this.selectRecommendedButton = class_4185.method_46430(
            class_2561.method_43470("Recommended"),
            button -> selectRecommended()
        ).method_46434(smallButtonX + smallButtonWidth + buttonSpacing, buttonY, smallButtonWidth, 20).method_46431();
        this.method_37063(selectRecommendedButton);
        
        this.unselectOptionalButton = class_4185.method_46430(
            class_2561.method_43470("Unselect Opt."),
            button -> unselectOptional()
        ).method_46434(smallButtonX + (smallButtonWidth + buttonSpacing) * 2, buttonY, smallButtonWidth, 20).method_46431();
        this.method_37063(unselectOptionalButton);
        
        // Main action buttons
        int mainButtonY = buttonY + 30;
        int mainButtonWidth = 150;
        
        this.installButton = class_4185.method_46430(
            class_2561.method_43470("Install & Play"),
            button -> onInstall()
        ).method_46434(centerX - mainButtonWidth - 10, mainButtonY, mainButtonWidth, 20).method_46431();
        this.method_37063(installButton);
        
        this.refuseButton = class_4185.method_46430(
            class_2561.method_43470("Refuse & Leave"),
            button -> onRefuse()
        ).method_46434(centerX + 10, mainButtonY, mainButtonWidth, 20).method_46431();
        this.method_37063(refuseButton);
    }
    
    // Track mouse state for click detection
    private boolean wasMousePressed = false;
    
    /**
     * Turns raw button state into clicks: a frame where the left button is down sets
     * wasMousePressed, and the next frame where it is up passes the cursor position to the widget.
     * It depends on being called once per rendered frame.
     */
    private void handleMouseInput(int mouseX, int mouseY) {
        // Poll mouse button state directly (GLFW)
        if (this.field_22787 == null) return;
        
        long window = this.field_22787.method_22683().method_4490();
        // The button state is polled from GLFW on every call rather than delivered as an event.
        boolean isPressed = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        
        // Detect click (release after press)
        if (wasMousePressed && !isPressed) {
            // Button was just released - this is a click
            if (modListWidget != null) {
                modListWidget.handleClick(mouseX, mouseY, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            }
        }
        
        // Remembered for the next frame; without this, a release could never be told apart from
        // the button simply being up.
        wasMousePressed = isPressed;
    }
    
    /**
     * Input is handled before drawing, so a click takes effect in the same frame. Text is centered
     * as width/2 - textWidth/2, e.g. width 480 and text 100 wide gives x = 190. The status line at
     * height - 30 appears only while downloading, and super runs last so buttons are drawn on top.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Handle mouse clicks
        handleMouseInput(mouseX, mouseY);
        
        // Semi-transparent background
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
        
        // Title
        class_2561 titleText = this.field_22785;
        int titleWidth = this.field_22793.method_27525(titleText);
        context.method_51439(
            this.field_22793,
            titleText,
            this.field_22789 / 2 - titleWidth / 2,
            15,
            0xFFFFFFFF,
            true
        );
        
        // Welcome message
        class_2561 welcomeText = class_2561.method_43470(payload.welcomeMessage());
        int welcomeWidth = this.field_22793.method_27525(welcomeText);
        context.method_51439(
            this.field_22793,
            welcomeText,
            this.field_22789 / 2 - welcomeWidth / 2,
            30,
            0xFFAAAAAA,
            true
        );
        
        // Render the mod list widget
        if (modListWidget != null) {
            modListWidget.method_25394(context, mouseX, mouseY, delta);
        }
        
        // Download status (when installing)
        if (isDownloading) {
            class_2561 statusText = class_2561.method_43470(downloadStatus);
            int statusWidth = this.field_22793.method_27525(statusText);
            context.method_51439(
                this.field_22793,
                statusText,
                this.field_22789 / 2 - statusWidth / 2,
                this.field_22790 - 30,
                0xFF55FF55,
                true
            );
        }
        
        // Restart notice
        class_2561 restartText = class_2561.method_43470(payload.restartNotice());
        int restartWidth = this.field_22793.method_27525(restartText);
        context.method_51439(
            this.field_22793,
            restartText,
            this.field_22789 / 2 - restartWidth / 2,
            this.field_22790 - 15,
            0xFFFF5555,
            true
        );
        
        // Render buttons
        super.method_25394(context, mouseX, mouseY, delta);
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling goes to the list first and reaches the superclass only when the widget does
        // not consume it.
        if (modListWidget != null && modListWidget.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    /**
     * Called when a mod is toggled via checkbox.
     */
    private void onModToggled(String modId, boolean selected) {
        ModInfo mod = findMod(modId);
        // Only payload mods are found, so toggles for resolved dependencies end here and leave the
        // map unchanged.
        if (mod == null) return;
        
        // Required mods that are already installed can be toggled
        // Required mods that are NOT installed cannot be deselected
        if (mod.getCategory() == ModInfo.ModCategory.REQUIRED && !installedMods.contains(mod.getId().toLowerCase())) {
            // Leaving the map unchanged keeps a missing REQUIRED mod selected no matter what the
            // widget sent.
            return; // Cannot change missing required mod
        }
        
        selectedMods.put(modId, selected);
        
        // If parent is selected, auto-select its dependencies
        if (selected && resolvedDependencies.containsKey(modId)) {
            for (ModInfo dep : resolvedDependencies.get(modId)) {
                selectedMods.put(dep.getId(), true);
            }
            // Update the widget to show dependency selections
            modListWidget.updateSelections(selectedMods);
        }
    }
    
    /**
     * Selects every payload mod, installed or not, plus only those dependencies resolved by the
     * time of the click.
     */
    private void selectAll() {
        for (ModInfo mod : payload.mods()) {
            selectedMods.put(mod.getId(), true);
        }
        // Also select dependencies
        for (List<ModInfo> deps : resolvedDependencies.values()) {
            for (ModInfo dep : deps) {
                selectedMods.put(dep.getId(), true);
            }
        }
        modListWidget.updateSelections(selectedMods);
    }
    
    /**
     * REQUIRED and RECOMMENDED become true regardless of install state, and OPTIONAL and
     * DEPENDENCY entries become false before the dependency pass runs.
     */
    private void selectRecommended() {
        for (ModInfo mod : payload.mods()) {
            boolean select = mod.getCategory() == ModInfo.ModCategory.REQUIRED || 
                            mod.getCategory() == ModInfo.ModCategory.RECOMMENDED;
            selectedMods.put(mod.getId(), select);
        }
        // Update dependencies based on their parents
        updateDependencySelections();
        modListWidget.updateSelections(selectedMods);
    }
    
    /**
     * Only OPTIONAL entries are cleared; RECOMMENDED and DEPENDENCY choices are left as they were.
     */
    private void unselectOptional() {
        for (ModInfo mod : payload.mods()) {
            if (mod.getCategory() == ModInfo.ModCategory.OPTIONAL) {
                selectedMods.put(mod.getId(), false);
            }
        }
        // Update dependencies based on their parents
        updateDependencySelections();
        modListWidget.updateSelections(selectedMods);
    }
    
    /**
     * Update dependency selections based on their parent mods.
     * If a parent is deselected, its exclusive dependencies should also be deselected.
     */
    private void updateDependencySelections() {
        for (Map.Entry<String, List<ModInfo>> entry : resolvedDependencies.entrySet()) {
            String parentId = entry.getKey();
            boolean parentSelected = selectedMods.getOrDefault(parentId, false);
            
            for (ModInfo dep : entry.getValue()) {
                if (parentSelected) {
                    // Parent is selected, make sure dependency is selected too
                    selectedMods.put(dep.getId(), true);
                } else {
                    // Parent is not selected, only deselect if no other selected mod needs it
                    boolean neededByOther = false;
                    for (Map.Entry<String, List<ModInfo>> otherEntry : resolvedDependencies.entrySet()) {
                        if (!otherEntry.getKey().equals(parentId) && 
                            selectedMods.getOrDefault(otherEntry.getKey(), false)) {
                            for (ModInfo otherDep : otherEntry.getValue()) {
                                if (otherDep.getId().equals(dep.getId())) {
                                    neededByOther = true;
                                    break;
                                }
                            }
                        }
                        if (neededByOther) break;
                    }
                    if (!neededByOther) {
                        selectedMods.put(dep.getId(), false);
                    }
                }
            }
        }
    }
    
    /**
     * Dependencies are looked up only under the ids of selected payload mods, so a dependency
     * selected without a selected payload parent is not downloaded. The addedIds set keeps a
     * dependency shared by two parents from being downloaded twice.
     */
    private void onInstall() {
        if (isDownloading) return;
        
        // Get mods to download - including resolved dependencies!
        List<ModInfo> modsToDownload = new ArrayList<>();
        List<String> selectedIds = new ArrayList<>();
        Set<String> addedIds = new HashSet<>();
        
        for (ModInfo mod : payload.mods()) {
            if (selectedMods.getOrDefault(mod.getId(), false)) {
                selectedIds.add(mod.getId());
                
                // Add main mod if not already installed
                if (!ModListWidget.checkModInstalled(mod, installedMods) && !addedIds.contains(mod.getId())) {
                    modsToDownload.add(mod);
                    addedIds.add(mod.getId());
                }
                
                // Add resolved dependencies
                if (resolvedDependencies.containsKey(mod.getId())) {
                    for (ModInfo dep : resolvedDependencies.get(mod.getId())) {
                        if (!ModListWidget.checkModInstalled(dep, installedMods) && !addedIds.contains(dep.getId())) {
                            modsToDownload.add(dep);
                            addedIds.add(dep.getId());
                            // A dependency id is reported only when it is downloaded here; an
                            // already installed dependency is not added to the selection sent to
                            // the server.
                            selectedIds.add(dep.getId());
                        }
                    }
                }
            }
        }
        
        // With nothing to fetch, the selection is sent and the screen closes, without the
        // game-closing path used after downloads.
        if (modsToDownload.isEmpty()) {
            // Nothing to download, just send selection
            sendSelectionAndClose(selectedIds);
            return;
        }
        
        // Start download process
        isDownloading = true;
        setButtonsEnabled(false);
        
        // Download in background thread to not block UI
        new Thread(() -> {
            try {
                int total = modsToDownload.size();
                List<String> failed = new ArrayList<>();
                
                for (int i = 0; i < modsToDownload.size(); i++) {
                    ModInfo mod = modsToDownload.get(i);
                    String displayName = mod.isDependency() ? mod.getName() + " (dep)" : mod.getName();
                    // Example: the second of five items, a dependency named Foo, shows
                    // "Downloading Foo (dep) (2/5)".
                    String status = "Downloading " + displayName + " (" + (i + 1) + "/" + total + ")";
                    
                    // Update status on client thread
                    class_310.method_1551().execute(() -> {
                        downloadStatus = status;
                    });
                    
                    boolean success = ModDownloader.downloadMod(mod);
                    if (!success) {
                        LOGGER.error("Failed to download mod: {}", mod.getName());
                        failed.add(mod.getName());
                    }
                }
                if (!failed.isEmpty()) {
                    throw new IOException("Failed to download " + String.join(", ", failed));
                }
                
                class_310.method_1551().execute(() -> {
                    downloadStatus = "Downloads complete! Closing game...";
                });
                
                // Small delay to show completion message
                Thread.sleep(1500);
                
                // Send selection and close game
                class_310.method_1551().execute(() -> {
                    sendSelectionAndClose(selectedIds);
                    // Close the Minecraft client completely
                    // This MUST be called on the game thread
                    class_310.method_1551().method_1592();
                });
                
            } catch (Exception e) {
                // The catch returns the screen to an interactive state: the message is shown on
                // the status line and isDownloading is cleared so Install can be pressed again.
                LOGGER.error("Error during mod download: {}", e.getMessage());
                class_310.method_1551().execute(() -> {
                    downloadStatus = "Error: " + e.getMessage();
                    isDownloading = false;
                    setButtonsEnabled(true);
                });
            }
        }, "AutoInstaller-Downloader").start();
    }
    
    /**
     * The refusal is sent before the screen closes.
     */
    private void onRefuse() {
        // Send refusal and close
        ClientPlayNetworking.send(ModSelectionPayload.refused());
        this.method_25419();
    }
    
    /**
     * Shared by the no-download path and the post-download path; only the latter also calls
     * method_1592 afterwards.
     */
    private void sendSelectionAndClose(List<String> selectedIds) {
        // Send the selection response to the server
        ClientPlayNetworking.send(ModSelectionPayload.accepted(selectedIds));
        this.method_25419();
        // After downloads, onInstall() closes the game
    }
    
    /**
     * Sets field_22763 on each button; the null checks cover calls made before the buttons have
     * been built.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (installButton != null) installButton.field_22763 = enabled;
        if (refuseButton != null) refuseButton.field_22763 = enabled;
        if (selectAllButton != null) selectAllButton.field_22763 = enabled;
        if (selectRecommendedButton != null) selectRecommendedButton.field_22763 = enabled;
        if (unselectOptionalButton != null) unselectOptionalButton.field_22763 = enabled;
    }
    
    /**
     * Exact, case-sensitive id match over the payload list only, returning the first match or
     * null.
     */
    private ModInfo findMod(String modId) {
        for (ModInfo mod : payload.mods()) {
            if (mod.getId().equals(modId)) {
                return mod;
            }
        }
        return null;
    }
    
    @Override
    public boolean method_25421() {
        return false; // Don't pause the game
    }
    
    @Override
    public boolean method_25422() {
        return false; // Force them to make a choice
    }
}
