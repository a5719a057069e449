// Stand-in for Mixpanel's Android client (com.mixpanel.android.mpmetrics.MixpanelAPI, which the
// registries don't serve), written from this project's callers. It sends nothing: it keeps in memory
// the events, super properties, identity, aliases and people properties it is given, so that tests
// can read them (events, superProperties, distinctId, aliases, people.distinctId, people.properties).
package com.mixpanel.android.mpmetrics

import android.content.Context
import org.json.JSONObject
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

class MixpanelAPI private constructor(val token: String) {

    /** One tracked event: its name and its properties merged with the super properties. */
    data class Event(val name: String, val properties: JSONObject)

    private val superProps = JSONObject()
    private val trackedEvents: MutableList<Event> = Collections.synchronizedList(mutableListOf())
    private val aliasMap: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf())

    @Volatile
    private var currentDistinctId: String = UUID.randomUUID().toString()

    /** Every event tracked so far, oldest first. */
    val events: List<Event>
        get() = synchronized(trackedEvents) { trackedEvents.toList() }

    /** A copy of the registered super properties. */
    val superProperties: JSONObject
        get() = synchronized(superProps) { JSONObject(superProps.toString()) }

    /** Alias -> the distinct id it was made for. */
    val aliases: Map<String, String>
        get() = synchronized(aliasMap) { aliasMap.toMap() }

    /** The distinct id events are tracked under: a random one until identify is called. */
    val distinctId: String
        get() = currentDistinctId

    private val peopleImpl = People()

    val people: People
        get() = peopleImpl

    fun registerSuperProperties(superProperties: JSONObject?) {
        if (superProperties == null) return
        synchronized(superProps) {
            val keys = superProperties.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                superProps.put(key, superProperties.get(key))
            }
        }
    }

    /** Records the event with the super properties, then its own properties (which win), and the distinct id. */
    fun track(eventName: String, properties: JSONObject?) {
        val merged = superProperties
        if (properties != null) {
            val keys = properties.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                merged.put(key, properties.get(key))
            }
        }
        merged.put("distinct_id", currentDistinctId)
        trackedEvents.add(Event(eventName, merged))
    }

    fun identify(distinctId: String) {
        currentDistinctId = distinctId
    }

    /** Links alias to original (the current distinct id when original is null). */
    fun alias(alias: String, original: String?) {
        aliasMap[alias] = original ?: currentDistinctId
    }

    /** People (profile) properties, kept under the id given to identify. */
    class People internal constructor() {
        private val props: MutableMap<String, Any?> = Collections.synchronizedMap(linkedMapOf())

        @Volatile
        var distinctId: String? = null
            private set

        /** A copy of the profile properties set so far. */
        val properties: Map<String, Any?>
            get() = synchronized(props) { props.toMap() }

        fun identify(distinctId: String?) {
            this.distinctId = distinctId
        }

        fun set(propertyName: String, value: Any?) {
            props[propertyName] = value
        }
    }

    companion object {
        private val instances = WeakHashMap<Context, MutableMap<String, MixpanelAPI>>()

        /** One instance per application context and project token. */
        @JvmStatic
        fun getInstance(context: Context, token: String): MixpanelAPI = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { mutableMapOf() }
                .getOrPut(token) { MixpanelAPI(token) }
        }
    }
}
