/*
 * Gives JsonNames a concrete object form that wraps a names array and answers equals, hashCode,
 * toString and annotationType the way annotation instances are expected to.
 */
package com.ixtato.player.data;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import kotlinx.serialization.json.JsonNames;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppSettingsSerializerAnnotationImplKotlinxSerializationJsonJsonNamesClosure0 implements JsonNames {
    private final String[] names;

    public AppSettingsSerializerAnnotationImplKotlinxSerializationJsonJsonNamesClosure0(@NotNull String[] names) {
        this.names = names;
    }

    @Override
    public final String[] names() {
        return names;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        // Equality needs only another JsonNames whose names array is element-wise equal.
        return other instanceof JsonNames && Arrays.equals(names(), ((JsonNames) other).names());
    }

    @Override
    public final int hashCode() {
        // Multiplication binds first, so this is 127 times the member name's hash, XORed with the
        // array's content hash.
        return "names".hashCode() * 127 ^ Arrays.hashCode(names);
    }

    @Override
    @NotNull
    public final String toString() {
        return "@kotlinx.serialization.json.JsonNames(names=" + Arrays.toString(names) + ")";
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return JsonNames.class;
    }
}
