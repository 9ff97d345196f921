/*
 * Runtime-visible annotation for methods, carrying one optional string value that is empty unless
 * given.
 */
package com.valdanor.deliver.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JS Call Java方法注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsInterface {
    String value() default "";
}
