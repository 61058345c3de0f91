/*
 * Asks the user whether the address in the "ipAdresaUpita" extra may access the device. On
 * confirm, the answer goes into AccessList's static fields: persistent from the checkbox and
 * accessLevel from the checked radio button's position. The activity then finishes. onResume posts
 * a blank notification and cancels it at once.
 */
package com.callatix.browsemydroid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

public class UpitPristupa extends Activity implements
		android.view.View.OnClickListener {
	TextView tv;
	CheckBox checkBoxTrajnost;
	Button gumbPost;
	RadioGroup radioGrupa;

	@Override
	public void onClick(View arg0) {
		/**
		 * Po pritisku na POTVRDI, postavlja se vrsta dozvole i stanje dijaloga
		 * te se dijalog zatvara (var dozvola -1-null,1-ro,2-rw) 
		 */
		
		AccessList.persistent = checkBoxTrajnost.isChecked();
		int radioId = radioGrupa.getCheckedRadioButtonId();
		View radioDugme = radioGrupa.findViewById(radioId);
		// The level is the checked button's child index, so the order of buttons in the layout
		// decides which level each one grants.
		AccessList.accessLevel = radioGrupa.indexOfChild(radioDugme);
		this.finish();
		// state is set to 1 last, after persistent and accessLevel already hold the answer.
		AccessList.state = 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upitpristupa);
		Intent intentPokretanja = getIntent();
		tv = (TextView) findViewById(R.id.tv);
		checkBoxTrajnost = (CheckBox) findViewById(R.id.checkBoxTrajnost);
		gumbPost = (Button) findViewById(R.id.gumbPost);
		radioGrupa = (RadioGroup) findViewById(R.id.radioGroupa);

		String ipAdresa;
		try {
			// A missing extra still shows text, reading "null want to access your device", because
			// concatenation prints null.
			ipAdresa = intentPokretanja.getStringExtra("ipAdresaUpita") + " want to access your device" ;
			tv.setText(ipAdresa);
		} catch (Exception e) {
			
		}

		gumbPost.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			Context context = getApplicationContext();

			NotificationManager mNotify = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A blank notification with id 10001 is posted and then cancelled by the same id; any
			// exception is ignored so resuming continues.
			Notification notification = new Notification(R.drawable.ic_launcher,
					"", System.currentTimeMillis());

			notification.tickerText = null;

			Intent notifyIntent = new Intent(context, UpitPristupa.class);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					notifyIntent, 0);

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, "", "",
					pendingIntent);
			mNotify.notify(10001, notification);

			mNotify.cancel(10001);
		} catch (Exception e) {
		}

	}

}
