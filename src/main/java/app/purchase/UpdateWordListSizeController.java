/*
 * Concrete word-list-size controller: the base constructor reads the packages and fills the three
 * package buttons, then this one hides the secondary purchase layout. Its activity-result handler
 * returns false for every request.
 */
package app.purchase;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elmerel.common.application.BritannicaAppliction;

import app.R;

public class UpdateWordListSizeController extends UpdateWordListSizeControllerBase
{
	static
	{
		String packageName = BritannicaAppliction.getInstance().getPackageName().toLowerCase() + ".words";
	}

	public UpdateWordListSizeController(Activity activity, ViewGroup rootView)
	{
		super(activity, rootView);

		// Looked up through the Activity rather than through rootView.
		activity.findViewById(R.id.SecondaryPurchaseLayout).setVisibility(View.GONE);
	}

	@Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
		return false;
    }

	@Override
    public void startPurchase()
    {
    }
}
