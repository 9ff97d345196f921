/*
 * Marks a method as a console test entry with a display name. Runtime retention lets reflection
 * read it, and process defaults to MAIN_PROCESS.
 */
package com.valdanor.almighty.console.annotation;

import com.valdanor.almighty.console.model.ProcessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AlmightyTestMethod {

    String name();

    ProcessType process() default ProcessType.MAIN_PROCESS;
}
