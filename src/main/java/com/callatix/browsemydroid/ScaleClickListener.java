/*
 * Dialog button handler that reads a number from the text field and saves it through the owner as
 * the scaling value.
 */
package com.callatix.browsemydroid;

import android.content.DialogInterface;
import android.widget.EditText;

final class ScaleClickListener implements DialogInterface.OnClickListener {
  private final EditText input;
  
  final MainFragmentActivity owner;

  ScaleClickListener(MainFragmentActivity owner, EditText input) {
    this.owner = owner;
    this.input = input;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) { 
	  try {
		    // Values below 0.5 are raised to 0.5, so "0.2" saves "0.5". Float.toString means "2"
		    // saves "2.0", and text that is not a number saves "1".
		    Float n = Float.valueOf(input.getText().toString());
		    if (n<0.5f){
		    	n=0.5f;
		    };
		    owner.setScalingInFile(n.toString());
		    } catch(NumberFormatException nfe) {
		    	owner.setScalingInFile("1");
		    }    
  }
}
