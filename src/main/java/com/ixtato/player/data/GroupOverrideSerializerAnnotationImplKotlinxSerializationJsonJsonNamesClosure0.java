/*
 * Implements the JsonNames annotation as a plain object holding a names array, so an instance of
 * the annotation can be built at runtime. Its equality, hash and string form follow the annotation
 * contract, and it compares equal to any JsonNames with the same names.
 */
package com.ixtato.player.data;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import kotlinx.serialization.json.JsonNames;

public final class GroupOverrideSerializerAnnotationImplKotlinxSerializationJsonJsonNamesClosure0 implements JsonNames {
    private final String[] names;

    public GroupOverrideSerializerAnnotationImplKotlinxSerializationJsonJsonNamesClosure0(String[] names) {
        this.names = names;
    }

    @Override
    public String[] names() {
        return names;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JsonNames && Arrays.equals(names(), ((JsonNames) other).names());
    }

    @Override
    public int hashCode() {
        // The member hash is 127 times the hash of the member name, XORed with the array's content
        // hash.
        return "names".hashCode() * 127 ^ Arrays.hashCode(names);
    }

    @Override
    public String toString() {
        return "@kotlinx.serialization.json.JsonNames(names=" + Arrays.toString(names) + ")";
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return JsonNames.class;
    }
}
