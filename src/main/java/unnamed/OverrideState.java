/*
 * Two override states, with a static SparseArray mapping the integer keys 0 and 5 to them.
 */
package unnamed;

import android.util.SparseArray;

public enum OverrideState {

    NOT_SET,

    EVENT_OVERRIDE;

    OverrideState() {
    }

    private static final SparseArray<OverrideState> VALUES = new SparseArray<>();

    static {
        VALUES.put(0, NOT_SET);
        VALUES.put(4 + 1, EVENT_OVERRIDE);
    }

}
