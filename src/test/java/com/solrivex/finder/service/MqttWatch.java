/*
 * Connects one MQTT client per instance and records every message on the given topics, so a test
 * can wait for a matching message or keep publishing until a condition holds. close ends the
 * connection, which is why tests open it in try-with-resources.
 */
package com.solrivex.finder.service;

import static com.solrivex.finder.AppTest.waitUntil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** A plain MQTT client of the tests: watches topics and publishes as another device would. */
public class MqttWatch implements AutoCloseable {
    /**
     * Each entry is {topic, payload}; a copy-on-write list is used because the MQTT callback
     * thread adds while the test thread iterates.
     */
    public final List<String[]> seen = new CopyOnWriteArrayList<>();
    private final MqttClient client;

    public MqttWatch(String... topics) throws MqttException {
        // A nanoTime suffix keeps client ids distinct, since an MQTT broker drops an existing
        // connection when another connects with the same id.
        client = new MqttClient(com.solrivex.finder.AppTest.MQTT, "watch-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        for (String t : topics) client.subscribe(t, 1, (topic, m) -> seen.add(new String[]{topic, new String(m.getPayload())}));
    }

    /** Waits for a message on the topic whose JSON payload matches. */
    public JSONObject await(String topic, Predicate<JSONObject> match) {
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            for (String[] m : seen) {
                JSONObject o = JSON.parseObject(m[1]);
                // Every recorded payload is parsed before its topic is compared; the assignment
                // stores the match and ends the wait with true.
                if (m[0].equals(topic) && match.test(o)) return (found[0] = o) != null;
            }
            return false;
        });
        return found[0];
    }

    /** Publishes the payloads again every 300 ms (a subscriber may still be connecting) until done holds. */
    public void publishUntil(BooleanSupplier done, String topic, String... payloads) throws MqttException {
        // 50 rounds of 300 ms give the 15 s named in the failure message.
        for (int i = 0; i < 50; i++) {
            for (String p : payloads) client.publish(topic, p.getBytes(), 1, false);
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) {
                // The main looper is idled between checks so app code posted to it can react to
                // the published messages.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                if (done.getAsBoolean()) return;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("not done after 15 s");
    }

    @Override
    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}
