package zendenia.tubemate.v2.model;

import android.content.Context;

public class TitledItem {
    public long key;
    public String label;
    public int level;

    /**
     * Resolves the label from a string resource; the int key is widened to long.
     */
    public TitledItem(Context context, int key, int labelID, int level) {
        this((long) key, context.getString(labelID), level);
    }

    public TitledItem(long key, String label, int level) {
        this.key = key;
        this.label = label;
        this.level = level;
    }
}
