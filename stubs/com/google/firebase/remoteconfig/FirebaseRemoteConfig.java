// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfig: there is no remote side, so a
// fetch completes with nothing fetched and every getter answers the in-app default from the defaults resource
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>); a key with no default gives "", 0 or false.
// A test's own call may publish a value, as the console does (a campaign); activateFetched then brings it in.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> published = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized void setDefaults(int resourceId) {
        XmlResourceParser parser = FirebaseApp.getApplicationContext().getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    defaults.put(key, value);
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad remote config defaults resource", e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /** Publishes a remote value (null withdraws it); the app has it after its next fetch and activateFetched. */
    public synchronized void publish(String key, String value) {
        published.put(key, value);
    }

    public synchronized boolean activateFetched() {
        active.putAll(published);
        active.values().removeAll(Collections.singleton((String) null));
        boolean activated = !published.isEmpty();
        published.clear();
        return activated;
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public long getLong(String key) {
        String value = getString(key);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
