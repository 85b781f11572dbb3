/*
 * Keeps two lists, stopwatch configurations and notification stopwatches, as JSON strings in
 * PreferencesStorage, each under its own key. Every read decodes the whole list. Every save reads
 * the list, replaces the entry with the same id and writes the whole list back. When nothing is
 * stored yet, the fetch helpers build five default entries, persist them and return them, so the
 * first read also writes. Public methods are synchronized on the instance so these
 * read-modify-write cycles cannot interleave, and the private fetch helpers are only called from
 * them.
 */
package de.selmerex.floatingstopwatch.storage

import android.graphics.Color
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import kotlin.reflect.KClass
import de.selmerex.floatingstopwatch.main.DEFAULT_COUNTDOWN
import de.selmerex.floatingstopwatch.main.StopwatchConfig
import de.selmerex.floatingstopwatch.main.notification.NotificationState
import de.selmerex.floatingstopwatch.main.notification.NotificationStopwatch
import de.selmerex.floatingstopwatch.util.Colors

class StopwatchStorage(
    private val preferencesStorage: PreferencesStorage
) {

    private val STOPWATCHES = "stopwatches"
    private val NOTIFICATIONS = "notifications"

    // Sealed class hierarchies are (de)serialized by SealedClassTypeAdapter, everything else by Gson's default adapters
    private val gson = GsonBuilder()
        .registerTypeAdapterFactory(object : TypeAdapterFactory {
            // Gson asks this factory for every type it serializes. getDelegateAdapter skips this
            // factory when looking up the fallback, so non-sealed types do not loop back here.
            override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
                val superClass = type.rawType.kotlin
                return if (superClass.sealedSubclasses.isNotEmpty())
                    SealedClassTypeAdapter<Any>(superClass as KClass<Any>, gson) as TypeAdapter<T>
                else
                    gson.getDelegateAdapter(this, type)
            }
        })
        .create()

    @Synchronized
    fun getAllNotifications(): List<NotificationStopwatch> {
        return fetchAllNotifications()
    }

    @Synchronized
    fun saveNotification(stopwatch: NotificationStopwatch) {
        val stopwatches = fetchAllNotifications()
        // Only the first entry with a matching id is removed before appending, so a replaced entry
        // moves to the end of the list. An unknown id simply adds a new entry.
        stopwatches.find { it.id == stopwatch.id }?.also(stopwatches::remove)
        stopwatches.add(stopwatch)
        saveAllNotifications(stopwatches)
    }

    @Synchronized
    fun getNotification(id: Int): NotificationStopwatch {
        // first throws NoSuchElementException when no stored notification has this id.
        return fetchAllNotifications().first { it.id == id }
    }

    @Synchronized
    private fun saveAllNotifications(stopwatches: List<NotificationStopwatch>) {
        // The anonymous TypeToken subclass keeps the list's element type at runtime, which erasure
        // would otherwise drop from a plain class literal.
        val type = object : TypeToken<ArrayList<NotificationStopwatch>>() {}.type
        val json = gson.toJson(stopwatches, type)
        preferencesStorage.save(NOTIFICATIONS, json)
    }

    private fun fetchAllNotifications(): MutableList<NotificationStopwatch> {
        val json = preferencesStorage.get(NOTIFICATIONS, "")
        // A missing key comes back as the given default, so the first read seeds the defaults and
        // saves them before returning.
        if (json.isEmpty()) {
            val stopwatches = getDefaultNotifications()
            saveAllNotifications(stopwatches)
            return stopwatches
        } else {
            val type = object : TypeToken<ArrayList<NotificationStopwatch>>() {}.type
            return gson.fromJson(json, type)
        }
    }

    @Synchronized
    fun getAll(): List<StopwatchConfig> {
        return fetchAll()
    }

    @Synchronized
    fun save(stopwatch: StopwatchConfig) {
        val stopwatches = fetchAll()
        stopwatches.find { it.id == stopwatch.id }?.also(stopwatches::remove)
        stopwatches.add(stopwatch)
        saveAll(stopwatches)
    }

    @Synchronized
    fun get(id: Int): StopwatchConfig {
        return fetchAll().first { it.id == id }
    }

    @Synchronized
    private fun saveAll(stopwatches: List<StopwatchConfig>) {
        val type = object : TypeToken<ArrayList<StopwatchConfig>>() {}.type
        val json = gson.toJson(stopwatches, type)
        preferencesStorage.save(STOPWATCHES, json)
    }

    private fun fetchAll(): MutableList<StopwatchConfig> {
        val json = preferencesStorage.get(STOPWATCHES, "")
        if (json.isEmpty()) {
            val stopwatches = getDefaultStopwatches()
            saveAll(stopwatches)
            return stopwatches
        } else {
            val type = object : TypeToken<ArrayList<StopwatchConfig>>() {}.type
            return gson.fromJson(json, type)
        }
    }

    @Synchronized
    fun disablePremiumStopwatches() {
        // getAll hands back the freshly fetched mutable list, so setting enabled on its elements
        // changes the same objects that saveAll then writes. The nested synchronized call does not
        // block because the monitor is reentrant.
        val stopwatches = getAll()
        stopwatches.filter { !it.isFree }.forEach { it.enabled = false }
        saveAll(stopwatches)
    }

    private fun getDefaultStopwatches(): MutableList<StopwatchConfig> {
        val list = mutableListOf<StopwatchConfig>()
        // Ids run 1 to 5 and i - 1 indexes the color arrays, so Colors.runningColors and
        // Colors.pauseColors need at least five entries. Only stopwatch 1 starts enabled.
        for (i in 1..5) {
            list.add(
                StopwatchConfig(
                    id = i,
                    title = "Stopwatch $i",
                    enabled = i == 1,
                    runColor = Color.parseColor(Colors.runningColors[i - 1]),
                    pauseColor = Color.parseColor(Colors.pauseColors[i - 1]),
                    textColor = Color.WHITE,
                    size = 30,
                    showMilliseconds = true,
                    false,
                    false,
                    -1,
                    -1,
                    DEFAULT_COUNTDOWN
                )
            )
        }
        return list
    }

    private fun getDefaultNotifications(): MutableList<NotificationStopwatch> {
        return (1..5).map {
            // Each default notification gets the same id as its NotificationState. Only
            // notification 1 is enabled, and every state starts at "00:00".
            NotificationStopwatch(it, "Notification $it", it == 1, NotificationState(it, false, "00:00"))
        }.toMutableList()
    }
}
