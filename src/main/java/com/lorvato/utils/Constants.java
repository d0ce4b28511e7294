/*
 * Loads the MQTT broker settings for three deployments once, when ConfigManager is first used,
 * into a read-only map keyed by deployment name. Each resource is read through load. load gives
 * null both for a missing resource and for one that fails to parse, so callers see the deployment
 * as absent in either case.
 */
package com.lorvato.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Constants {

    private static Logger logger = Logger.getLogger(Constants.class);

    public static class ConfigManager {

        /**
         * Broker settings per deployment ("alpha", "beta", "release"), read once from the class
         * path resources mqtt-config/&lt;deployment&gt;_mqtt.xml (Properties XML, the format
         * com.lorvato.config.ConfigManager.main reads). A deployment without a resource is absent.
         */
        public static final Map<String, Properties> DEPLOYMENT_PROPERTIES_MAP;

        static {
            // Built in a local map and wrapped only once complete, so the final field is never
            // seen half-filled and cannot be changed later.
            Map<String, Properties> map = new HashMap<>();
            for (String deployment : new String[]{"alpha", "beta", "release"}) {
                Properties properties = load("mqtt-config/" + deployment + "_mqtt.xml");
                if (properties != null) {
                    map.put(deployment, properties);
                }
            }
            DEPLOYMENT_PROPERTIES_MAP = Collections.unmodifiableMap(map);
        }

        private static Properties load(String path) {
            InputStream in = Constants.class.getClassLoader().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            try {
                Properties properties = new Properties();
                properties.loadFromXML(in);
                return properties;
            } catch (IOException e) {
                logger.fatal("读取MQTT配置失败: " + path, e);
                return null;
            } finally {
                // The stream is closed whether parsing succeeded or not; a failure to close is
                // dropped because the result is already decided.
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
