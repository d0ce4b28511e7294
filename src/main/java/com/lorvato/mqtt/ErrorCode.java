/*
 * Code and description pair for MQTT and verification outcomes, with constants for the known
 * codes. Instances are built directly or parsed from JSON through ConfigManager's shared Gson.
 * When the connection is finally lost, MQTTService serializes one into an ack package under
 * ERROR_CODE_KEY.
 */
package com.lorvato.mqtt;

import com.lorvato.config.ConfigManager;

import org.apache.log4j.Logger;

public class ErrorCode {

    /**
     * Key under which a JSON-serialized ErrorCode is stored in package content.
     */
    public static final String ERROR_CODE_KEY = "error_code";

    public static final int MQTT_DISCONNECTED_CODE = -40;
    public static final String MQTT_DISCONNECTED_DESCRIPTION = "MQTT客户端链接断开";


    public static final int NOT_CONTAIN_FIELDS_CODE = -1;
    public static final int INVALID_SECRET_KEY_CODE = -5;
    public static final int UNREGISTERED_APP_CODE = -9;

    public static final int VERIFY_SUCCESS_CODE = 0;


    public static final String NOT_CONTAIN_FIELDS_DESCRIPTION = "不包含待验证字段";
    public static final String INVALID_SECRET_KEY_DESCRIPTION = "非法秘钥";
    public static final String UNREGISTERED_APP_DESCRIPTION = "未注册APP";
    public static final String VERIFY_SUCCESS_DESCRIPTION = "校验成功";

    private static Logger logger = Logger.getLogger(ErrorCode.class);

    /**
     * Returns null instead of throwing when Gson cannot parse the input, so callers must check for
     * null; fields absent from the JSON keep their defaults, 0 and null.
     */
    public static ErrorCode createInstance(String json) {
        ErrorCode errorCode = null;
        try {
            errorCode = ConfigManager.getInstance().getGson().fromJson(json, ErrorCode.class);
        } catch (Exception e) {
            logger.fatal("解析失败", e);
        }
        return errorCode;

    }


    private int code;
    private String description;

    /**
     * No-argument constructor that Gson can use when parsing in createInstance.
     */
    public ErrorCode() {
    }

    public ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }


    @Override
    public String toString() {
        return "ErrorCode{" +
            "code=" + code +
            ", description='" + description + '\'' +
            '}';
    }
}
