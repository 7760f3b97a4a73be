// Stand-in for NeoForge's mod loader. For each META-INF/neoforge.mods.toml on the class path it
// scans the classes beside it with ASM (as the real loader does, so no mixin class is loaded),
// constructs the @Mod class of each mod id it lists and registers its @EventBusSubscriber classes
// for the running dist on NeoForge.EVENT_BUS.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

public final class FMLLoader {

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    public static void load(Dist dist, Path gameDir) throws Exception {
        FMLEnvironment.dist = dist;
        FMLPaths.GAMEDIR.path = gameDir.toAbsolutePath();

        for (URL toml : modFiles()) {
            List<String> modIds = values(toml, "mods", "modId");
            List<ClassNode> classes = scan(toml);
            for (ClassNode type : classes) {
                if (modIds.contains(value(type, MOD, "value"))) {
                    IEventBus modBus = BusBuilder.builder().build();
                    Class.forName(type.name.replace('/', '.'))
                            .getConstructor(IEventBus.class, ModContainer.class)
                            .newInstance(modBus, new ModContainer());
                }
            }
            for (ClassNode type : classes) {
                Object dists = value(type, SUBSCRIBER, "value");
                // ASM stores each enum value in annotation data as a descriptor-and-name string
                // pair, so index 1 is the constant name. A missing value list counts as both
                // dists, as the annotation default does.
                if (annotation(type, SUBSCRIBER) != null && (dists == null || ((List<?>) dists).stream().anyMatch(d -> ((String[]) d)[1].equals(dist.name())))) {
                    NeoForge.EVENT_BUS.register(Class.forName(type.name.replace('/', '.')));
                }
            }
        }
    }

    /** The mixin configs that the mods.toml files on the class path name. */
    public static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL toml : modFiles()) {
            configs.addAll(values(toml, "mixins", "config"));
        }
        return configs;
    }

    private static List<URL> modFiles() throws IOException {
        return Collections.list(FMLLoader.class.getClassLoader().getResources(MODS_TOML));
    }

    private static List<String> values(URL toml, String table, String key) throws IOException {
        try (InputStream in = toml.openStream()) {
            TomlParseResult result = Toml.parse(in);
            TomlArray entries = result.getArrayOrEmpty(table);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                values.add(entries.getTable(i).getString(key));
            }
            return values;
        }
    }

    private static List<ClassNode> scan(URL toml) throws Exception {
        URI uri = toml.toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        Path root = Path.of(uri).getParent().getParent();
        List<ClassNode> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                classes.add(node);
            }
        }
        return classes;
    }

    private static AnnotationNode annotation(ClassNode type, String descriptor) {
        if (type.visibleAnnotations != null) {
            for (AnnotationNode annotation : type.visibleAnnotations) {
                if (annotation.desc.equals(descriptor)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static Object value(ClassNode type, String descriptor, String name) {
        AnnotationNode annotation = annotation(type, descriptor);
        if (annotation != null && annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(name)) {
                    return annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }

    private FMLLoader() {}
}
