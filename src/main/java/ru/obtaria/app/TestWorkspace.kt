package ru.obtaria.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

class TestWorkspace(context: Context) {
    private val storage = context.getSharedPreferences("test_workspace", Context.MODE_PRIVATE)
    var revision by mutableIntStateOf(0)
        private set
    private val data = JSONObject(storage.getString("workspace", "{}") ?: "{}")
    fun rows(key: String) = data.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
    fun save(key: String, rows: List<JSONObject>) {
        data.put(key, JSONArray(rows))
        storage.edit().putString("workspace", data.toString()).apply()
        revision++
    }
    fun mode(city: String) = data.optJSONObject("modes")?.optString(city, "manual") ?: "manual"
    fun mode(city: String, mode: String) {
        data.put("modes", (data.optJSONObject("modes") ?: JSONObject()).put(city, mode))
        storage.edit().putString("workspace", data.toString()).apply()
        revision++
    }
}
