/*
 * Contract for building the quiz fragment for a given position.
 */
package app.quiz.view;

import androidx.fragment.app.Fragment;

public interface QuizFragmentProvider {

    Fragment createFragment(int index);
}
