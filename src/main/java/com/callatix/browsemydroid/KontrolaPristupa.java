package com.callatix.browsemydroid;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The access-control screen: lists the remembered "address level" entries, and a tap on one
 * changes its level.
 */
public class KontrolaPristupa extends Fragment {
	ListView listView;
	String[] permissions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		// Opaque and clickable, so the screen below neither shows nor takes taps.
		listView.setBackgroundColor(Color.BLACK);
		listView.setClickable(true);
		listView.setOnItemClickListener(new FolderClickListener(this));
		showList();
		return listView;
	}

	private void showList() {
		permissions = (String[]) new AccessList(getActivity()).ipAddresses.toArray(new String[0]);
		listView.setAdapter(new AccessListAdapter(this, getActivity(), permissions));
	}

	/** Opens the access dialog for one "address level" entry, with its level checked. */
	void showAccessDialog(String entry) {
		String[] parts = entry.split(" ");
		View view = getActivity().getLayoutInflater().inflate(R.layout.upitpristupa, null);
		((TextView) view.findViewById(R.id.tv)).setText(parts[0]);
		view.findViewById(R.id.gumbPost).setVisibility(View.GONE);
		RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroupa);
		group.check(group.getChildAt(Integer.parseInt(parts[1].trim())).getId());
		CheckBox remember = (CheckBox) view.findViewById(R.id.checkBoxTrajnost);
		remember.setChecked(true);
		new AlertDialog.Builder(getActivity()).setView(view)
				.setPositiveButton("OK", new AccessChoiceListener(this, group, parts[0], remember))
				.setNegativeButton("Cancel", new CancelClickListener(this)).show();
	}

	/**
	 * Writes "address level" for the address: kept in the preferences when remember is ticked,
	 * dropped from them when not. A running server reloads the list before its next client.
	 */
	void changeAccess(String address, String level, boolean remember) {
		AccessList list = new AccessList(getActivity());
		for (int i = list.ipAddresses.size() - 1; i >= 0; i--) {
			if (AccessList.matchesAddress((String) list.ipAddresses.get(i), address)) {
				list.ipAddresses.remove(i);
			}
		}
		if (remember) {
			list.ipAddresses.add(address + " " + level.trim());
		}
		list.saveAddresses();
		BrowseServer.refreshRequested = 1;
		showList();
	}
}
