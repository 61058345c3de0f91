/*
 * Dialog button handler that cancels its dialog; the stored KontrolaPristupa owner takes no part
 * in the click.
 */
package com.callatix.browsemydroid;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
  final KontrolaPristupa owner;

  CancelClickListener(KontrolaPristupa owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    paramDialogInterface.cancel();
  }
}
