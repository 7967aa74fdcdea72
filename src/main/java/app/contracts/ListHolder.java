/*
 * Contract for a holder that takes a BaseAdapter, can be cleared, and exposes its View.
 */
package app.contracts;

import android.view.View;
import android.widget.BaseAdapter;

public interface ListHolder {
    void setAdapter(BaseAdapter adapter);
    void clear();
    View getView();
}
