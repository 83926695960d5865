/*
 * Shows a grid of icons in a dialog, passes the tapped grid position to a listener, then closes.
 * showDialog builds and shows the dialog in one call, and IconAdapter fills the grid using the
 * caller's activity.
 */
package com.zenrivio.locationprofiles.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.icon.IconAdapter;

import com.zenrivio.locationprofiles.lite.R;

public class IconPickerDialog extends Dialog 
{
	// this is a reference to the original caller
	private final Activity activity;
	/**
	 * Called without a null check on every tap, so callers must pass a non-null listener.
	 */
	private final IconSelectListener listener;
	
	public IconPickerDialog(Activity activity, IconSelectListener listener)
	{
		super(activity);
		
		this.activity = activity;
		this.listener = listener;
	}
	
	public static void showDialog(Activity activity, IconSelectListener listener)
	{
		IconPickerDialog d = new IconPickerDialog(activity, listener);
		d.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.dialog_icon_grid);
		GridView grid = findViewById(R.id.icon_grid);
		grid.setAdapter(new IconAdapter(activity));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
	        	// The raw adapter position is passed on, and the listener maps it to an icon. The
	        	// dialog closes only after the listener returns.
	        	listener.onIconSelected(position); 
	        	dismiss();
	        }
	    });
	}
	
	public interface IconSelectListener 
	{
		public void onIconSelected(int position);
	}
}
