/*
 * Singleton wrapper around a Paho MqttClient that connects over TLS using one embedded CA
 * certificate, subscribes to a single downstream topic, and publishes JSON strings either upstream
 * or to a log topic. init must run once before any publish: it reads deviceId, then builds the
 * client id, socket factory, topic filter and connect options, and finally creates the client and
 * connects. Incoming messages become RedHarePackage objects that are passed to ProcessorManager.
 * On connection loss, or when a publish finds the client disconnected, connect retries up to a
 * threshold; if that fails it disconnects and hands ProcessorManager an ack package carrying an
 * error code.
 */
package com.lorvato.mqtt;

import com.lorvato.config.ConfigManager;
import com.lorvato.ds.PackageContent;
import com.lorvato.ds.PackageMeta;
import com.lorvato.ds.RedHarePackage;
import com.lorvato.express.MacSignature;
import com.lorvato.process.ProcessorManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTService {

    private static Logger logger = Logger.getLogger(MQTTService.class);

    private static MQTTService instance = new MQTTService();
    /**
     * Stays null until initMqttClient runs; the publish methods test it to detect a missing init,
     * and init tests it to reject a second call.
     */
    private MqttClient mqttClient = null;
    private String broker;
    private String clientId;
    private SocketFactory socketFactory;
    private MqttConnectOptions connectOptions;
    private String[] topicFilters;
    /**
     * One QoS entry per topic filter, because Paho's subscribe pairs the two arrays by index; keep
     * it the same length as topicFilters.
     */
    private int[] qos = {0};
    private MqttCallback mqttCallback = null;


    private MQTTService() {
        initMqttCallback();
    }

    public static MQTTService getInstance() {
        return instance;
    }

    private void initMqttCallback() {
        mqttCallback = new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                // Passing the cause puts its text into the error description; the boolean result
                // is ignored because connect reports a final failure itself.
                connect(throwable);

            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                // Decoded as UTF-8, the charset publish uses to encode.
                String json = new String(mqttMessage.getPayload(), Charset.forName("UTF-8"));
                RedHarePackage redHarePackage = RedHarePackage.createInstance(json);
                // Runs synchronously inside the callback, so a slow processor delays the handling
                // of later messages.
                ProcessorManager.getInstance().process(redHarePackage);

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

            }
        };
    }

    public void init() throws Exception {
        // The guard only trips once a client object exists, so it stops a second init from
        // replacing a live client.
        if (mqttClient != null) {
            throw new Exception("重复初始化MQTTService");
        }
        Properties properties = ConfigManager.getInstance().getUserProperties();
        // deviceId becomes the part of the client id after "@@@" in doInit.
        String deviceId = properties.getProperty("deviceId");
        doInit(deviceId);
    }

    public void publish(String msgContentJson) throws Exception {
        if (mqttClient == null) {
            throw new Exception("没有初始化MQTT链接!");
        }
        MqttMessage message = new MqttMessage(msgContentJson.getBytes(Charset.forName("UTF-8")));
        // QoS 0 means at-most-once delivery, so a return from publish does not show that the
        // broker received the message.
        message.setQos(0);
        Properties mqttConfigProperties =
            ConfigManager.getInstance().getMqttConfigProperties();
        String upstreamTopic = mqttConfigProperties.getProperty("upstream_topic");
        String upSecondTopic = mqttConfigProperties.getProperty("up_hixiaole_second_topic");
        // The topic is plain concatenation: "base/" and "up" give "base/up", and a missing key
        // adds the text "null".
        String topic = upstreamTopic + upSecondTopic;
        doPublish(topic, message);
    }

    /**
     * Same steps as publish, but the topic is log_topic plus log_second_topic.
     */
    public void publishForLog(String msgContentJson) throws Exception {
        if (mqttClient == null) {
            throw new Exception("没有初始化MQTT链接!");
        }
        MqttMessage message = new MqttMessage(msgContentJson.getBytes(Charset.forName("UTF-8")));
        message.setQos(0);
        Properties mqttConfigProperties =
            ConfigManager.getInstance().getMqttConfigProperties();
        String upstreamTopic = mqttConfigProperties.getProperty("log_topic");
        String upSecondTopic = mqttConfigProperties.getProperty("log_second_topic");
        String topic = upstreamTopic + upSecondTopic;
        doPublish(topic, message);
    }

    private void doPublish(String topic, MqttMessage message) throws Exception {
        // A disconnected client triggers the blocking retry loop in connect; with the default
        // threshold of 10 it sleeps at least ten seconds before giving up.
        if (!mqttClient.isConnected()) {
            if (!connect(null)) {
                // By this point connect has already disconnected the client and sent the
                // lost-connection ack package.
                throw new Exception("消息发送失败!");
            }
        }

        mqttClient.publish(topic, message);
    }

    private void doInit(String deviceId) throws Exception {
        Properties mqttConfigProperties =
            ConfigManager.getInstance().getMqttConfigProperties();
        broker = mqttConfigProperties.getProperty("ssl_broker");
        String groupId = mqttConfigProperties.getProperty("group_id");
        // Example: group_id "G" and deviceId "d1" give "G@@@d1".
        clientId = groupId + "@@@" + deviceId;
        // The client id and socket factory must exist before initConnectOptions reads them, and
        // topicFilters must be set before initMqttClient subscribes, which fixes this call order.
        socketFactory = loadSSLSocket();
        //初始化topic
        initTopicFilters(mqttConfigProperties);
        //初始化链接配置
        initConnectOptions(mqttConfigProperties);
        //初始化MQTTClient
        initMqttClient();
    }

    private void initTopicFilters(Properties mqttConfigProperties) {
        String downHixiaoleSecondTopic =
            mqttConfigProperties.getProperty("down_hixiaole_second_topic");
        String downstreamTopic = mqttConfigProperties.getProperty("downstream_topic");
        // Concatenated the same way as the upstream topic, which gives exactly one subscription
        // filter.
        topicFilters = new String[]{downstreamTopic + downHixiaoleSecondTopic};

    }

    private void initMqttClient() throws MqttException {
        // Memory persistence keeps in-flight state only in memory, so it is lost on restart.
        MemoryPersistence persistence = new MemoryPersistence();
        mqttClient = new MqttClient(broker, clientId, persistence);
        //链接
        doConnect();

    }

    private void doConnect() throws MqttException {
        // The callback is set before connecting so that messages and losses arriving right after
        // connect are handled.
        mqttClient.setCallback(mqttCallback);
        mqttClient.connect(connectOptions);
        // Resubscribes on every call, so each retry in connect restores the subscription as well
        // as the link.
        mqttClient.subscribe(topicFilters, qos);
    }

    private void initConnectOptions(Properties mqttConfigProperties) throws Exception {
        connectOptions = new MqttConnectOptions();
        String acessKey = mqttConfigProperties.getProperty("access_key");// AccessKey
        String secretKey = mqttConfigProperties.getProperty("secret_key");// SecretKey
        // Only the text before the first "@@@" is signed, so "G@@@d1" signs "G", keyed with
        // secret_key.
        String sign = MacSignature.macSignature(clientId.split("@@@")[0], secretKey);// 使用签名工具计算签名
        connectOptions.setUserName(acessKey);
        connectOptions.setServerURIs(new String[]{broker});
        connectOptions.setPassword(sign.toCharArray());
        // A persistent session asks the broker to keep this client id's session state across
        // reconnects.
        connectOptions.setCleanSession(false);
        // The keep-alive interval is in seconds, so the broker expects traffic at least every 100
        // s.
        connectOptions.setKeepAliveInterval(100);
        if (broker.startsWith("ssl://")) connectOptions.setSocketFactory(socketFactory);
    }

    private SSLSocketFactory loadSSLSocket() throws Exception {
        String ca = "-----BEGIN CERTIFICATE-----\n"
            + "MIIEaTCCA1GgAwIBAgILBAAAAAABRE7wQkcwDQYJKoZIhvcNAQELBQAwVzELMAkG\n"
            + "A1UEBhMCQkUxGTAXBgNVBAoTEEdsb2JhbFNpZ24gbnYtc2ExEDAOBgNVBAsTB1Jv\n"
            + "b3QgQ0ExGzAZBgNVBAMTEkdsb2JhbFNpZ24gUm9vdCBDQTAeFw0xNDAyMjAxMDAw\n"
            + "MDBaFw0yNDAyMjAxMDAwMDBaMGYxCzAJBgNVBAYTAkJFMRkwFwYDVQQKExBHbG9i\n"
            + "YWxTaWduIG52LXNhMTwwOgYDVQQDEzNHbG9iYWxTaWduIE9yZ2FuaXphdGlvbiBW\n"
            + "YWxpZGF0aW9uIENBIC0gU0hBMjU2IC0gRzIwggEiMA0GCSqGSIb3DQEBAQUAA4IB\n"
            + "DwAwggEKAoIBAQDHDmw/I5N/zHClnSDDDlM/fsBOwphJykfVI+8DNIV0yKMCLkZc\n"
            + "C33JiJ1Pi/D4nGyMVTXbv/Kz6vvjVudKRtkTIso21ZvBqOOWQ5PyDLzm+ebomchj\n"
            + "SHh/VzZpGhkdWtHUfcKc1H/hgBKueuqI6lfYygoKOhJJomIZeg0k9zfrtHOSewUj\n"
            + "mxK1zusp36QUArkBpdSmnENkiN74fv7j9R7l/tyjqORmMdlMJekYuYlZCa7pnRxt\n"
            + "Nw9KHjUgKOKv1CGLAcRFrW4rY6uSa2EKTSDtc7p8zv4WtdufgPDWi2zZCHlKT3hl\n"
            + "2pK8vjX5s8T5J4BO/5ZS5gIg4Qdz6V0rvbLxAgMBAAGjggElMIIBITAOBgNVHQ8B\n"
            + "Af8EBAMCAQYwEgYDVR0TAQH/BAgwBgEB/wIBADAdBgNVHQ4EFgQUlt5h8b0cFilT\n"
            + "HMDMfTuDAEDmGnwwRwYDVR0gBEAwPjA8BgRVHSAAMDQwMgYIKwYBBQUHAgEWJmh0\n"
            + "dHBzOi8vd3d3Lmdsb2JhbHNpZ24uY29tL3JlcG9zaXRvcnkvMDMGA1UdHwQsMCow\n"
            + "KKAmoCSGImh0dHA6Ly9jcmwuZ2xvYmFsc2lnbi5uZXQvcm9vdC5jcmwwPQYIKwYB\n"
            + "BQUHAQEEMTAvMC0GCCsGAQUFBzABhiFodHRwOi8vb2NzcC5nbG9iYWxzaWduLmNv\n"
            + "bS9yb290cjEwHwYDVR0jBBgwFoAUYHtmGkUNl8qJUC99BM00qP/8/UswDQYJKoZI\n"
            + "hvcNAQELBQADggEBAEYq7l69rgFgNzERhnF0tkZJyBAW/i9iIxerH4f4gu3K3w4s\n"
            + "32R1juUYcqeMOovJrKV3UPfvnqTgoI8UV6MqX+x+bRDmuo2wCId2Dkyy2VG7EQLy\n"
            + "XN0cvfNVlg/UBsD84iOKJHDTu/B5GqdhcIOKrwbFINihY9Bsrk8y1658GEV1BSl3\n"
            + "30JAZGSGvip2CTFvHST0mdCF/vIhCPnG9vHQWe3WVjwIKANnuvD58ZAWR65n5ryA\n"
            + "SOlCdjSXVWkkDoPWoC209fN5ikkodBpBocLTJIg1MGCUF7ThBCIxPTsvFwayuJ2G\n"
            + "K1pp74P1S8SqtCr4fKGxhZSM9AyHDPSsQPhZSZg=\n"
            + "-----END CERTIFICATE-----\n"
            + "\n";//预置的ca证书

        // The embedded PEM text is parsed as one X.509 certificate, and the stream is closed in
        // finally even if parsing fails.
        InputStream caInput = new ByteArrayInputStream(ca.getBytes(Charset.forName("UTF-8")));

        Certificate cert = null;//mqtt的证书

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try {
            cert = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty key store that holds only this certificate, so the
        // trust manager accepts only servers whose chain leads to it, not the JVM's default CAs.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", cert);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Requests a TLS 1.2 context; no key managers are passed, so no client certificate is
        // presented.
        SSLContext sslContext = SSLContext.getInstance("TLSV1.2");
        sslContext.init(null, tmf.getTrustManagers(), null);

        return sslContext.getSocketFactory();
    }

    private void deliverConnectionLostPackage(Throwable throwable) {
        RedHarePackage redHarePackage = new RedHarePackage();
        PackageMeta packageMeta = new PackageMeta();
        packageMeta.setPackageType("ack");
        PackageContent pc = new PackageContent();
        // Stays empty when there is no cause, as when doPublish calls connect(null), so the
        // description then ends with a tab.
        String exceptStr = "";
        if (throwable != null) {
            exceptStr = throwable.toString();
        }
        ErrorCode errorCode = new ErrorCode(ErrorCode.MQTT_DISCONNECTED_CODE,
            ErrorCode.MQTT_DISCONNECTED_DESCRIPTION + "\t" + exceptStr);
        // The error code is serialized with the shared Gson and stored as a JSON string.
        pc.put(ErrorCode.ERROR_CODE_KEY,
            ConfigManager.getInstance().getGson().toJson(errorCode));
        redHarePackage.add(pc);
        redHarePackage.setPackageMeta(packageMeta);
        // Delivered locally to ProcessorManager rather than over MQTT, since the link is down.
        ProcessorManager.getInstance().process(redHarePackage);
    }


    private boolean connect(Throwable throwable) {
        Properties properties = ConfigManager.getInstance().getUserProperties();
        // Defaults to 10 attempts unless reconnect_threshold is present; a non-numeric value
        // throws NumberFormatException out of connect.
        int reconnectThreshold = 10;
        if (properties.containsKey("reconnect_threshold")) {
            reconnectThreshold = Integer.parseInt(properties.getProperty("reconnect_threshold"));
        }
        int count = 0;
        // Each pass calls doConnect, sleeps one second and counts, stopping once connected or
        // after reconnectThreshold attempts; a threshold of 3 allows at most three connects, and 0
        // or less allows none.
        while (!mqttClient.isConnected()) {
            if (count < reconnectThreshold) {
                try {
                    doConnect();
                } catch (MqttException e) {
                    logger.fatal("MQTT服务连接异常", e);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.fatal("MQTT服务断开", e);
                }
                count++;
            } else {
                break;
            }
        }
        // Also returns true straight away when the client was already connected on entry.
        if (mqttClient.isConnected()) {
            return true;
        }
        try {
            // Disconnect failures are only logged, so the lost-connection package is still sent.
            mqttClient.disconnect();
        } catch (MqttException e) {
            logger.fatal("断开mqtt链接异常", e);
        }
        // ProcessorManager learns of the final loss through an ack package carrying
        // MQTT_DISCONNECTED_CODE.
        this.deliverConnectionLostPackage(throwable);
        logger.fatal("链接彻底断开!");
        return false;

    }

}
