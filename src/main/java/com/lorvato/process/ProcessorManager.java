package com.lorvato.process;

import com.lorvato.config.ConfigManager;
import com.lorvato.ds.RedHarePackage;

import org.apache.log4j.Logger;

/**
 * 业务执行控制器: hands every received package to the processor named by the user property
 * "processor". ConfigManager.init must have run before init.
 */
public class ProcessorManager {

    private static Logger logger = Logger.getLogger(ProcessorManager.class);

    private static ProcessorManager ourInstance = new ProcessorManager();

    private volatile Processor processor;

    public static ProcessorManager getInstance() {
        return ourInstance;
    }

    private ProcessorManager() {
    }

    public void init() throws Exception {
        String className = ConfigManager.getInstance().getUserProperties().getProperty("processor");
        if (className == null || className.isEmpty()) {
            throw new Exception("没有配置processor!");
        }
        processor = (Processor) Class.forName(className).newInstance();
    }

    /**
     * Runs on the MQTT thread. A null package (unparseable JSON) or a package before init is
     * dropped; a processor failure is logged, never thrown.
     */
    public void process(RedHarePackage redHarePackage) {
        Processor p = processor;
        if (redHarePackage == null || p == null) {
            logger.fatal("丢弃数据包: " + (p == null ? "ProcessorManager未初始化" : "空包"));
            return;
        }
        try {
            p.process(redHarePackage);
        } catch (Exception e) {
            logger.fatal("处理数据包失败", e);
        }
    }
}
