/*
 * Shows one of three placeholder images in a page layout, chosen by a page position. newInstance
 * stores the position in the fragment's arguments under "pos", onCreate reads it back into the
 * field, and onCreateView maps it to a drawable.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.R;

public class ImagePageFragment extends Fragment {

    private int position;

    public static ImagePageFragment newInstance(int position) {
        ImagePageFragment f = new ImagePageFragment();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless arguments were set, so the fragment must be built through
        // newInstance or given a "pos" bundle some other way.
        position = getArguments().getInt("pos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_page, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.page_image);
        int pageNum = R.drawable.placeholder_newsfeed_1;
        // Position 0 gives the first image and 1 the second; any other value, including negatives,
        // gives the third (e.g. 5 shows placeholder_newsfeed_3).
        switch (position) {
            case 0:
                pageNum = R.drawable.placeholder_newsfeed_1;
                break;
            case 1:
                pageNum = R.drawable.placeholder_newsfeed_2;
                break;
            default:
                pageNum = R.drawable.placeholder_newsfeed_3;

        }
        imageView.setImageResource(pageNum);
        return view;
    }
}
