/*
 * Checks an iterator over an inclusive progression, given first, last and step. It runs in both
 * directions, is empty when the start lies past the end, and throws once exhausted. Also checks
 * that a Condition built from a lambda is an Element whose check returns the lambda's result.
 */
package progression

import model.Element
import org.junit.Assert.*
import org.junit.Test
import query.Condition

class LibraryTest {
  @Test
  fun iteratesProgressionsThenThrows() {
    val iterator = IntProgressionIterator(1, 7, 3)
    assertEquals(listOf(1, 4, 7), iterator.asSequence().toList())
    assertThrows(NoSuchElementException::class.java) { iterator.nextInt() }
    assertFalse(IntProgressionIterator(5, 1, 1).hasNext())
    assertEquals(listOf(9, 6, 3), IntProgressionIterator(9, 3, -3).asSequence().toList())
  }

  @Test
  fun conditionIsAnElement() {
    val element: Element = Condition { true }
    assertTrue((element as Condition).check())
  }
}
