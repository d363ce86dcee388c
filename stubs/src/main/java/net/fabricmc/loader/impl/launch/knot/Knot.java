// Stand-in for Fabric Loader's Knot launcher (net.fabricmc.loader.impl.launch.knot.Knot): reads every
// fabric.mod.json on the class path, sets up the real Mixin with the mixin configs meant for its side, and starts
// the game's main class through a class loader that passes each class through Mixin.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Parses every fabric.mod.json first and only then moves Mixin through its INIT and DEFAULT
 * phases, so all configs are added before the main class loads. Unlike Fabric Loader, it scans no
 * mods folder and resolves or checks no dependencies.
 */
final class Knot {

    private Knot() {
    }

    static void launch(EnvType side, String mainClass, String[] args) throws Exception {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        ClassLoader parent = Knot.class.getClassLoader();
        KnotClassLoader loader = new KnotClassLoader(parent);
        FabricLoaderImpl.INSTANCE.setup(side, gameDir, loader);
        MixinServiceKnot.classLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        String sideName = side == EnvType.CLIENT ? "client" : "server";
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod;
            try (InputStreamReader reader = new InputStreamReader(mods.nextElement().openStream(),
                    StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (mod.has("entrypoints")) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                for (String key : entrypoints.keySet()) {
                    // Each entry must be a plain class name; Fabric Loader also accepts an object
                    // with value and adapter, which getAsString rejects here.
                    for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                        FabricLoaderImpl.INSTANCE.addEntrypoint(key, entry.getAsString());
                    }
                }
            }
            if (mod.has("mixins")) {
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    String config = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString()
                            : entry.getAsString();
                    String environment = entry.isJsonObject() && entry.getAsJsonObject().has("environment")
                            ? entry.getAsJsonObject().get("environment").getAsString() : "*";
                    if (environment.equals("*") || environment.equals(sideName)) {
                        Mixins.addConfiguration(config);
                    }
                }
            }
        }
        MixinEnvironment.getDefaultEnvironment()
                .setSide(side == EnvType.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Class<?> main = Class.forName(mainClass, true, loader);
        main.getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
