/*
 * Serves the same flash-card pages on FragmentStatePagerAdapter, which removes fragments that
 * leave the pager's range and keeps only their saved state, so the fragments map holds just the
 * pages currently alive. createFragment returns null for a position whose page has been destroyed.
 * Unlike QuizPagerAdapter, getCount reads the list size with no exception guard.
 */
package app.adapters;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.fragments.FlashCardFragment;
import app.quiz.view.QuizFragmentProvider;
import app.quiz2.QuizStateBase;
import com.elmerel.common.models.QuizItemModel;

/**
 * Keeps the same position-to-page bookkeeping as QuizPagerAdapter, on the FragmentStatePagerAdapter base class.
 */
public class QuizStatePagerAdapter extends FragmentStatePagerAdapter implements QuizFragmentProvider{

    private QuizStateBase listHolder;
    private SparseArray<FlashCardFragment> fragments;

    public QuizStatePagerAdapter(FragmentManager fm,QuizStateBase listHolder) {
        super(fm);
        this.listHolder = listHolder;

        fragments = new SparseArray<FlashCardFragment>();
    }


    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position,Object object) {
        fragments.remove(position);
        // Removed from the map before the base class destroys the page, so createFragment stops
        // returning it.
        super.destroyItem(container, position,object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        super.finishUpdate(container);
    }

    @Override
    public int getCount() {
        return listHolder.quizList.ListDictionaryItem.size();
    }

    @Override
    public int getItemPosition(Object object)
    {

        // Compares the fragment's own item id with the MelingoID of the list entry at
        // fragment.position. On a mismatch the pager drops the page and calls getItem again for
        // it; otherwise the base class answer is returned.
        int retv =  super.getItemPosition(object);
        FlashCardFragment fragment = (FlashCardFragment)object;
        int fid=fragment.getItemId();
        if(listHolder.quizList.ListDictionaryItem.get(fragment.position).MelingoID != fid){
            Log.d("oNewIntent", "POSITION_NONE");
            // POSITION_NONE
            return -2;
        }
        return retv;

    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the fragment the base class still holds for this position, or a new one from
        // getItem with any saved state set on it; either way it becomes the map entry.
        Object o=super.instantiateItem(container, position);
        // The cast relies on getItem only ever creating FlashCardFragment pages.
        fragments.put(position, (FlashCardFragment)o);
        return o;

    }

    @Override
    public boolean isViewFromObject(View view, Object arg1) {
        return super.isViewFromObject(view, arg1);
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
        super.restoreState(arg0, arg1);
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public Fragment getItem(int i) {
        QuizItemModel entry = listHolder.quizList.ListDictionaryItem.get(i);
        // The last-item flag is true only when i equals getCount() - 1.
        return new FlashCardFragment(entry,i,(i==getCount()-1));
    }
}
