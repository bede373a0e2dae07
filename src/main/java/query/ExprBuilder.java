/*
 * Declares a factory that builds the query pieces (conditions, mappers, predicates, reducers,
 * producers and markers) from elements, values and one-argument Kotlin functions.
 */
package query;

import kotlin.jvm.functions.Function1;
import model.Element;

public interface ExprBuilder {

    Condition conditional(Element element, Function1 first, Function1 second);

    Mapper mapper(Function1 transform);

    ElementPredicate predicate(Function1 test);

    Condition wrapCondition(Element element);

    ValueCombiner reducer();

    Producer intIterator();

    Condition compareWith(Element element, Object value);

    Object evaluate(Element element);

    Marker tag(Element element);
}
