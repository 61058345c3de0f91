package com.callatix.browsemydroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

final class ServerStatusReceiver extends BroadcastReceiver {
  final MainFragment owner;

  ServerStatusReceiver(MainFragment paramFragment1) {
    super();
    this.owner = paramFragment1;
  }

  @Override
  public final void onReceive(Context paramContext1, Intent paramIntent1) {
    // Extras: "akcija" is HTML for the title, "tajmer" is the countdown, and "popup" is the
    // address of a client asking for access.
    paramIntent1.getStringExtra("akcija");
    owner.updateIpAddress();
    if (paramIntent1.getStringExtra("akcija") != null) {
      owner.titleView.setText(Html.fromHtml(paramIntent1
          .getStringExtra("akcija")));
    }
    String retAkcest = paramIntent1
        .getStringExtra("tajmer");
    if (retAkcest != null) {
    	// "-14" clears the timer display. "0" means the countdown ended, so the button goes back
    	// to "Start server". Any other value is shown as the time left.
    	if (!retAkcest.equals("-14")) {
      owner.timerView.setText("server shutdown in: " + retAkcest);
      if (retAkcest.equals("0")){
        owner.serverButton.setText("Start server");
        owner.timerView.setText("...");
        }
    	} else {
    		owner.timerView.setText("...");
    	}
    }
    
    String retAkcest2 = paramIntent1
            .getStringExtra("popup");
        if (retAkcest2 != null) {
          Intent intent = new Intent(paramContext1, UpitPristupa.class);
          Bundle bundle = new Bundle();
          // UpitPristupa reads the address from this key.
          bundle.putString("ipAdresaUpita", retAkcest2);
          intent.putExtras(bundle);
          intent.setAction("android.intent.action.MAIN");
          intent.setFlags(67108864); 
          
          owner.startActivity(intent); 
        }

  }
}
