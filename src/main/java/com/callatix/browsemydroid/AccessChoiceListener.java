/*
 * Dialog button handler that turns the checked radio button into an access code and passes it,
 * with the state of the remember checkbox, to the owning KontrolaPristupa for one address.
 */
package com.callatix.browsemydroid;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

final class AccessChoiceListener implements DialogInterface.OnClickListener {
  final KontrolaPristupa owner;
  private final RadioGroup accessGroup;
  private final String ipAddress;
  private final CheckBox rememberCheck;

  AccessChoiceListener(KontrolaPristupa owner, RadioGroup accessGroup,
      String ipAddress, CheckBox rememberCheck) {
    this.owner = owner;
    this.accessGroup = accessGroup;
    this.ipAddress = ipAddress;
    this.rememberCheck = rememberCheck;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    int selectedAccessId = accessGroup.getCheckedRadioButtonId();
    View checkedButton = accessGroup
        .findViewById(selectedAccessId);
    // The code is the checked button's position among the group's children, so the first button
    // gives 0. The string sent is that index plus a newline, for example "2\n".
    Integer selectedIndex = Integer.valueOf(accessGroup
        .indexOfChild(checkedButton));

    owner.changeAccess(ipAddress, selectedIndex.toString()
        + "\n", rememberCheck.isChecked());

  }
}
