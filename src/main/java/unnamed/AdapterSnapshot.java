/*
 * Holds an adapter reference and four integer positions, with no behavior.
 */
package unnamed;

public final class AdapterSnapshot {

     public androidx.recyclerview.widget.RecyclerView.Adapter adapter;

     public int startPos;
     public int endPos;
     public int maxPos;
     public int minPos;
}
