/*
 * Pairs a numeric key with a label and an icon resource; the Context constructor loads the label
 * from a string resource and widens the int key to long.
 */
package zendenia.tubemate.v2.model;

import android.content.Context;

public class TitledItem {
    public long key;
    public String label;
    public int iconRes;

    public TitledItem(Context context, int key, int labelID, int iconRes) {
        this((long) key, context.getString(labelID), iconRes);
    }

    public TitledItem(long key, String label, int iconRes) {
        this.key = key;
        this.label = label;
        this.iconRes = iconRes;
    }
}
