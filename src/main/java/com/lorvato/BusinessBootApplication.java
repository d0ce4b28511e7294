/*
 * Boots the application by bringing up four process-wide singletons in a fixed order:
 * configuration, the processor manager, the MQTT service and the message bus manager. It keeps a
 * reference to each one. Configuration comes first, so it is loaded before the other managers
 * start.
 */
package com.lorvato;

import com.lorvato.config.ConfigManager;
import com.lorvato.express.RedHareExpressManager;
import com.lorvato.mqtt.MQTTService;
import com.lorvato.process.ProcessorManager;

import java.util.Properties;

import org.apache.log4j.Logger;

public class BusinessBootApplication {

    private static Logger logger = Logger.getLogger(BusinessBootApplication.class);

    private ConfigManager configManager;
    private MQTTService mqttService;
    private ProcessorManager processorManager;
    private RedHareExpressManager redHareExpressManager;

    /**
     * Any exception from the start-up sequence propagates out of the constructor, so a failed step
     * skips the steps after it and leaves no usable instance.
     */
    public BusinessBootApplication(String deployEnvironment, Properties userProperties) throws Exception {
        this.init(deployEnvironment, userProperties);
    }

    private void init(String deployEnvironment, Properties userProperties) throws Exception {
        //初始化共用配置文件
        ConfigManager.getInstance().init(deployEnvironment, userProperties);
        this.configManager = ConfigManager.getInstance();
        logger.info("初始化ConfigManager OK !");
        //初始化业务执行控制器

        ProcessorManager.getInstance().init();
        this.processorManager = ProcessorManager.getInstance();
        logger.info("初始化ProcessorManager OK !");
        System.out.println("初始化ProcessorManager OK !");
        //初始化MQTT服务
        MQTTService.getInstance().init();
        this.mqttService = MQTTService.getInstance();
        logger.info("初始化MQTTService OK !");
        System.out.println("初始化MQTTService OK !");
        //初始化红尾鹞消息总线
        RedHareExpressManager.getInstance();
        this.redHareExpressManager = RedHareExpressManager.getInstance();
        logger.info("初始化RedHareExpressManager OK !");
    }

}
