/**
 * Growable int array: data holds size used entries; the script tables and the draw queue keep
 * their records in it.
 */
public final class IntBuffer {
    public int[] data = new int[16];
    public int size;

    private void ensure(int capacity) {
        if (capacity > data.length) {
            int[] grown = new int[Math.max(capacity, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
    }

    public final void add(int value) {
        ensure(size + 1);
        data[size++] = value;
    }

    /** Appends n zeroed entries. */
    public final void reserve(int n) {
        insertSpace(n, size);
    }

    /** Opens n zeroed entries at index at, moving the later ones up. */
    public final void insertSpace(int n, int at) {
        ensure(size + n);
        System.arraycopy(data, at, data, at + n, size - at);
        for (int i = at; i < at + n; i++) {
            data[i] = 0;
        }
        size += n;
    }

    public final int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the value unless present; true when it was added. */
    public final boolean addIfAbsent(int value) {
        if (indexOf(value) >= 0) {
            return false;
        }
        add(value);
        return true;
    }

    public final void removeValue(int value) {
        int i = indexOf(value);
        if (i >= 0) {
            System.arraycopy(data, i + 1, data, i, size - i - 1);
            size--;
        }
    }

    public final void clear() {
        size = 0;
    }
}
