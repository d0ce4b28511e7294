/*
 * Builds outgoing packages in two ways. One reuses a given header's sender identity under new from
 * and to ends. The other builds a package from scratch for a user, taking the device and group ids
 * from the loaded configuration. None of the built packages carries content.
 */
package com.lorvato.ds;

import com.lorvato.config.ConfigManager;
import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class RedHarePackageHelper {

    private static Logger logger = Logger.getLogger(RedHarePackageHelper.class);

    /**
     * The header is copied rather than shared, so the result gets its own UUID and timestamp while
     * keeping the client, device, user, priority and type.
     */
    public static RedHarePackage createRedHarePackage(PackageMeta packageMeta, String fromEndName, String toEndName) {
        RedHarePackage redHarePackage = new RedHarePackage();
        PackageEnd from = new PackageEnd(fromEndName);
        PackageEnd to = new PackageEnd(toEndName);
        PackageMeta meta = new PackageMeta(packageMeta);
        redHarePackage.setFrom(from);
        redHarePackage.setTo(to);
        redHarePackage.setPackageMeta(meta);
        return redHarePackage;
    }


    /**
     * If the received package or its header is null, the resulting exception is logged and an
     * empty package with no header or ends is returned instead.
     */
    public static RedHarePackage createRedHarePackage(RedHarePackage recRedHarePackage, String fromEndName, String toEndName) {
        RedHarePackage redHarePackage = new RedHarePackage();
        try {
            redHarePackage = createRedHarePackage(recRedHarePackage.getPackageMeta(), fromEndName, toEndName);
        } catch (Exception e) {
            logger.fatal("创建数据包失败!", e);
        }
        return redHarePackage;
    }

    /**
     * Requires ConfigManager.init to have run with user and MQTT properties; otherwise the
     * property lookups throw NullPointerException. The ends are always frontend to dispatcher.
     */
    public static RedHarePackage createRedHarePackage(String userId) {

        //1.创建packageMeta
        PackageMeta packageMeta = new PackageMeta(userId);
        String deviceId = ConfigManager.getInstance().getUserProperties().getProperty("deviceId");
        String groupId = ConfigManager.getInstance().getMqttConfigProperties().getProperty("group_id");
        String clientId = generateClientId(deviceId, groupId);
        packageMeta.setClientId(clientId);
        packageMeta.setDeviceId(deviceId);
        //2.创建from
        PackageEnd from = new PackageEnd("frontend");
        //3.创建to
        PackageEnd to = new PackageEnd("dispatcher");
        RedHarePackage redHarePackage = new RedHarePackage();
        redHarePackage.setPackageMeta(packageMeta);
        redHarePackage.setFrom(from);
        redHarePackage.setTo(to);
        return redHarePackage;
    }

    public static String generateClientId(String deviceId, String groupId) {
        return groupId + "@@@" + deviceId;
    }

    /**
     * Demo that nests JSON strings inside a content entry, round-trips the package through JSON
     * and prints the inner value read back.
     */
    public static void main(String[] args) {
        PackageContent pc = new PackageContent();
        pc.put("sample", "value");
        String testJson = new Gson().toJson(pc);
        pc.put("json", testJson);
        String innerJson = new Gson().toJson(pc);
        pc.put("inner", innerJson);
        System.out.println(testJson);
        RedHarePackage redHarePackage = new RedHarePackage();
        redHarePackage.add(pc);
        String json = redHarePackage.toJson();
        System.out.println(json);

        RedHarePackage fromPackage = RedHarePackage.createInstance(json);
        String outJson = fromPackage.getPackageContentList().get(0).get("inner");
        System.out.println(outJson);

    }

}
