/*
 * Keeps labels and float values in two parallel lists. addLabel appends a label with value 0 and
 * returns its index, which setValue then uses to overwrite that value.
 */
package app.labels;

import java.util.ArrayList;
import java.util.List;

public class ValueTable {
    public List<Float> values = new ArrayList();
    public List<String> labels = new ArrayList();

    public int addLabel(String label) {
        int size = this.labels.size();
        this.labels.add(size, label);
        this.values.add(size, Float.valueOf(0.0f));
        return size;
    }

    public void setValue(int index, float value) {
        this.values.set(index, Float.valueOf(value));
    }
}
