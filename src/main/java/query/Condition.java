/*
 * Declares an Element that evaluates to a boolean through check().
 */
package query;

import model.Element;

public interface Condition extends Element {

    boolean check();
}
