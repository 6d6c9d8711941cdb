// Stand-in for Mixin's weaving under Forge: reads the loaded mods' mixin configs and runs their @Inject / @ModifyVariable handlers where a woven target method would.
package net.minecraftforge.fml.loading;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraftforge.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Unlike Mixin, which rewrites the target's bytecode when the class loads, these handlers run only
 * where target code calls inject or modifyVariable. Each handler runs on an instance of a
 * generated subclass of the mixin, so this in a handler is never the target object.
 */
public final class MixinWeaver {
    private record Handler(String target, Object mixin, Method method) {}

    private static List<Handler> handlers;

    private MixinWeaver() {}

    /** Runs the @Inject handlers of {@code target.method} at the given point ("HEAD" or "RETURN") with the method's arguments. */
    public static void inject(Class<?> target, String method, String at, CallbackInfoReturnable<?> cir, Object... args) {
        for (Handler h : handlers(target)) {
            Inject inject = h.method.getAnnotation(Inject.class);
            if (inject != null && names(inject.method(), method) && Arrays.stream(inject.at()).anyMatch(a -> a.value().equals(at))) {
                Object[] call = Arrays.copyOf(args, h.method.getParameterCount());
                call[call.length - 1] = cir;
                invoke(h, call);
            }
        }
    }

    /** The value stored (first store) into local {@code name} of {@code target.method}, as its @ModifyVariable handlers change it. */
    @SuppressWarnings("unchecked")
    public static <T> T modifyVariable(Class<?> target, String method, String name, T value, Object... args) {
        for (Handler h : handlers(target)) {
            ModifyVariable mv = h.method.getAnnotation(ModifyVariable.class);
            At at = mv == null ? null : mv.at();
            // Only a STORE point with ordinal 0 or the default -1 matches here, so the first store
            // is the only one that can be changed. Other injection points and ordinals that Mixin
            // supports are ignored.
            if (at != null && names(mv.method(), method) && Arrays.asList(mv.name()).contains(name) && at.value().equals("STORE") && at.ordinal() <= 0) {
                Object[] call = new Object[h.method.getParameterCount()];
                call[0] = value;
                System.arraycopy(args, 0, call, 1, call.length - 1); // a handler may take the method's leading arguments
                value = (T) invoke(h, call);
            }
        }
        return value;
    }

    private static boolean names(String[] selectors, String method) {
        // Only the name before any descriptor is compared, so a selector matches every overload of
        // that name, whereas Mixin uses a given descriptor to pick one.
        return Arrays.stream(selectors).anyMatch(s -> s.split("\\(")[0].equals(method));
    }

    private static Object invoke(Handler h, Object[] args) {
        try {
            return h.method.invoke(h.mixin, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Handler> handlers(Class<?> target) {
        return weave().stream().filter(h -> h.target.equals(target.getName())).toList();
    }

    /** Weaves once, at first use: the mixin config {@code <modid>.mixins.json} of each loaded mod. */
    private static synchronized List<Handler> weave() {
        if (handlers != null) return handlers;
        List<Handler> found = new ArrayList<>();
        ClassLoader loader = MixinWeaver.class.getClassLoader();
        try {
            for (String id : ModList.get().loadedModIds()) {
                URL config = loader.getResource(id + ".mixins.json");
                if (config != null) readConfig(config, loader, found);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mixin weaving failed", e);
        }
        return handlers = found;
    }

    private static void readConfig(URL url, ClassLoader loader, List<Handler> found) throws Exception {
        JsonObject json;
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = new JsonParser().parse(r).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        for (JsonElement name : json.getAsJsonArray("mixins")) {
            Class<?> mixin = Class.forName(pkg + "." + name.getAsString(), true, loader);
            Object instance = instantiate(mixin);
            for (String target : targets(mixin, loader)) {
                for (Method m : mixin.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(Inject.class) || m.isAnnotationPresent(ModifyVariable.class)) {
                        m.setAccessible(true);
                        found.add(new Handler(target, instance, m));
                    }
                }
            }
        }
    }

    /** The @Mixin targets (class retention, so read from the class file). */
    private static List<String> targets(Class<?> mixin, ClassLoader loader) throws Exception {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(Type.getInternalName(mixin) + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    return !desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return !name.equals("value") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    targets.add(((Type) value).getClassName());
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }

    /** An instance of the (abstract) mixin class, through a subclass made with ASM in its package. */
    private static Object instantiate(Class<?> mixin) throws Exception {
        String superName = Type.getInternalName(mixin);
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC, superName + "$Woven", null, superName, null);
        MethodVisitor init = cw.visitMethod(0, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(1, 1);
        init.visitEnd();
        cw.visitEnd();
        Class<?> woven = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(cw.toByteArray());
        var ctor = woven.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }
}
