package com.gy.utils.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBTable {

    /**
     * 表名
     */
    String tableName() default "";

    /**
     * 主键
     */
    String[] primaryKey() default {};
}
