/*
 * Holds the one Json configuration used for replies and stored files. It also builds JsonElement
 * trees from plain Kotlin values and reads primitives out of elements without throwing.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The shared JSON instance for replies and stored data. Lenient, because the Lenient* serializers
 * read numbers and flags as strings; unknown keys are ignored and a null for a field with a
 * default gives the default.
 */
val netJson: Json = Json {
    isLenient = true
    ignoreUnknownKeys = true
    // Also replaces an unknown enum value with the field's default.
    coerceInputValues = true
}

/** [netJson] under its other spelling; the same instance. */
@get:JvmName("getNetJsonAlias")
val NetJson: Json get() = netJson

/** Builds a JSON tree from nested maps, lists, sets, strings, numbers, booleans and nulls. */
fun jsonTreeOf(value: Any?): JsonElement = when (value) {
    // JsonElement is checked before Map and Iterable, because JsonObject is a Map and JsonArray is
    // a List; existing trees pass through unchanged. Example: mapOf(1 to listOf(true, null)) gives
    // {"1":[true,null]}. Other values, such as characters, become strings.
    null -> JsonNull
    is JsonElement -> value
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to jsonTreeOf(v) })
    is Iterable<*> -> JsonArray(value.map(::jsonTreeOf))
    is Array<*> -> JsonArray(value.map(::jsonTreeOf))
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

// Primitive readers: null for JsonNull, objects, arrays and values of another shape.
fun JsonElement.asStringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull
/**
 * Parses the content, so a quoted "12" also gives 12; a number outside the Int range gives null.
 */
fun JsonElement.asIntOrNull(): Int? = (this as? JsonPrimitive)?.intOrNull
fun JsonElement.asLongOrNull(): Long? = (this as? JsonPrimitive)?.longOrNull
/**
 * Only content that reads as a boolean gives a value; anything else is null.
 */
fun JsonElement.asBooleanOrNull(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
