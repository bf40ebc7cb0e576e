package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.neoforged.fml.ModContainer;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for NeoForge's mod loader, for one mod on the class path. It reads the mod's
 * META-INF/neoforge.mods.toml, boots the real Mixin library with the mod's mixin config, installs a
 * class-file transformer so that every class loaded afterwards gets the mixins, and constructs the
 * mod's @Mod class with a ModContainer. Call start() once, before any class that names a mixin
 * target is loaded: a class loaded earlier keeps its original code.
 */
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern ENTRY = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private ModLoader() {
    }

    public static void start() throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        URL toml = loader.getResource(MODS_TOML);
        Map<String, String> entries = new HashMap<>();
        try (InputStream in = toml.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                Matcher matcher = ENTRY.matcher(line);
                if (matcher.find()) {
                    // Only the first value of each key counts, whatever table it sits in, so one
                    // mixin config and the first modId are used; NeoForge parses the file as TOML
                    // and applies every [[mixins]] config.
                    entries.putIfAbsent(matcher.group(1), matcher.group(2));
                }
            }
        }

        MixinBootstrap.init();
        Mixins.addConfiguration(entries.get("config"));
        // As a launcher does once its own set-up is done: configs of the DEFAULT phase become active.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = LoaderMixinService.transformerFactory.createTransformer();
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader classLoader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                // The transformer's own libraries are left as they are: it loads them while it works.
                if (classLoader != loader || redefined != null
                        || name.startsWith("org/objectweb/") || name.startsWith("org/spongepowered/")) {
                    return null;
                }
                try {
                    String className = name.replace('/', '.');
                    byte[] transformed = transformer.transformClassBytes(className, className, bytes);
                    return transformed == bytes ? null : transformed;
                } catch (Throwable failure) {
                    // The JVM drops a transformer's exception silently; the class then loads as it is.
                    failure.printStackTrace();
                    return null;
                }
            }
        });

        String modClass = findModClass(Path.of(toml.toURI()).getParent().getParent(), entries.get("modId"));
        // Only a constructor taking just a ModContainer is tried; NeoForge also accepts an
        // IEventBus or Dist parameter.
        Class.forName(modClass, true, loader).getConstructor(ModContainer.class).newInstance(new ModContainer());
    }

    /**
     * Reads the class files beside the mods.toml, without loading them, for the one annotated
     * with @Mod(modId).
     */
    private static String findModClass(Path root, String modId) throws IOException {
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root)) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path classFile : classFiles) {
            ClassReader reader = new ClassReader(Files.readAllBytes(classFile));
            String[] found = new String[1];
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lnet/neoforged/fml/common/Mod;")) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if (modId.equals(value)) {
                                found[0] = reader.getClassName().replace('/', '.');
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            if (found[0] != null) {
                return found[0];
            }
        }
        throw new IllegalStateException("No @Mod class for " + modId + " under " + root);
    }
}
