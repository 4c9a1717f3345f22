package top.norretor.ser.lang;

import java.io.InvalidClassException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * What the readers share: the type of each symbol, and the making of instances.
 */
final class Environment {
    /**
     * Each symbol's type.
     */
    static final Map<Byte, Serializer.SerializeType> TYPES = Arrays.stream(Serializer.SerializeType.values())
            .collect(Collectors.toMap(Serializer.SerializeType::symbol, Function.identity()));

    private Environment() {
    }

    /**
     * @throws InvalidClassException if the class is not in this package.
     */
    static void checkExtensionIsPackaged(Class<?> clz) throws InvalidClassException {
        // Package names must match exactly, so a class in a subpackage of this one is refused too.
        if (!clz.getPackageName().equals(Environment.class.getPackageName()))
            throw new InvalidClassException(clz.getName(), "not in " + Environment.class.getPackageName());
    }

    /**
     * One field as {@link BuilderSuppuration#readClass(byte[])} read it.
     */
    record FieldRef(String name, Object value) {
    }

    /**
     * Makes an instance through its nullable constructor, the declared one with the fewest parameters called with
     * null, zero or false for each, then sets each named field to its value.
     *
     * @throws ClassRegisterException if the constructor fails.
     * @throws InstantiationException if the class is an interface or abstract class.
     */
    static <S> S buildInstance(Class<S> clz, FieldRef[] refs) throws ClassRegisterException, InstantiationException,
            NoSuchFieldException, IllegalAccessException {
        // An interface has no declared constructors and throws here; an abstract class has some,
        // and fails at newInstance instead.
        Constructor<?> constructor = Arrays.stream(clz.getDeclaredConstructors())
                .min(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new InstantiationException(clz.getName()));
        Object[] args = Arrays.stream(constructor.getParameterTypes())
                .map(p -> p.isPrimitive() ? Array.get(Array.newInstance(p, 1), 0) : null)
                .toArray();
        // Needed so that private constructors can be called as well.
        constructor.setAccessible(true);
        S instance;
        try {
            instance = clz.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
            // The constructor's own exception becomes the cause, not the reflective wrapper.
            throw new ClassRegisterException(clz.getName(), e.getCause());
        }
        for (FieldRef ref : refs) {
            // Only fields declared on this class are found; an unknown name throws
            // NoSuchFieldException.
            Field field = clz.getDeclaredField(ref.name());
            field.setAccessible(true);
            Object value = ref.value();
            // Arrays arrive as Object[], which a typed field such as byte[] cannot hold, so they
            // are copied into an array of the field's component type; Array.set unboxes into
            // primitive arrays.
            if (value instanceof Object[] arr && field.getType().isArray()) {
                value = Array.newInstance(field.getType().getComponentType(), arr.length);
                for (int i = 0; i < arr.length; i++) Array.set(value, i, arr[i]);
            }
            field.set(instance, value);
        }
        return instance;
    }
}
