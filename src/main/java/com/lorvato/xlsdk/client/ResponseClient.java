package com.lorvato.xlsdk.client;

import com.lorvato.ds.RedHarePackage;
import com.lorvato.process.Processor;

import org.apache.log4j.Logger;

/**
 * The processor XLManager names by string: passes each reply on to CustomerClient. A reply
 * without packageMeta is dropped, since XLManager reads its package type.
 */
public class ResponseClient implements Processor {

    private static Logger logger = Logger.getLogger(ResponseClient.class);

    @Override
    public void process(RedHarePackage redHarePackage) {
        if (redHarePackage.getPackageMeta() == null) {
            logger.fatal("丢弃没有packageMeta的数据包: " + redHarePackage);
            return;
        }
        CustomerClient.getInstance().receive(redHarePackage);
    }
}
