/*
 * Declares a Kotlin one-argument function type that also offers a boolean matches test on any
 * value.
 */
package query;

import kotlin.jvm.functions.Function1;

public interface ElementPredicate extends Function1 {

    boolean matches(Object value);
}
