/*
 * Dialog button handler that finishes the activity hosting the owning MainFragment, whichever
 * button index was pressed.
 */
package com.callatix.browsemydroid;

import android.content.DialogInterface;

/**
 * Utility class to exit fragment
 */
final class ExitClickListener implements DialogInterface.OnClickListener {
  final MainFragment owner;

  ExitClickListener(MainFragment owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) { 
	  owner.getActivity().finish();
  }
}
