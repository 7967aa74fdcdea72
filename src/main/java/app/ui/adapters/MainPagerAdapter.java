package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.o;

import app.account.ui.ImagePageFragment;

public class MainPagerAdapter extends o {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * There are always three positions.
     */
    @Override
    public int d() {
        return 3;
    }

    /**
     * Each position gets a new ImagePageFragment.
     */
    @Override
    public Fragment q(int position) {
        return ImagePageFragment.newInstance(position);
    }
}
