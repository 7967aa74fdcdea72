/*
 * Holds what one list row needs: a title, body text, an icon as a string or a Drawable, a click
 * listener and the layout id.
 */
package app.model;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;

public class ListItem
{
	public CharSequence title;
	public CharSequence text;
	public String icon;
	public View.OnClickListener listener;
	public Drawable drawableIcon;
	public int layoutId;

	public ListItem(int layoutId, CharSequence title, CharSequence text, String icon, Drawable drawiabeIcon, View.OnClickListener listener)
	{
		// The body text is wrapped in a new SpannableString so spans can be attached to it later.
		this.text = new SpannableString(text);
		this.icon = icon;
		this.listener = listener;
		this.drawableIcon = drawiabeIcon;
		this.title = title;
		this.layoutId = layoutId;
	}
}
