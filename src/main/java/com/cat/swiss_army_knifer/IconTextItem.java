/*
 * A vertical icon-and-label item inflated from a layout. A click on either child reports the
 * item's position to the MainActivity that hosts it, and a long click is consumed with no action.
 * Disabling the item disables both children as well.
 */
package com.cat.swiss_army_knifer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconTextItem extends LinearLayout
{
	
	private final ImageView		mImageView;
	private final TextView		mTextView;
	private final MainActivity 	mMainActivity;
	
	private final int 			pos;	
	
	public IconTextItem(final Context context, AttributeSet attrs, Drawable icon, String text, int pos) {
		
		super(context, attrs);
		
		setOrientation(LinearLayout.VERTICAL);
		
		// The context must be a MainActivity, or this cast throws.
		mMainActivity = (MainActivity) context;
		this.pos = pos;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the ids below are found among its children.
        inflater.inflate(R.layout.icon_text, this, true);
        
        View.OnClickListener   clickListener        = new View.OnClickListener		() { public void onClick	(View v) { mMainActivity.handleIconPress(IconTextItem.this.pos); } };
        // Returning true consumes the long press, so it does not also fire a click.
        View.OnLongClickListener longClickListener  = new View.OnLongClickListener	() { public boolean onLongClick	(View v) { return true; } };
        
        mImageView = (ImageView) findViewById(R.id.imageView1);
        mImageView.setImageDrawable(icon);
        mImageView.setOnClickListener(clickListener);
        mImageView.setOnLongClickListener(longClickListener);
        
        mTextView = (TextView) findViewById(R.id.textView1);
        mTextView.setText(text);
        mTextView.setOnClickListener(clickListener);
        mTextView.setOnLongClickListener(longClickListener);
        
        // Pushes a disabled state set on this view down to the two children through the override
        // below.
        if( !isEnabled() )
        	setEnabled(false);
        
	}
	
    public interface OnChangedListener
    {
        /**
         * Called when the position of an item changes.
         */
        void onChanged( IconTextItem iconItem, int pos, int newpos );
    }

    /**
     * The children carry the listeners, so they are disabled too; a disabled view does not fire
     * its click listener.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mImageView.setEnabled(enabled);
        mTextView.setEnabled(enabled);
    }
}
