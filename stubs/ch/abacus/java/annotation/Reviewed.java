/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the code review that accepted the element.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Reviewed {

    String value();
}
