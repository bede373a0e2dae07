/*
 * An interface with no members, so implementing it adds no methods.
 */
package query;

public interface Mapper {
}
