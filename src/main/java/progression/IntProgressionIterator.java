/*
 * Steps through an arithmetic progression of ints from first toward last by step, handing out each
 * value as an IntIterator. The constructor decides once whether any element exists. Each nextInt
 * returns the stored value and then either advances it by step or, when the value equals last,
 * clears valid so hasNext reports false.
 */
package progression;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private final int last;
    private boolean valid;
    private int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        if (step > 0) {
            this.valid = first <= last;
        } else {
            this.valid = first >= last;
        }

        // An empty progression starts at its last element so that nextInt() throws.
        this.next = valid ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.valid;
    }

    @Override
    public int nextInt() {
        int current = this.next;
        // Only an exact match with last ends the walk; for example, first 1, last 7, step 3 yields
        // 1, 4, 7, and then hasNext is false.
        if (current == this.last) {
            if (!this.valid) {
                throw new NoSuchElementException();
            }

            this.valid = false;
        } else {
            this.next = this.step + current;
        }

        return current;
    }
}
