/*
 * Forwards a JSON string to MQTTService's log topic and lets any publish failure propagate.
 */
package com.lorvato.log;

import com.lorvato.mqtt.MQTTService;

public class RedHareLogger {

    public static void log(String dataInJson) throws Exception {

        MQTTService.getInstance().publishForLog(dataInJson);

    }

}
