/*
 * Stand-in for the voice SDK's cloud dialog service (the "dispatcher" behind the MQTT broker).
 * It reads each request the app publishes on the upstream topic and answers on the downstream
 * topic. Holding no valid app key, it never serves a dialog: every request gets the refusing ack
 * (packageType "ack", error_code -5 "非法秘钥"), or -1 "不包含待验证字段" when the request carries no
 * secretKey. Topics come from the app's broker settings (mqtt-config/<deployment>_mqtt.xml).
 *
 * main starts an embedded broker (moquette) at the address of the shipped "release" settings
 * (tcp://127.0.0.1:1883) unless one already answers there, then the service.
 */
package com.lorvato.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class DialogService implements MqttCallback {
    private final MqttClient mClient;
    private final String mUpTopic;
    private final String mDownTopic;
    private final ExecutorService mReplier = Executors.newSingleThreadExecutor();

    private DialogService(String brokerUri, Properties mqttConfig) throws MqttException {
        mUpTopic = mqttConfig.getProperty("upstream_topic") + mqttConfig.getProperty("up_hixiaole_second_topic");
        mDownTopic = mqttConfig.getProperty("downstream_topic") + mqttConfig.getProperty("down_hixiaole_second_topic");
        mClient = new MqttClient(brokerUri, "lorvato-dialog-" + UUID.randomUUID(), new MemoryPersistence());
        mClient.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        mClient.connect(options);
        mClient.subscribe(mUpTopic, 0);
    }

    /** Connects to the broker and answers every request on the topics of mqttConfig. */
    public static DialogService start(String brokerUri, Properties mqttConfig) throws MqttException {
        return new DialogService(brokerUri, mqttConfig);
    }

    public void stop() {
        try {
            mClient.disconnect();
            mClient.close();
        } catch (MqttException ignored) {
        }
        mReplier.shutdown();
    }

    /** An in-memory MQTT broker (anonymous logins) on host:port. */
    public static Server startBroker(String host, int port) throws Exception {
        Properties props = new Properties();
        props.setProperty("host", host);
        props.setProperty("port", String.valueOf(port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(props);
        return broker;
    }

    /** Answers on its own thread: Paho's blocking publish cannot complete inside its callback. */
    @Override
    public void messageArrived(final String topic, final MqttMessage message) {
        mReplier.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject request = JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject();
                    mClient.publish(mDownTopic, answer(request).toString().getBytes(StandardCharsets.UTF_8), 0, false);
                } catch (Exception e) {
                    System.err.println("DialogService: bad request on " + topic + ": " + e);
                }
            }
        });
    }

    /** The ack for one request: the key check, which no key passes here. */
    static JsonObject answer(JsonObject request) {
        JsonObject meta = request.has("packageMeta") ? request.getAsJsonObject("packageMeta") : new JsonObject();
        JsonObject extras = meta.has("extraMap") ? meta.getAsJsonObject("extraMap") : new JsonObject();
        JsonElement key = extras.get("secretKey");
        boolean hasKey = key != null && !key.isJsonNull() && !key.getAsString().isEmpty();
        JsonObject error = new JsonObject();
        error.addProperty("code", hasKey ? -5 : -1);
        error.addProperty("description", hasKey ? "非法秘钥" : "不包含待验证字段");

        JsonObject ackMeta = new JsonObject();
        for (String field : new String[]{"clientType", "clientId", "deviceId", "protocolVersion", "userId"}) {
            if (meta.has(field)) {
                ackMeta.add(field, meta.get(field));
            }
        }
        ackMeta.addProperty("packageUUID", UUID.randomUUID().toString());
        ackMeta.addProperty("priority", 1);
        ackMeta.addProperty("createdTimestamp", System.currentTimeMillis());
        ackMeta.addProperty("packageType", "ack");
        JsonObject content = new JsonObject();
        content.addProperty("error_code", error.toString());
        if (meta.has("packageUUID")) {
            content.add("ack_package_uuid", meta.get("packageUUID"));
        }
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject ack = new JsonObject();
        ack.add("packageMeta", ackMeta);
        ack.add("from", end("dispatcher"));
        ack.add("to", end("frontend"));
        ack.add("packageContentList", contents);
        return ack;
    }

    private static JsonObject end(String name) {
        JsonObject end = new JsonObject();
        end.addProperty("endName", name);
        return end;
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.err.println("DialogService: connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = DialogService.class.getClassLoader().getResourceAsStream("mqtt-config/release_mqtt.xml")) {
            config.loadFromXML(in);
        }
        String broker = config.getProperty("ssl_broker");
        URI uri = URI.create(broker);
        boolean running;
        try (Socket probe = new Socket(uri.getHost(), uri.getPort())) {
            running = true;
        } catch (Exception e) {
            running = false;
        }
        if (!running) {
            startBroker(uri.getHost(), uri.getPort());
            System.out.println("DialogService: broker on " + broker);
        }
        start(broker, config);
        System.out.println("DialogService: answering on " + broker);
        Thread.currentThread().join();
    }
}
