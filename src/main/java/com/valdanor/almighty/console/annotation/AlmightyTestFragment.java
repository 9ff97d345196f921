/*
 * Marks a class as a console test fragment with a display name. Runtime retention lets reflection
 * read it, and process defaults to MAIN_PROCESS.
 */
package com.valdanor.almighty.console.annotation;

import com.valdanor.almighty.console.model.ProcessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AlmightyTestFragment {

    String name();

    ProcessType process() default ProcessType.MAIN_PROCESS;
}
