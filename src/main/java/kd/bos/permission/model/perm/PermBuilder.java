package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Builds a request object setter by setter:
 * <pre>
 * PermBuilder.of(PermOperationReq::new).with(PermOperationReq::setOperationKey, "save").build()
 * </pre>
 */
public class PermBuilder<T> {
    private final T target;

    private PermBuilder(T target) {
        this.target = target;
    }

    /**
     * Starts a builder on a new object made by the given constructor.
     */
    public static <T> PermBuilder<T> of(Supplier<T> constructor) {
        return new PermBuilder<>(constructor.get());
    }

    /**
     * Sets one value through the given setter.
     */
    public <V> PermBuilder<T> with(BiConsumer<? super T, V> setter, V value) {
        setter.accept(target, value);
        return this;
    }

    public T build() {
        return target;
    }
}
