/*
 * Holds one log entry's envelope: level, module, device and member ids, environments, version,
 * address and package, with the entry's details in a nested LogContent. Like LogContent it has
 * only setters, so Gson reads the fields by reflection and by default omits any that are left
 * null.
 */
package com.lorvato.xlsdk.log;

/**
 * One remote log message, published as JSON on the log topic; Gson writes the fields by name.
 */
public class LogMessage {
    private String level;
    private String module;
    private String deviceId;
    private String memberId;
    private String environment;
    private String serverEnv;
    private String version;
    private String ip;
    private String packageName;
    /**
     * Serialized as a nested JSON object under the key content, not as text.
     */
    private LogContent content;

    public void setLevel(String level) {
        this.level = level;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setServerEnv(String serverEnv) {
        this.serverEnv = serverEnv;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setContent(LogContent content) {
        this.content = content;
    }
}
