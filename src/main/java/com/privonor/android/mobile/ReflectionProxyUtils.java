package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * A collection of utility functions used to build the {@code java.lang.reflect} {@link Proxy} instances.
 * <p>
 * This class is intended to help you avoid copying and pasting your default return values for {@link
 * InvocationHandler} instances.
 */
final class ReflectionProxyUtils {

  // region [Static API]

  /**
   * Determines the default return value for the given method.
   *
   * @param method the method instance.
   *
   * @return the default value for the method; for primitive types this is "zero", for object types
   * this is {@code null}.
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public static @Nullable Object defaultReturnFor(@NonNull Method method) {
    // Primitive returns need a boxed non-null value, since a proxy handler returning null for a
    // primitive return type makes the call throw NullPointerException.
    final Class<?> type = method.getReturnType();
    if (type == void.class) {
      return null;
    }
    if (type == boolean.class) {
      return Boolean.FALSE;
    }
    if (type == byte.class) {
      return (byte) 0;
    }
    if (type == short.class) {
      return (short) 0;
    }
    if (type == int.class) {
      return 0;
    }
    if (type == long.class) {
      return 0L;
    }
    if (type == float.class) {
      return 0F;
    }
    if (type == double.class) {
      return 0D;
    }
    if (type == char.class) {
      return '\0';
    }
    return null;
  }

  @NonNull
  private static Object handleObjectMethod(@NonNull Object thiz, @NonNull Method method, @Nullable Object[] args, @NonNull String repr) {
    // equals is identity and hashCode is the identity hash, so the two stay consistent. toString
    // gives the label, "@", and the identity hash in hex.
    switch (method.getName()) {
      case "equals":
        final Object other = (args != null && args.length > 0) ? args[0] : null;
        return (thiz == other);
      case "hashCode":
        return System.identityHashCode(thiz);
      case "toString":
        return repr +
            "@" +
            Integer.toHexString(System.identityHashCode(thiz));
      // Any other Object method gets its primitive default, or an empty string for an object
      // return type.
      default:
        final Object defaultValue = defaultReturnFor(method);
        if (defaultValue != null) {
          return defaultValue;
        }
        return "";
    }
  }

  /**
   * Names are joined with "&", e.g. "a.Foo&b.Bar"; with no interfaces the label is
   * "java.lang.Object".
   */
  private static @NonNull String joinedInterfaceNames(@Nullable Class<?>[] uses) {
    if (uses == null || uses.length == 0) {
      return "java.lang.Object";
    }
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < uses.length; i++) {
      if (i > 0) { sb.append("&"); }
      sb.append(uses[i].getName());
    }
    return sb.toString();
  }

  /**
   * Creates a new proxy instance which has no-op methods except for {@code equals}, {@code hashCode}, and {@code
   * toString}.
   *
   * @param loader the class loader to use.
   * @param uses   the interfaces which the proxy implements.
   *
   * @return the proxy instance.
   */
  @NonNull
  public static Object newNoOpProxy(@NonNull ClassLoader loader, @NonNull Class<?> uses) {
    // Every non-Object method returns its type's default, so callers see false, zero or null.
    return Proxy.newProxyInstance(loader, new Class[]{uses}, (thiz, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return handleObjectMethod(thiz, method, args, uses.getName());
      }
      return defaultReturnFor(method);
    });
  }

  /**
   * Creates a new proxy instance which has no-op methods except for {@code equals}, {@code hashCode}, and {@code
   * toString}.
   *
   * @param loader the class loader to use.
   * @param uses   the interfaces which the proxy implements.
   *
   * @return the proxy instance.
   */
  @NonNull
  public static Object newNoOpProxy(@NonNull ClassLoader loader, @NonNull Class<?>... uses) {
    return Proxy.newProxyInstance(loader, uses, (thiz, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return handleObjectMethod(thiz, method, args, joinedInterfaceNames(uses));
      }
      return defaultReturnFor(method);
    });
  }

  /**
   * Creates a new proxy instance which delegates implementation of methods specified in the {@code uses} interface to
   * the given {@link InvocationHandler}.
   * <p>
   * This call is equivalent to doing the following:
   * <blockquote>
   * <pre>{@code
   * Proxy.newProxyInstance(loader, new Class[]{uses}, (thiz, method, args) -> {
   *   if (method.getDeclaringClass() == Object.class) {
   *     return handleObjectMethod(thiz, method, args, uses.getName());
   *   }
   *   return delegate.invoke(thiz, method, args);
   * });
   * }</pre>
   * </blockquote>
   *
   * @param loader   the class loader which will be used to load the proxy instance.
   * @param uses     the interface implemented by the returned proxy instance.
   * @param delegate handles the implementation of any {@code uses} methods.
   *
   * @return the proxy instance.
   */
  @NonNull
  public static Object newProxy(
    @NonNull ClassLoader loader,
    @NonNull Class<?> uses,
    @NonNull InvocationHandler delegate
  ) {
    // Object methods are answered here and never reach the delegate.
    final InvocationHandler thunk = (thiz, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return handleObjectMethod(thiz, method, args, uses.getName());
      }
      return delegate.invoke(thiz, method, args);
    };
    return Proxy.newProxyInstance(loader, new Class[]{uses}, thunk);
  }

  @NonNull
  public static Object newVoidListenerProxy(
    @NonNull ClassLoader loader,
    @NonNull Class<?> uses,
    @NonNull String onMethodName,
    @NonNull VoidMethodHandler onMethodHandler
  ) {
    return newVoidListenerProxy(loader, uses, Collections.singletonMap(onMethodName, onMethodHandler));
  }

  @NonNull
  public static Object newVoidListenerProxy(
    @NonNull ClassLoader loader,
    @NonNull Class<?> uses,
    @NonNull Map<String, VoidMethodHandler> onMethodHandlers
  ) {
    return Proxy.newProxyInstance(loader, new Class[]{uses}, (thiz, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return handleObjectMethod(thiz, method, args, uses.getName());
      }
      // Lookup is by method name only, so all overloads of one name share a handler. A handled
      // call returns null, so handlers belong on void methods; unmatched methods return their
      // default.
      final VoidMethodHandler methodHandler = onMethodHandlers.get(method.getName());
      if (methodHandler != null) {
        methodHandler.handle(thiz, method, args);
        return null;
      }
      return defaultReturnFor(method);
    });
  }

  // endregion [Static API]

  // region [VoidMethodHandler]

  @FunctionalInterface
  public interface VoidMethodHandler {

    /**
     * Exceptions thrown here propagate out of the proxy call; checked ones the interface method
     * does not declare arrive wrapped in UndeclaredThrowableException.
     */
    void handle(@NonNull Object thiz, @NonNull Method method, @Nullable Object[] args) throws Throwable;

  }

  // endregion [VoidMethodHandler]

}
