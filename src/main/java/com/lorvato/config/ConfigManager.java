/*
 * Holds process-wide configuration in one eagerly created singleton: the caller's user properties,
 * the MQTT properties picked from a table keyed by deployment name, and one shared Gson instance
 * that the package classes use for JSON conversion. init must run before the property getters
 * return anything but null.
 */
package com.lorvato.config;

import com.lorvato.utils.Constants;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 配置管理器
 */
public class ConfigManager {
    private static Logger logger = Logger.getLogger(ConfigManager.class);

    private static ConfigManager ourInstance = new ConfigManager();

    private Properties mqttConfigProperties;
    private Properties userProperties;

    //gson公用
    private Gson gson = new Gson();

    /**
     * Since ourInstance is built when the class loads, every caller gets that same object and the
     * null branch is not reached in normal use.
     */
    public static ConfigManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new ConfigManager();
        }
        return ourInstance;
    }

    private ConfigManager() {
    }

    /**
     * Only the first call with non-null userProperties and a known deployment takes effect, and
     * later calls are ignored. Otherwise the guard stays open and the next call runs again.
     */
    public void init(String deployment, Properties userProperties) throws IOException {
        if (this.userProperties == null || this.mqttConfigProperties == null) {
            this.userProperties = userProperties;
            //初始化MQTT配置
            this.initMqttConfigProperties(deployment);
            System.out.println(mqttConfigProperties.toString());
        }
    }

    /**
     * Looks the deployment name up in the constant table; an unknown name yields null, which
     * leaves the guard in init open.
     */
    private void initMqttConfigProperties(String deployment) throws IOException {
        mqttConfigProperties = Constants.ConfigManager.DEPLOYMENT_PROPERTIES_MAP.get(deployment);
    }

    public Gson getGson() {
        return gson;
    }

    public Properties getMqttConfigProperties() {
        return mqttConfigProperties;
    }

    public Properties getUserProperties() {
        return userProperties;
    }

    /**
     * Standalone check that loads an XML properties file from the classpath, resolving the
     * resource URL to a file on disk, and prints its entries.
     */
    public static void main(String[] args) throws IOException {
        String path = "mqtt-config/alpha_mqtt.xml";
        URL url = ClassLoader.getSystemResource(path);
        File tmp = FileUtils.toFile(url);
        String absPath = tmp.getAbsolutePath();
        Properties properties = new Properties();
        properties.loadFromXML(new FileInputStream(absPath));
        System.out.println(properties);
    }
}
