package app.adapters;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.o;

import app.fragments.FlashCardFragment;
import app.quiz.view.QuizFragmentProvider;
import app.quiz2.QuizStateBase;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.modules.ErrorReporter;

/**
 * Pager over the quiz items of listHolder.quizList. It maps each position to the page that went
 * through h and has not yet gone through b.
 */
public class QuizPagerAdapter extends o implements QuizFragmentProvider{

    private QuizStateBase listHolder;
    private SparseArray<FlashCardFragment> fragments;

    public QuizPagerAdapter(FragmentManager fm,QuizStateBase listHolder) {
        super(fm);
        this.listHolder = listHolder;

        fragments = new SparseArray<FlashCardFragment>();
    }


    @Override
    public Fragment createFragment(int position) {
        // Returns null for a position that is not currently in the map.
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
        // Any failure reading the list, such as a missing quizList, is reported and treated as an
        // empty pager.
        try{
            return listHolder.quizList.ListDictionaryItem.size();
        }
        catch(Exception ex){
            ErrorReporter.report(BritannicaAppliction.getInstance(),ex);
            ex.printStackTrace();
            return 0;
        }



    }

    @Override
    public int e(Object object)
    {

        int retv =  super.e(object);
        FlashCardFragment fragment = (FlashCardFragment)object;
        int fid=fragment.getItemId();
        // If the item now at the fragment's stored position has a different MelingoID, the answer
        // is -2 instead of the base result.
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
        // The third argument is true only for the last item. With 5 items, only i == 4 gets true.
        return new FlashCardFragment(entry,i,(i==d()-1));
    }
}
