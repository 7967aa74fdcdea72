/*
 * Pages through word lists on FragmentStatePagerAdapter, one WordListFragment per list. getItem
 * builds a fragment from the list and the shared actions binder. instantiateItem records whichever
 * fragment the base class returns in the map that createFragment reads, and destroyItem removes
 * it, so createFragment gives null for a position without a live page.
 */
package app.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.fragments.WordListFragment;
import app.quiz.view.QuizFragmentProvider;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.weltevex.views.WordListsViewBinder;

import java.util.List;

public class WordListPagerAdapter extends FragmentStatePagerAdapter implements QuizFragmentProvider {

    private SparseArray<WordListFragment> fragments;
    private WordListsViewBinder actions;
    private List<WordListsMetaDataModel> wordLists = null;

    public WordListPagerAdapter(FragmentManager fm,List<WordListsMetaDataModel> wordLists,WordListsViewBinder actions) {
        super(fm);
        this.wordLists=wordLists;
        fragments = new SparseArray<WordListFragment>();
        this.actions=actions;
    }


    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position,Object object) {
        fragments.remove(position);
        super.destroyItem(container, position,object);
    }

    @Override
    public int getCount() {
        return wordLists.size();
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class returns either the fragment it still holds for this position or a new one
        // from getItem.
        WordListFragment o = (WordListFragment)super.instantiateItem(container,position);
        fragments.put(position,o);
        // Gives the fragment the list element for its position. For a fragment made by getItem this is
        // the same instance, so setWordList returns at once.
        o.setWordList(this.wordLists.get(position));
        return o;
    }
    @Override
    public Fragment getItem(int i) {
        WordListsMetaDataModel entry = wordLists.get(i);
        return new WordListFragment(entry,i,this.actions);
    }
}
