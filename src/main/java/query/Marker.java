/*
 * Adds no members, so a Marker is an Element with a distinct type, as returned by ExprBuilder.tag.
 */
package query;

import model.Element;

public interface Marker extends Element {

}
