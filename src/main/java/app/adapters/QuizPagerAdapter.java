/*
 * Pages through the quiz items of listHolder.quizList, one FlashCardFragment per item, on
 * FragmentPagerAdapter, which keeps fragments in the FragmentManager when they leave the screen.
 * Pages are created in getItem, which flags the last position. instantiateItem and destroyItem
 * keep the map that createFragment reads, so createFragment returns null for a position that is
 * not currently instantiated. getItemPosition lets the pager rebuild a page whose fragment no
 * longer matches the item now at its position.
 */
package app.adapters;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.fragments.FlashCardFragment;
import app.quiz.view.QuizFragmentProvider;
import app.quiz2.QuizStateBase;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.modules.AnalyticsTracker;

/**
 * Pager over the quiz items of listHolder.quizList. It maps each position to the page that went
 * through instantiateItem and has not yet gone through destroyItem.
 */
public class QuizPagerAdapter extends FragmentPagerAdapter implements QuizFragmentProvider{

    private QuizStateBase listHolder;
    private SparseArray<FlashCardFragment> fragments;

    public QuizPagerAdapter(FragmentManager fm,QuizStateBase listHolder) {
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
        super.destroyItem(container, position,object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        super.finishUpdate(container);
    }

    @Override
    public int getCount() {
        // Any exception while reading the item list, such as a null quizList, is logged to
        // analytics and reported as zero pages.
        try{
            return listHolder.quizList.ListDictionaryItem.size();
        }
        catch(Exception ex){
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(),ex);
            ex.printStackTrace();
            return 0;
        }



    }

    @Override
    public int getItemPosition(Object object)
    {

        int retv =  super.getItemPosition(object);
        FlashCardFragment fragment = (FlashCardFragment)object;
        // A fragment whose id differs from the MelingoID of the item now at its position is
        // dropped and recreated by the pager; otherwise the base class's answer stands.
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
        // FragmentPagerAdapter may hand back a fragment it already holds without calling getItem,
        // so the map is filled here rather than in getItem.
        Object o=super.instantiateItem(container, position);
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
        return new FlashCardFragment(entry,i,(i==getCount()-1));
    }
}
