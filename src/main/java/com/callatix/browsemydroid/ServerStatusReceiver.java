/*
 * Mirrors status broadcasts on the MainFragment. Each broadcast first refreshes the IP view. The
 * optional extras then set the title from HTML text and update the shutdown countdown. A "popup"
 * extra opens UpitPristupa to ask the user about that address.
 */
package com.callatix.browsemydroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

final class ServerStatusReceiver extends BroadcastReceiver {
  final MainFragment owner;

  ServerStatusReceiver(MainFragment owner) {
    super();
    this.owner = owner;
  }

  @Override
  public final void onReceive(Context context, Intent status) {
    owner.updateIpAddress();
    if (status.getStringExtra("akcija") != null) {
      owner.titleView.setText(Html.fromHtml(status
          .getStringExtra("akcija")));
    }
    String timer = status
        .getStringExtra("tajmer");
    if (timer != null) {
    	// The value "-14" sets the timer text to "..." without showing a countdown. "0" shows the
    	// same text and also sets the button back to "Start server".
    	if (!timer.equals("-14")) {
      owner.timerView.setText("server shutdown in: " + timer);
      if (timer.equals("0")){
        owner.serverButton.setText("Start server");
        owner.timerView.setText("...");
        }
    	} else {
    		owner.timerView.setText("...");
    	}
    }
    
    String popupAddress = status
            .getStringExtra("popup");
        if (popupAddress != null) {
          // The address goes under "ipAdresaUpita", which UpitPristupa reads in onCreate.
          // FLAG_ACTIVITY_CLEAR_TOP brings an existing UpitPristupa to the top instead of stacking
          // another.
          Intent intent = new Intent(context, UpitPristupa.class);
          Bundle bundle = new Bundle();
          bundle.putString("ipAdresaUpita", popupAddress);
          intent.putExtras(bundle);
          intent.setAction(Intent.ACTION_MAIN);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          
          owner.startActivity(intent); 
        }

  }
}
