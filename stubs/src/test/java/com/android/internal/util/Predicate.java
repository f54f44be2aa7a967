// Host stand-in: Robolectric's Android 15 framework jar lacks this interface, which Fresco 0.12 references.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
