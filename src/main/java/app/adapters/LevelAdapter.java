/*
 * Lists the level titles of one category with at most one row checked. createForCategory turns
 * each title into a row map with a selected flag. It maps the title to level_title and that one
 * flag to both level_selected and level_check, and LevelViewBinder turns the flag into the check's
 * visibility.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.widget.SimpleAdapter;

import app.R;
import com.elmerel.common.models.ListTypeModel;
import com.elmerel.common.modules.LevelNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LevelAdapter extends SimpleAdapter {

    public LevelAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);

        setViewBinder(new LevelViewBinder());
    }
    
    static public LevelAdapter createForCategory(Context context,String category, int selectedPosition) {
        List<Map<String,Object>> data = new ArrayList<Map<String, Object>>();
        for (String title: ((ListTypeModel) LevelNames.loadListTypes().get(category)).getSetCategory()) {
            Map<String,Object> datum = new HashMap<String, Object>();
            datum.put("LEVEL_TITLE", title);
            datum.put("LEVEL_SELECTED", false);
            data.add(datum);
        }

        // A negative selectedPosition leaves every row unchecked; otherwise it must be below the
        // number of titles. For titles A, B, C and position 2, only C's flag is true, so only C's
        // check is visible.
        if (selectedPosition >= 0)
            data.get(selectedPosition).put("LEVEL_SELECTED", true);


        String[] from = {"LEVEL_TITLE", "LEVEL_SELECTED", "LEVEL_SELECTED"};
        int[] to = {R.id.level_title, R.id.level_selected, R.id.level_check};

        return new LevelAdapter(context, data, R.layout.level_list_item, from, to);
    }

    class LevelViewBinder implements ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data,
                String textRepresentation) {
            if (data instanceof Boolean) {
                boolean selected = (Boolean)data;
                // The flag bound to level_selected is taken without touching the view, so
                // SimpleAdapter's default binding never runs for it. Returning false for anything
                // else, such as the title, leaves that default in place.
                if (view.getId() == R.id.level_selected) {
                    return true;
                } else if (view.getId() == R.id.level_check) {
                    view.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                    return true;
                }
            }

            return false;
        }

    }
}
