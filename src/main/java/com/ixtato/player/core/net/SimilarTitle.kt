/*
 * Holds one similar movie or series entry and turns an already parsed JSON element into a list of
 * them, decoding each object with netJson and the class's generated serializer, then keeping only
 * entries that carry a positive id.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Один "похожий" тайтл.
 *
 * Каждый элемент может быть либо фильмом (`stream_id`), либо сериалом
 * (`series_id`). Постер приходит сразу в поле `cover`.
 *
 * Числовые `stream_id`/`series_id` парсим через [LenientLongSerializer].
 */
@Serializable
data class SimilarTitle(
    @SerialName("stream_id") @Serializable(LenientLongSerializer::class) val streamId: Long = 0,
    @SerialName("series_id") @Serializable(LenientLongSerializer::class) val seriesId: Long = 0,
    val name: String? = null,
    val cover: String? = null,
    val rating: String? = null,
    val year: String? = null,
) {
    companion object {
        /**
         * Разбирает массив похожих тайтлов из уже отпарсенного [JsonElement].
         * Если это не массив — возвращает пустой список.
         *
         * Элементы, которые не являются объектами или не декодируются,
         * пропускаются. Элементы без идентификатора (ни `stream_id`,
         * ни `series_id`) отбрасываются.
         */
        fun parse(raw: JsonElement?): List<SimilarTitle> {
            // A null element, an object or a primitive all give an empty list rather than an
            // error.
            val arr = raw as? JsonArray ?: return emptyList()
            // mapNotNull keeps input order and drops nulls, so three objects where one has no id
            // give two titles.
            return arr.mapNotNull { elem ->
                if (elem !is JsonObject) return@mapNotNull null
                // runCatching turns a decode failure into null, so one bad element can't abort the
                // list; an absent id defaults to 0 and fails takeIf.
                runCatching { netJson.decodeFromJsonElement(serializer(), elem) }.getOrNull()
                    ?.takeIf { it.streamId > 0 || it.seriesId > 0 }
            }
        }
    }
}
