/*
 * Dialog button handler that stores the app's current versionCode under "verzija" in the
 * "BrowseMyDroid" preferences, the same file AccessList uses.
 */
package com.callatix.browsemydroid;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

final class VersionSaveListener implements DialogInterface.OnClickListener {
  final MainFragment owner;

  VersionSaveListener(MainFragment owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    SharedPreferences sp = owner.getActivity().getSharedPreferences("BrowseMyDroid", 0);
    SharedPreferences.Editor spEdit = sp.edit();
    try {
      // If the package lookup fails, nothing is put, but commit still runs and any earlier stored
      // value stays.
      spEdit.putInt("verzija", owner.context.getPackageManager().getPackageInfo(owner.context.getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
    }
    spEdit.commit();
  }
}
