/*
 * Eagerly created singleton that sends outgoing packages. deliver copies packageName, signature
 * and secretKey from ConfigManager's user properties into the package meta as extras, serializes
 * the package to JSON, and hands it to the MQTTService singleton, which publishes it on the
 * upstream topic. MQTTService must already be initialised; otherwise publish throws and deliver
 * reports failure.
 */
package com.lorvato.express;

import com.lorvato.config.ConfigManager;
import com.lorvato.ds.PackageMeta;
import com.lorvato.ds.RedHarePackage;
import com.lorvato.mqtt.MQTTService;

import java.util.Properties;

import org.apache.log4j.Logger;

public class RedHareExpressManager {

    private static Logger logger = Logger.getLogger(RedHareExpressManager.class);

    /**
     * Built when the class loads, so the private constructor and its init run once.
     */
    private static RedHareExpressManager ourInstance = new RedHareExpressManager();

    private Expressable expressable = null;

    private RedHareExpressManager() {
        init();
    }

    public static RedHareExpressManager getInstance() {
        return ourInstance;
    }

    private void init() {
        initMQRedHare();
    }

    private void initMQRedHare() {

    }


    /**
     * Returns 1 once publish returns, and -1 for a null package, a package without meta or any
     * publish exception; failures are logged, never thrown.
     */
    public int deliver(RedHarePackage redHarePackage) {

        if(redHarePackage==null || redHarePackage.getPackageMeta()==null){
            return -1;
        }

        PackageMeta packageMeta = redHarePackage.getPackageMeta();
        Properties properties = ConfigManager.getInstance().getUserProperties();
        String packageName = properties.getProperty("packageName");
        String signature = properties.getProperty("signature");
        String secretKey = properties.getProperty("secretKey");
        packageMeta.putExtra("packageName",packageName);
        packageMeta.putExtra("secretKey",secretKey);
        packageMeta.putExtra("signature",signature);
        // The meta is written back before toJson so that the serialized JSON includes the three
        // extras.
        redHarePackage.setPackageMeta(packageMeta);
        String messageContentJson = redHarePackage.toJson();
        int ret = 1;
        //向MQTT提交
        try {
            // publish sends at QoS 0 to upstream_topic plus up_hixiaole_second_topic and first
            // runs the reconnect loop if the client is down, so this call can block for several
            // seconds before it fails.
            MQTTService.getInstance().publish(messageContentJson);

        }catch (Exception e){
            e.printStackTrace();
            logger.fatal("数据包发送异常",e);
            ret = -1;

        }

        return ret;

    }


}
