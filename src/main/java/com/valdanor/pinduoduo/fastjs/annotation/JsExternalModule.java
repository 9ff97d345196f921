package com.valdanor.pinduoduo.fastjs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JS外部模块 注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface JsExternalModule {

    /**
     * 模块名
     *
     * @return 模块名
     */
    String value() default "";

    /**
     * Js模块名
     *
     * @return Js模块名
     */
    String aliasName() default "";

}
