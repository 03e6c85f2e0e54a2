/*
 * Growable stack of ints in an array that starts with 16 slots and doubles when full.
 */
package AltaVia;

/**
 * int stack without synchronization
 */
class IntStack {
    private int[] data;
    private int capacity;
    private int size;

    public IntStack() {
        data = new int[16];
        capacity = 16;
        size = 0;
    }

    public void clear() {
        size = 0;
    }

    public void push(int i) {
        // Grows right after the push that fills the array, so the 16th push raises capacity to 32.
        data[size++] = i;
        if (size == capacity) {
            capacity *= 2;
            int[] newData = new int[capacity];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
    }

    public int pop() {
        // Popping or peeking an empty stack throws ArrayIndexOutOfBoundsException.
        return data[--size];
    }

    public int peek() {
        return data[size - 1];
    }

    public int depth() {
        return size;
    }
}
