package dev.y5.stream;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the remote-access session token across restarts in the app's private preferences. An
 * empty string means no session.
 */
class SessionStore {
    private final SharedPreferences prefs;

    SessionStore(Context context) { prefs = context.getSharedPreferences("y5_session", Context.MODE_PRIVATE); }

    String get() { return prefs.getString("token", ""); }

    void set(String token) { prefs.edit().putString("token", token).apply(); }

    void clear() { prefs.edit().remove("token").apply(); }
}
