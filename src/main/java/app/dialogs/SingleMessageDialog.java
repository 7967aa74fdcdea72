/*
 * Tracks the latest message dialog in currentDialog: the static show methods dismiss it before
 * creating and showing a new one, and each dismiss clears the reference. Timed dialogs get the
 * timed title and an auto-dismiss task. A timed notice closed while offline makes repeat calls
 * within one second finish the Activity instead of showing.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import app.R;

public class SingleMessageDialog extends MessageDialog
{
	private static boolean dismissedOffline = false;
	private static long lastDismissTime;

	private static SingleMessageDialog currentDialog = null;

	private Context ownerContext;

	public static synchronized void showMessage(Context context, String messageText, boolean timed)
	{
		showMessageWithAction(context, messageText, timed, false, null);
	}

	public static void showNotice(Context context, String messageText)
	{
		showNoticeWithAction(context, messageText, false, null);
	}

	public static void showNoticeWithAction(Context context, String messageText, boolean removeFromStack, final Runnable onClose)
	{
		showMessageWithAction(context, messageText, true, removeFromStack, onClose);
	}

	private static synchronized void setCurrent(SingleMessageDialog current)
	{
		currentDialog = current;
	}

	public static synchronized void showMessageWithAction(final Context context, String messageText, final boolean timed, final boolean removeFromBackStack, final Runnable onClose)
	{
		if (context == null || null == messageText || messageText.isEmpty())
		{
			return;
		}

		if (timed)
		{
			final long currentTime = System.currentTimeMillis();

			// Stays true only while still offline and under one second since lastDismissTime. For
			// example, if the notice was closed at 0 ms, a call at 500 ms finishes the Activity
			// and moves lastDismissTime to 500, so a call at 1300 ms is caught too.
			if (dismissedOffline && !Utilities.isConnected() && currentTime - lastDismissTime < 1 * 1000l)
				dismissedOffline = true;
			else
				dismissedOffline = false;

			if (dismissedOffline && removeFromBackStack)
			{
				((Activity)context).finish();
				lastDismissTime = currentTime;
				return;
			}
		}

		// Must run before setCurrent, because dismiss clears currentDialog and would otherwise
		// null out the new dialog.
		if (currentDialog != null)
			currentDialog.dismiss();

		setCurrent(new SingleMessageDialog(context, messageText, timed, removeFromBackStack, onClose));
		currentDialog.show();
	}

	private String message;
	private long openedAt;

	private Runnable autoDismissTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				dismiss();
			}
			catch (Exception e)
			{
			}
		}
	};

	@Override
	public void dismiss()
	{
		try
		{
			super.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Cleared even when super.dismiss throws.
		setCurrent(null);
	}

	private SingleMessageDialog(final Context context, String messageText, final boolean timed, final boolean removeFromBackStack, final Runnable onClose)
	{
		super(context, context.getString(timed ? R.string.TimedDialogTitle : R.string.DialogTitle), null, messageText, null, null);

		ownerContext = context;
		this.message = messageText;

		final ButtonAction action = new MessageDialog.ButtonAction(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();

				synchronized (SingleMessageDialog.class)
				{
					if (removeFromBackStack)
					{
						((Activity)context).finish();
						// Only a timed dialog closed while offline arms the one-second repeat
						// check in showMessageWithAction.
						dismissedOffline = !Utilities.isConnected() && timed;
						lastDismissTime = System.currentTimeMillis();
					}

					if (onClose != null)
						onClose.run();
				}
			}
		}, context.getResources().getString(R.string.DialogCloseButton));

		addButtons(context, action);

		if (timed)
			Utilities.addPendingRunnable(autoDismissTask);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		openedAt = System.currentTimeMillis();
	}

	@Override
	protected void onStop()
	{
		// Removed so a leftover auto-dismiss cannot later call dismiss and clear currentDialog
		// while it points to a newer dialog.
		Utilities.removePendingRunnable(autoDismissTask);

		// The label is the class name plus at most the first 20 characters of the message; the
		// value is whole seconds open, so 4500 ms reports 4.
		AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.dialogViewTime, SingleMessageDialog.class.getSimpleName() + ": " + message.substring(0, Math.min(20, message.length())), (System.currentTimeMillis() - openedAt) / 1000);

		super.onStop();
	}

	@Override
	public void show()
	{
		if ((ownerContext instanceof Activity) && ((Activity)(ownerContext)).isFinishing())
			return;

		super.show();
	}
}
