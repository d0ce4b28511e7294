/*
 * Models one message on the bus: a header (PackageMeta), source and destination ends, and an
 * ordered list of content entries. The list is created on the first add, so a package with no
 * content has a null list. getRecVal treats that null list as empty, and serialization leaves it
 * out. Instances are turned into and out of JSON with the shared Gson from ConfigManager.
 */
package com.lorvato.ds;

import com.lorvato.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 红尾鹞的数据封装
 */
public class RedHarePackage {

    private static final Logger logger = Logger.getLogger(RedHarePackage.class);

    //包的元信息
    private PackageMeta packageMeta;
    //来源模块名称
    private PackageEnd from;
    //去往的模块
    private PackageEnd to;
    //包的主体内容
    private List<PackageContent> packageContentList;

    public void add(PackageContent packageContent) {
        if (this.packageContentList == null) {
            this.packageContentList = new ArrayList<>();
        }
        this.packageContentList.add(packageContent);
    }

    /**
     * Appends the given list's elements in order; passing null throws NullPointerException from
     * ArrayList.addAll.
     */
    public void addAll(List<PackageContent> packageContentList) {
        if (this.packageContentList == null) {
            this.packageContentList = new ArrayList<>();
        }
        this.packageContentList.addAll(packageContentList);
    }

    /**
     * Logs and returns null when parsing fails, so callers must check the result.
     */
    public static RedHarePackage createInstance(String json) {
        RedHarePackage redHarePackage = null;
        try {
            redHarePackage = ConfigManager.getInstance().getGson().fromJson(json, RedHarePackage.class);
        } catch (Exception e) {
            logger.fatal("根据json创建RedHarePackage对象失败, 输入json[" + json + "]", e);
        }
        return redHarePackage;
    }

    public PackageMeta getPackageMeta() {
        return packageMeta;
    }

    public void setPackageMeta(PackageMeta packageMeta) {
        this.packageMeta = packageMeta;
    }

    public PackageEnd getFrom() {
        return from;
    }

    public void setFrom(PackageEnd from) {
        this.from = from;
    }

    public PackageEnd getTo() {
        return to;
    }

    public void setTo(PackageEnd to) {
        this.to = to;
    }

    /**
     * Returns the live list, or null if nothing was added.
     */
    public List<PackageContent> getPackageContentList() {
        return packageContentList;
    }

    /**
     * Only the first content entry is consulted, so a key present only in later entries yields
     * null. An empty or null list also yields null.
     */
    public Object getRecVal(String key) {
        if (this.packageContentList != null && !this.packageContentList.isEmpty()) {
            return packageContentList.get(0).get(key);
        }
        return null;
    }

    public String toJson() {
        return ConfigManager.getInstance().getGson().toJson(this);
    }

    @Override
    public String toString() {
        return "RedHarePackage{" +
                "packageMeta=" + packageMeta +
                ", from=" + from +
                ", to=" + to +
                ", packageContentList=" + packageContentList +
                '}';
    }

    /**
     * Demo that prints Integer.MAX_VALUE and assembles a sample package from frontend to
     * dispatcher holding one content entry.
     */
    public static void main(String[] args) {
        System.out.println(Integer.MAX_VALUE);
        String clientId = "GID_XXX@Client_Id_XXX";
        PackageEnd from = new PackageEnd("frontend");
        PackageEnd to = new PackageEnd("dispatcher");
        PackageMeta packageMeta = new PackageMeta("robot", clientId);
        RedHarePackage redHarePackage = new RedHarePackage();
        redHarePackage.setFrom(from);
        redHarePackage.setTo(to);
        PackageContent pc = new PackageContent();
        pc.put("test-sample-key", "人为什么要活着?");
        redHarePackage.add(pc);
    }


}
