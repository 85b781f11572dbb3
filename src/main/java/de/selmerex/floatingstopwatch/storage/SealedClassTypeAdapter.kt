/*
 * Gson adapter that stores a sealed-class value as a one-key JSON object. The key names the
 * subclass and the value is that subclass's own JSON, so a nested subclass pkg.Outer.Running is
 * written as {"Running": {...}}.
 */
package de.selmerex.floatingstopwatch.storage

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

class SealedClassTypeAdapter<T : Any>(val kclass: KClass<Any>, val gson: Gson) : TypeAdapter<T>() {

    override fun read(jsonReader: JsonReader): T {
        jsonReader.beginObject()
        val subClassName = jsonReader.nextName()
        // The first sealed subclass whose simple name contains the key is chosen; if none matches,
        // read throws.
        val subclass = kclass.sealedSubclasses.find { kClass ->
            kClass.simpleName!!.contains(subClassName)
        } ?: throw Exception("$subClassName is not found to be a data class of the sealed class ${kclass.qualifiedName}")
        // The inner JSON is always parsed so its tokens are consumed before endObject. For an
        // object subclass, the singleton is returned instead of the parsed value.
        val objectBase = gson.fromJson<Any>(jsonReader, subclass.javaObjectType)
        jsonReader.endObject()
        @Suppress("UNCHECKED_CAST")
        return (subclass.objectInstance ?: objectBase) as T
    }

    override fun write(out: JsonWriter, value: T) {
        val json = gson.toJson(value)
        out.beginObject()
        out.name(value.javaClass.canonicalName?.splitToSequence(".")?.last()).jsonValue(json)
        out.endObject()
    }
}
