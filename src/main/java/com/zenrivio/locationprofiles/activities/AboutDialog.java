/*
 * Shows an about dialog with a version string, two link buttons and two times read from
 * ProfileService. onCreate sets the layout, wires the buttons and then binds to the service. The
 * connection callback reads the last slot and transition times from the binder, posts them to
 * their labels on the UI thread and unbinds itself, so the times are read once per bind. The reset
 * and debug buttons get listeners but are hidden right after the bind, so the user cannot tap
 * them.
 */
package com.zenrivio.locationprofiles.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import app.core.utils.common.ServiceStarter;

import com.zenrivio.android.activities.DebugLogActivity;
import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.service.ProfileService;

import java.text.DateFormat;
import java.util.Date;

public class AboutDialog extends Dialog
{
	/**
	 * The calling activity is used to run UI work, bind and unbind the service, read string
	 * resources and start link intents.
	 */
	private final Activity activity;
	private final ServiceConnection serviceConnection;
	
	public AboutDialog(Activity activity)
	{
		super(activity);
		
		this.activity = activity;
		// The connection is created in the constructor so that the bind in onCreate can pass it;
		// it unbinds itself by referring to this same field.
		this.serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				ProfileService.ServiceBinder sb = ((ProfileService.ServiceBinder) binder);
				
				// Both values are copied into final locals so the posted runnable can use them
				// after the binder call returns.
				final long lastSlotTime = sb.getLastSlotTime();
				final long lastTransitionTime = sb.getLastTransitionTime();
				
				// The labels are dialog views; they exist because the bind happens only after
				// setContentView in onCreate.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						((TextView) findViewById(R.id.about_heartbeatLabel)).setText(formatTime(lastSlotTime));
						((TextView) findViewById(R.id.about_transitionLabel)).setText(formatTime(lastTransitionTime));
					}
				});
				
				// Unbinding right after the read makes the connection one-shot: later changes in
				// the service do not refresh the labels.
				activity.unbindService(serviceConnection);
			}

			// Nothing to clear on disconnect; the labels keep whatever was last written.
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				
			}
		};
	}
	
	/**
	 * Turns a millisecond epoch time into text in the default locale's date-time format.
	 */
	private String formatTime(long time)
	{
		// Zero or negative times show as "-", so formatTime(0) returns "-".
		if (time <= 0) 
			return "-";
		else
		{
			DateFormat df = DateFormat.getDateTimeInstance();
			return df.format(new Date(time));
		}
	}
	
	private void openLink(final String link)
	{
		// A null or empty link does nothing and leaves the dialog open.
		if (link == null || link.equals("")) return;
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent newIntent = null;
				
				// The "http" prefix also matches "https". A link with any other prefix starts
				// nothing, but the dialog is still hidden.
				if (link.startsWith("http"))
				{
					newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				}
				else if (link.startsWith("mailto"))
				{
					newIntent = new Intent(Intent.ACTION_VIEW);
					newIntent.setData(Uri.parse(link));
				}
				
				if (newIntent != null) activity.startActivity(newIntent);
			}
		});
		
		// hide runs at once, possibly before the posted runnable starts the intent; the dialog is
		// hidden, not dismissed.
		this.hide();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The content view must be set before any findViewById call below, or those lookups return
		// null.
		setContentView(R.layout.dialog_about);
		
		((TextView) findViewById(R.id.about_versionField)).setText("1.9.0-lite");

		findViewById(R.id.homepageButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				openLink(activity.getResources().getString(R.string.homepage));
			}
		});
		
		findViewById(R.id.contactButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				openLink(activity.getResources().getString(R.string.contactLink));
			}
		});
		
		View resetButton = findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent service = new Intent(getContext(), ProfileService.class);
			 	// Request code 4 is passed as-is; ProfileService decides what it does.
			 	service.putExtra(ProfileService.REQUEST_CODE, 4);
			 	ServiceStarter.startService(getContext(), service);
				dismiss();
			}
		});
		
		View debugButton = findViewById(R.id.debug_button);
		debugButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				getContext().startActivity(new Intent(getContext(), DebugLogActivity.class));
				dismiss();
			}
		});
		
		// BIND_AUTO_CREATE creates the service if it is not running, so the callback can still
		// fire and fill in the labels.
		this.activity.bindService(new Intent(this.activity, ProfileService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		resetButton.setVisibility(View.GONE);
		debugButton.setVisibility(View.GONE);
	}
}
