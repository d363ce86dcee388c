// Stand-in for Fabric Loader's KnotClassLoader: child-first over the class path for the game and the mods, each
// class passed through Mixin's transformer; the loader, Mixin, ASM, the libraries and the JDK stay with the parent.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class KnotClassLoader extends ClassLoader {

    private static final String[] PARENT_PACKAGES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.",
        "net.fabricmc.loader.", "net.fabricmc.api.", "org.spongepowered.", "org.objectweb.asm.",
        "com.google.", "org.slf4j.", "org.lwjgl.", "io.netty.", "org.jetbrains."
    };

    static {
        registerAsParallelCapable();
    }

    KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = readClass(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                bytes = MixinServiceKnot.transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** The untransformed bytes of a class on the class path, or null. */
    byte[] readClass(String name) {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
