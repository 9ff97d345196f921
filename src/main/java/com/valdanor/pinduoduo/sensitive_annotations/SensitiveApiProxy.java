package com.valdanor.pinduoduo.sensitive_annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention keeps this in class files but not at runtime, so reflection cannot read it; only
 * tools working on bytecode see it.
 */
@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.CLASS)
public @interface SensitiveApiProxy {
    int opcode();
    Class owner() default Void.class;
    String ownerName() default "";
    String method();
    Class[] params();
    Class ret();
}
