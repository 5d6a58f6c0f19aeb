/*
 * Models a JSON tree as a sealed hierarchy whose objects keep their keys in insertion order. The
 * put overloads of Obj wrap Kotlin values and skip nulls, so a null value leaves its key absent.
 * The typed getters return null when the key is missing or holds another kind of value. encode
 * passes a new StringBuilder to Json.write and returns the text it builds.
 */
package app.dalririx.core.json

/**
 * A minimal JSON document model: null, bool, number, string, array and object.
 * Objects are [LinkedHashMap]-backed so key insertion order is kept.
 */
sealed class JsonValue {

    data class Obj(val map: LinkedHashMap<String, JsonValue> = linkedMapOf()) : JsonValue() {
        operator fun get(key: String): JsonValue? = map[key]
        /**
         * Returns this so calls can chain. Putting an existing key again replaces its value but
         * keeps its original position.
         */
        fun put(key: String, v: JsonValue?): Obj { if (v != null) map[key] = v; return this }
        fun put(key: String, v: String?): Obj = if (v == null) this else put(key, Str(v))
        fun put(key: String, v: Number?): Obj = if (v == null) this else put(key, Num(v.toDouble()))
        fun put(key: String, v: Boolean?): Obj = if (v == null) this else put(key, Bool(v))
        fun str(key: String): String? = (map[key] as? Str)?.value
        fun num(key: String): Double? = (map[key] as? Num)?.value
        /**
         * Truncates toward zero, so 2.9 gives 2.
         */
        fun int(key: String): Int? = num(key)?.toInt()
        fun bool(key: String): Boolean? = (map[key] as? Bool)?.value
        fun obj(key: String): Obj? = map[key] as? Obj
        fun arr(key: String): Arr? = map[key] as? Arr
    }

    data class Arr(val list: MutableList<JsonValue> = mutableListOf()) : JsonValue() {
        fun add(v: JsonValue): Arr { list.add(v); return this }
        val objs: List<Obj> get() = list.mapNotNull { it as? Obj }
    }

    data class Str(val value: String) : JsonValue()
    data class Num(val value: Double) : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    object Null : JsonValue()

    /** Serializes this value; [pretty] selects pretty-printed output. */
    fun encode(pretty: Boolean = false): String = StringBuilder().also { Json.write(this, it, pretty, 0) }.toString()
}
