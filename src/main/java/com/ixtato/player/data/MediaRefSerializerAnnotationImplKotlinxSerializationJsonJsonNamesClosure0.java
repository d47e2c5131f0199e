/*
 * Implements the JsonNames annotation as an ordinary object that carries a names array, so code
 * can build the annotation at runtime and have it compare, hash and print like any JsonNames
 * instance.
 */
package com.ixtato.player.data;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import kotlinx.serialization.json.JsonNames;

/** Runtime instance of the {@link JsonNames} annotation used by the MediaRef serializer. */
public final class MediaRefSerializerAnnotationImplKotlinxSerializationJsonJsonNamesClosure0 implements JsonNames {
    private final String[] names;

    public MediaRefSerializerAnnotationImplKotlinxSerializationJsonJsonNamesClosure0(String[] names) {
        this.names = names;
    }

    @Override
    public final String[] names() {
        return names;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof JsonNames)) {
            return false;
        }
        // Arrays.equals compares the arrays by content, so another JsonNames with the same names
        // in the same order counts as equal.
        if (!Arrays.equals(names(), ((JsonNames) other).names())) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Multiplication binds tighter than XOR, so this computes ("names".hashCode() * 127) ^
        // Arrays.hashCode(names), the form the Annotation contract gives for a member named names.
        return "names".hashCode() * 127 ^ Arrays.hashCode(names);
    }

    @Override
    public final String toString() {
        return "@kotlinx.serialization.json.JsonNames(names=" + Arrays.toString(names) + ")";
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return JsonNames.class;
    }
}
