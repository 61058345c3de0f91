/*
 * Renders each access entry as a numbered row showing the address and a description of its level.
 * The constructor's array sets the row count, but getView reads the text from owner.permissions by
 * position, so the two must line up. Rows are reused through convertView.
 */
package com.callatix.browsemydroid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Class used to populate the list view of granted access list. Parses the string and populates it dynamicaly into the listview.
 */
public final class AccessListAdapter extends ArrayAdapter {
  final KontrolaPristupa owner;
  int resource = R.layout.rowtrip;
  /**
   * These hold the last parsed values between calls, so a row whose entry fails to parse shows
   * what the previous call left.
   */
  private String ipAdresaText; 
  private String accessText; 

  public AccessListAdapter(KontrolaPristupa owner,
      Context paramContext, String[] paramArrayOfString) {
    super(paramContext, R.layout.rowtrip, paramArrayOfString);
    this.owner = owner;
  }

  @Override
  public final View getView(int position, View convertView,
      ViewGroup parent) {
    View rowView = convertView;
    LayoutInflater layoutInflater;

    if (rowView == null) {
      layoutInflater = owner.getActivity().getLayoutInflater();
      rowView = layoutInflater.inflate(resource, parent, false);
    }

    TextView redniBroj = (TextView) rowView.findViewById(R.id.redniBroj);
    TextView ipAdresa = (TextView) rowView.findViewById(R.id.ipAdresa);
    TextView dozvola = (TextView) rowView.findViewById(R.id.dozvola);
    
    // Colours are reset on every call because a reused row may still be red from a denied entry.
    ipAdresa.setTextColor(Color.WHITE);
    dozvola.setTextColor(Color.WHITE);
    
    
    try {
     
      // An entry is split on single spaces into address and level. Level "2" reads as read-write,
      // "1" as read-only, and "0" as denied in red; any other level leaves the access text empty.
      String [] razdvojeno= owner.permissions[position].split(" ");
      ipAdresaText=razdvojeno[0];
      accessText = "";
      
      String dop = razdvojeno[1].trim();
      
      if (dop.equals("2")){
    	  accessText = "Read and write access";
      } else if (dop.equals("1")){
    	  accessText = "Read only access";
      } else if(dop.equals("0")){
    	  accessText = "Access is denied";
    	  ipAdresa.setTextColor(Color.RED);
    	  dozvola.setTextColor(Color.RED);
    	  
      }

    } catch (Exception e) {
    	// When parsing fails on an empty permissions array, null is returned instead of a row.
    	// Other failures still fill and return the row.
    	if (owner.permissions.length==0){
    		return null;
    	};
    }

    try {
      redniBroj.setText((position + 1) + ".");
      ipAdresa.setText(ipAdresaText);
      dozvola.setText(accessText);
    } catch (Exception e) {

    }

    return rowView;
  }
 
}
