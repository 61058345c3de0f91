/*
 * Dialog button handler that calls the owning MainFragmentActivity's hideMenu, whatever button was
 * pressed; the dialog itself is left alone.
 */
package com.callatix.browsemydroid;

import android.content.DialogInterface;

final class ReloadClickListener implements DialogInterface.OnClickListener {
  final MainFragmentActivity owner;

  ReloadClickListener(MainFragmentActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
	  owner.hideMenu(); 
  }
}
