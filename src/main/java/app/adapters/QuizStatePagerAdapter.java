package app.adapters;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.r;

import app.fragments.FlashCardFragment;
import app.quiz.view.QuizFragmentProvider;
import app.quiz2.QuizStateBase;
import com.elmerel.common.models.QuizItemModel;

/**
 * Keeps the same position-to-page bookkeeping as QuizPagerAdapter, on the r base class.
 */
public class QuizStatePagerAdapter extends r implements QuizFragmentProvider{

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
    public void b(ViewGroup container, int position,Object object) {
        fragments.remove(position);
        super.b(container, position,object);
    }

    @Override
    public void c(ViewGroup container) {

        super.c(container);
    }

    @Override
    public int d() {
        // Unlike in QuizPagerAdapter, a missing list throws here instead of being reported and
        // counted as 0.
        return listHolder.quizList.ListDictionaryItem.size();
    }

    @Override
    public int e(Object object)
    {

        int retv =  super.e(object);
        FlashCardFragment fragment = (FlashCardFragment)object;
        int fid=fragment.getItemId();
        // Compares the item now at the fragment's stored position with the fragment's own id. A
        // mismatch returns -2.
        if(listHolder.quizList.ListDictionaryItem.get(fragment.position).MelingoID != fid){
            Log.d("oNewIntent", "POSITION_NONE");
            // POSITION_NONE
            return -2;
        }
        return retv;

    }


    @Override
    public Object h(ViewGroup container, int position) {
        Object o=super.h(container, position);
        // The cast relies on q only ever creating FlashCardFragment pages.
        fragments.put(position, (FlashCardFragment)o);
        return o;

    }

    @Override
    public boolean i(View view, Object arg1) {
        return super.i(view, arg1);
    }

    @Override
    public void k(Parcelable arg0, ClassLoader arg1) {
        super.k(arg0, arg1);
    }

    @Override
    public Parcelable l() {
        return super.l();
    }

    @Override
    public void o(ViewGroup container) {
        super.o(container);
    }

    @Override
    public Fragment q(int i) {
        QuizItemModel entry = listHolder.quizList.ListDictionaryItem.get(i);
        // The last-item flag is true only when i equals d() - 1.
        return new FlashCardFragment(entry,i,(i==d()-1));
    }
}
