/*
 * An empty interface that declares nothing an implementer must provide.
 */
package query;

public interface Producer {
}
