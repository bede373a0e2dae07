/*
 * Folds an element into a running value and returns the combined result; ExprBuilder.reducer
 * supplies instances.
 */
package query;

import model.Element;

public interface ValueCombiner {

    Object combine(Object value, Element element);
}
