// Stand-in for Fabric Loader's net.fabricmc.loader.impl.FabricLoaderImpl: the environment, the game dir,
// the "minecraft" container and the entrypoints read from each fabric.mod.json.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {

    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private static final String MINECRAFT_VERSION = "1.21.1";

    private EnvType environment = EnvType.SERVER;
    private Path gameDir = Path.of(".");
    private ClassLoader gameClassLoader = FabricLoaderImpl.class.getClassLoader();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

    private FabricLoaderImpl() {
    }

    /** Host: set by the launcher, or by a test, before the game starts. */
    public void setup(EnvType environment, Path gameDir, ClassLoader gameClassLoader) {
        this.environment = environment;
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.gameClassLoader = gameClassLoader;
    }

    /** Host: one entrypoint class named under a key of a fabric.mod.json. */
    public void addEntrypoint(String key, String className) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(className);
    }

    /** Host: creates and hands on every entrypoint under the key, in the order they were read. */
    public <T> void invokeEntrypoints(String key, Class<T> type, java.util.function.Consumer<T> invoker) {
        for (String className : entrypoints.getOrDefault(key, List.of())) {
            try {
                Class<?> c = Class.forName(className, true, gameClassLoader);
                invoker.accept(type.cast(c.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not create entrypoint " + className, e);
            }
        }
    }

    @Override
    public EnvType getEnvironmentType() {
        return environment;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        if ("minecraft".equals(id)) {
            return Optional.of(() -> () -> () -> MINECRAFT_VERSION);
        }
        return Optional.empty();
    }
}
