/*
 * Dialog button handler whose click does nothing; it keeps a MainFragmentActivity reference that
 * the click never uses.
 */
package com.callatix.browsemydroid;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
  final MainFragmentActivity owner;

  NoOpDialogListener(MainFragmentActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
  }
}
