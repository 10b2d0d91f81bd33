/*
 * Picks one process-wide platform object by VM name and uses it to call interface default methods
 * reflectively through method handles. The static PLATFORM field chooses Api24Platform on Dalvik,
 * which gates default-method calls on SDK level and supplies a main-thread executor. Any other VM
 * gets the base class, which has no callback executor. Both constructors try once to open the
 * private Lookup constructor. invokeDefaultMethod then builds a Lookup for the interface from it,
 * or falls back to the caller's own lookup, and binds the receiver before invoking.
 */
package app.reflect;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

/**
 * Provides compatibility for java reflection across Android API levels.
 */
public class ReflectionPlatform {
    /**
     * Evaluated once during class initialization; a VM whose name is not exactly Dalvik gets the
     * base class with the private constructor lookup attempted.
     */
    public static final ReflectionPlatform PLATFORM =
            "Dalvik".equals(System.getProperty("java.vm.name"))
                    ? new Api24Platform()
                    : new ReflectionPlatform(true);

    public final boolean useLookupConstructor;

    @Nullable
    public final Constructor<MethodHandles.Lookup> lookupConstructor;

    public ReflectionPlatform(boolean useLookupConstructor) {
        this.useLookupConstructor = useLookupConstructor;
        Constructor<MethodHandles.Lookup> lookupConstructor = null;
        if (useLookupConstructor) {
            try {
                // NoClassDefFoundError is caught with NoSuchMethodException, so a runtime without
                // MethodHandles leaves the field null instead of failing class initialization.
                lookupConstructor =
                        MethodHandles.Lookup.class.getDeclaredConstructor(Class.class, int.class);
                lookupConstructor.setAccessible(true);
            } catch (NoSuchMethodException | NoClassDefFoundError e) {
                // Ignore.
            }
        }
        // Null when the flag is false or the lookup failed; invokeDefaultMethod checks it to
        // choose how to build its Lookup.
        this.lookupConstructor = lookupConstructor;
    }

    @Nullable
    public Executor getCallbackExecutor() {
        return null;
    }

    @Nullable
    @IgnoreJRERequirement
    public Object invokeDefaultMethod(Method method, Class<?> declaringClass,
              Object object, Object... params)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        try {
            final MethodHandles.Lookup lookup;
            if (lookupConstructor != null) {
                // A Lookup made for declaringClass itself lets unreflectSpecial use that interface
                // as the special caller, so the default body runs rather than an override in the
                // object's class.
                lookup = lookupConstructor.newInstance(declaringClass, -1);
            } else {
                lookup = MethodHandles.lookup();
            }
            return lookup
                    .unreflectSpecial(method, declaringClass)
                    .bindTo(object)
                    .invokeWithArguments(params);
        } catch (Throwable throwable) {
            // Checked exceptions, including those thrown by the default method itself, leave
            // unwrapped; the throw keyword only tells the compiler this line never completes.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Api24Platform extends ReflectionPlatform {

        public Api24Platform() {
            super(Build.VERSION.SDK_INT >= 24);
        }

        @Override
        public final Executor getCallbackExecutor() {
            return new MainThreadExecutor();
        }

        @Override
        @Nullable
        public final Object invokeDefaultMethod(Method method, Class<?> declaringClass,
                Object object, Object... params)
                throws IllegalAccessException, InstantiationException, InvocationTargetException {
            // On API 24 and 25 the super constructor has looked up the private constructor, but
            // the call is still rejected here; below 24 it is rejected as well.
            if (Build.VERSION.SDK_INT < 26) {
                throw new UnsupportedOperationException(
                        "Calling default methods on API 24 and 25 is not supported");
            }
            return super.invokeDefaultMethod(method, declaringClass, object, params);
        }

        public static final class MainThreadExecutor implements Executor {
            /**
             * Bound to the main looper when the executor is created, so every posted Runnable runs
             * on the main thread in posting order.
             */
            public final Handler mainHandler = new Handler(Looper.getMainLooper());

            @Override
            public final void execute(Runnable r) {
                mainHandler.post(r);
            }
        }
    }
}
