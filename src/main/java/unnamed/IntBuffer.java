/*
 * Wraps a fixed-capacity int array and a public counter starting at zero.
 */
package unnamed;

public final class IntBuffer {
    public int[] values;
    public int count = 0;

    /**
     * A negative capacity throws NegativeArraySizeException.
     */
    public IntBuffer(int capacity) {
        values = new int[capacity];
    }
}
