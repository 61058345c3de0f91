/*
 * List click handler that takes the text of the tapped item from the owner's listView and opens
 * the owner's access dialog for it. Any exception along the way is swallowed.
 */
package com.callatix.browsemydroid;

import android.view.View;
import android.widget.AdapterView;

final class FolderClickListener implements AdapterView.OnItemClickListener {
  final KontrolaPristupa owner;

  FolderClickListener(KontrolaPristupa owner) {
    this.owner = owner;
  }

  @Override
  public final void onItemClick(AdapterView paramAdapterView,
      View paramView, int paramInt, long paramLong) {
    try {
      owner.showAccessDialog(owner.listView
          .getItemAtPosition(paramInt).toString());
    } catch (Exception localException) {
    }
  }
}
