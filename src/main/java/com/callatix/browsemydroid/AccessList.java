/*
 * Keeps the remembered client entries, each a string whose first whitespace-separated token is an
 * address and whose second is an access level. The list is stored in the "BrowseMyDroid" shared
 * preferences as one string joined by ",,,". loadAddresses rebuilds the list from that string and
 * saveAddresses writes it back, so a change to ipAddresses is kept only once saveAddresses runs.
 * The static fields state, persistent and accessLevel are shared with UpitPristupa, which sets
 * them when the user answers the access prompt. Constructing an instance resets all three.
 */
package com.callatix.browsemydroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class AccessList {
  public List ipAddresses;
  Context context;
  public static int state;
  public static boolean persistent;
  public static int accessLevel;

  public AccessList(Context context) {
    this.context = context;
    ipAddresses = new ArrayList();
    state = 44;
    accessLevel = 0;
    persistent = false;
    loadAddresses();
  }

  /**
   * Pripuni stringove iz stringa u sharedPreferences
   * u listu ip adresa
   */
  public final void loadAddresses() {
    SharedPreferences sp = context.getSharedPreferences("BrowseMyDroid", 0);

    ipAddresses = null;
    ipAddresses = new ArrayList();
    // A missing preference yields the empty default, whose single empty piece is skipped. For
    // example, "a 1,,,b 2,,," loads two entries.
    String[] storedAddresses = sp.getString("ipAdrese", "").split(",,,");
    for (int i = 0; i < storedAddresses.length; i++) {
   	if (!storedAddresses[i].equals("")){
    	ipAddresses.add(storedAddresses[i]);
      
   	}
    };

  }

  /*
   * Checks if the address is contained in the ipAddresses list. Returns true
   * if it does, false if not.
   */
  public final boolean hasAddress(String address) {
    // The loop keeps the last matching index, but only whether any match was found matters.
    int alias = -1;

    for (int i = 0; i < ipAddresses.size(); i++) {
      if (matchesAddress((String) ipAddresses.get(i), address)) {
        alias = i;
      }
    }
    if (!(alias > -1)) {
      return false;
    }
    return true;
  }

  /**
   * Returns the level token of the last matching entry, so "host 2" gives 2. With no match,
   * dozvola stays "" and parseInt throws NumberFormatException, so call hasAddress first. An entry
   * holding only an address makes the second nextToken throw.
   */
  public final int getAccessLevel(String address) {
    String dozvola = "";
    for (int i = 0; i < ipAddresses.size(); i++) {
      if (matchesAddress((String) ipAddresses.get(i), address)) {
        StringTokenizer razdvoji = new StringTokenizer(
            (String) ipAddresses.get(i));
        // skip the address token
        razdvoji.nextToken();
        String dozvolanerazdv = razdvoji.nextToken();
        dozvola = dozvolanerazdv;
      }
    }
    return Integer.parseInt(dozvola);
  }

  /**
   * Only the first token of the entry is compared, so "host 1" matches "host" but not "hos". Null
   * on either side gives false.
   */
  static boolean matchesAddress(String entry, String address) {
    if (entry == null || address == null) {
      return false;
    }
    StringTokenizer tokens = new StringTokenizer(entry);
    return tokens.hasMoreTokens() && tokens.nextToken().equals(address);
  }

  /**
   * saves addresses into shared preferences
   */
  public final void saveAddresses() {
    // Every non-empty entry is followed by ",,,", so the stored string ends with the separator.
    // loadAddresses skips the empty piece this leaves.
    StringBuilder sb = new StringBuilder();

    for (String s : (List<String>) ipAddresses) {
      String s1 = s;
      if (!(s1.equals(""))) {
        sb.append(s1 + ",,,");
      }
    }
    String spString = sb.toString();
    SharedPreferences sp = context.getSharedPreferences("BrowseMyDroid", 0);
    SharedPreferences.Editor spEdit = sp.edit();
    spEdit.putString("ipAdrese", spString);
    spEdit.commit();
  }
}
