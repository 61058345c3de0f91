/*
 * Button handler that starts or stops the service in owner.serviceIntent, based on the static
 * Servis.running flag. It updates the button text and flips the flag only after the service call
 * returns. If anything throws, a start is tried once more when the flag is still 0. A stop that
 * throws leaves the flag at 1.
 */
package com.callatix.browsemydroid;

import android.view.View;

final class ServerToggleListener implements View.OnClickListener {
  final MainFragment owner;

  ServerToggleListener(MainFragment ownerArg) {
    this.owner = ownerArg;
  }

  @Override
  public final void onClick(View view) {
    try {
      if (Servis.running == 0) {
        owner.getActivity().startService(owner.serviceIntent);
        owner.serverButton.setText("Stop server");
        owner.updateIpAddress();
        Servis.running = 1;
      } else {
        owner.getActivity().stopService(owner.serviceIntent);
        owner.serverButton.setText("Start server");
        owner.ipView.setText("Not started");
        Servis.running = 0;
        // Stopping also sets the shared Servis.timerSeconds counter to 0.
        Servis.timerSeconds=0;
      }
    } catch (Exception e) {
      try {
        if (Servis.running == 0) {
          owner.getActivity().startService(owner.serviceIntent);
          owner.serverButton.setText("Stop server");
          owner.updateIpAddress();
          Servis.running = 1;
        }

      } catch (Exception g) {

      }

    }

  }
}
