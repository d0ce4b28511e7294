/*
 * Carries the header of a message package: who sent it (client type, client id, device, user), the
 * protocol and client versions, priority, package type and free-form string extras. Each
 * constructor stamps a fresh random UUID and the current time, so every new instance, copies
 * included, is a distinct package. JSON conversion goes through the shared Gson from
 * ConfigManager, and fields missing from the input keep the defaults set here.
 */
package com.lorvato.ds;

import com.lorvato.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 包的元数据描述
 */
public class PackageMeta {
    //系别
    private String clientType = "robot";
    //客户端Id
    private String clientId;
    //设备ID
    private String deviceId;
    //协议版本
    private String protocolVersion = "v1.0";
    //包ID -- 创建包的时候自动生成
    private String packageUUID;
    //包服务等级
    private int priority = 1;
    //包的生成时间
    private long createdTimestamp;
    //包的类型
    private String packageType = "common";
    //用户ID
    private String userId;
    //拓展的一些参数
    private Map<String, String> extraMap = new HashMap<>();
    //客户端版本
    private String clientVersion;

    //包类型为ACK
    public static final String PACKAGE_TYPE_ACK = "ack";

    private static Logger logger = Logger.getLogger(PackageMeta.class);

    public PackageMeta() {
        this.createdTimestamp = System.currentTimeMillis();
        this.packageUUID = UUID.randomUUID().toString();
    }

    /**
     * Copies the sender identity, versions, priority and package type from another header. It
     * takes a new UUID and timestamp and starts with an empty extras map, so extras set on the
     * source are not carried over. A null argument throws NullPointerException.
     */
    public PackageMeta(PackageMeta packageMeta) {
        this.createdTimestamp = System.currentTimeMillis();
        this.packageUUID = UUID.randomUUID().toString();
        this.packageType = packageMeta.getPackageType();
        this.priority = packageMeta.getPriority();
        this.clientType = packageMeta.getClientType();
        this.clientId = packageMeta.getClientId();
        this.clientVersion = packageMeta.getClientVersion();
        this.deviceId = packageMeta.getDeviceId();
        this.userId = packageMeta.getUserId();
        this.protocolVersion = packageMeta.getProtocolVersion();
    }

    public PackageMeta(String userId) {
        this.userId = userId;
        this.createdTimestamp = System.currentTimeMillis();
        this.packageUUID = UUID.randomUUID().toString();
    }

    public PackageMeta(String clientType, String clientId) {
        this.createdTimestamp = System.currentTimeMillis();
        this.packageUUID = UUID.randomUUID().toString();
        this.clientType = clientType;
        this.clientId = clientId;
    }

    /**
     * The last argument is stored as clientType, and deviceId, clientId and userId stay null.
     */
    public PackageMeta(String clientVersion, String protocolVersion, int priority, String packageType, String terminalType) {
        this.createdTimestamp = System.currentTimeMillis();
        this.packageUUID = UUID.randomUUID().toString();
        this.clientVersion = clientVersion;
        this.protocolVersion = protocolVersion;
        this.priority = priority;
        this.packageType = packageType;
        this.clientType = terminalType;
    }

    /**
     * Returns null instead of throwing when the text cannot be parsed, after logging it. Fields
     * absent from the JSON keep the values the no-argument constructor gives them, including a
     * freshly generated UUID and timestamp.
     */
    public static PackageMeta fromJson(String json) {
        PackageMeta packageMeta = null;
        try {
            packageMeta = ConfigManager.getInstance().getGson().fromJson(json, PackageMeta.class);
        } catch (Exception e) {
            logger.fatal("创建PackageMeta对象失败, json[" + json + "]", e);
        }
        return packageMeta;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }


    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getPackageUUID() {
        return packageUUID;
    }


    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    /**
     * The map is recreated on demand because Gson sets it to null when the JSON carries an
     * explicit null for extraMap. A repeated key overwrites the earlier value.
     */
    public void putExtra(String key, String val) {
        if (this.extraMap == null) {
            this.extraMap = new HashMap<>();
        }
        this.extraMap.put(key, val);
    }

    /**
     * Returns null both for a missing key and when the map itself is null.
     */
    public String getExtra(String key) {
        return this.extraMap == null ? null : this.extraMap.get(key);
    }


    /**
     * Serializes every instance field, extras included. The static logger and the ack constant are
     * left out, and null fields are omitted under Gson's default settings.
     */
    public String toJson() {
        return ConfigManager.getInstance().getGson().toJson(this);
    }

    /**
     * Unlike toJson, this text leaves out extraMap.
     */
    @Override
    public String toString() {
        return "PackageMeta{" +
                "clientVersion='" + clientVersion + '\'' +
                ", clientType='" + clientType + '\'' +
                ", clientId='" + clientId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", protocolVersion='" + protocolVersion + '\'' +
                ", packageUUID='" + packageUUID + '\'' +
                ", priority=" + priority +
                ", createdTimestamp=" + createdTimestamp +
                ", packageType='" + packageType + '\'' +
                ", userId=" + userId +
                '}';
    }
}
