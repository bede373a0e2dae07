/*
 * An empty interface; LibraryTest uses it as the type of a Condition.
 */
package model;

public interface Element {
}
