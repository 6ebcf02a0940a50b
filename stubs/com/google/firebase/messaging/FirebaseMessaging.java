// Stand-in for Firebase Cloud Messaging: it needs Google Play services on the device, which can't be had here.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() { return instance; }

    /**
     * Only records the topic locally; Firebase also registers it with its server.
     */
    public void subscribeToTopic(String topic) { topics.add(topic); }

    public void unsubscribeFromTopic(String topic) { topics.remove(topic); }

    /** The topics subscribed to now. */
    public Set<String> getTopics() { return topics; }
}
