/*
 * Maps each flat list position onto a section by walking the sections in order. Each section takes
 * its row count plus one header position. View types are shifted per section so that rows from
 * different section adapters never share a type number. limitCount only cuts getCount; the lookups
 * still cover every position.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of titled sections: each section is a header row (layout list_header) followed by the
 * rows of its own adapter. View type 0 is a header, whose item is its title. At most limitCount
 * rows are shown.
 */
public class SpaSeparatedListAdapter extends BaseAdapter {
	public static final int TYPE_SECTION_HEADER = 0;

	final List<String> titles = new ArrayList<String>();
	final List<Adapter> sections = new ArrayList<Adapter>();
	final ArrayAdapter<String> headers;
	SpaTheme themeOptions;
	int limitCount = 50;

	public SpaSeparatedListAdapter(Context context, SpaTheme theme) {
		themeOptions = theme;
		// Backed by titles, so header view i shows the title added with section i.
		headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.list_header_title, titles);
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			// For example, with sections of 2 and 3 rows, position 5 skips 3 positions (header A,
			// two rows) and becomes row 1 of section B.
			if (position == 0) return titles.get(i);
			if (position < size) return sections.get(i).getItem(position - 1);
			position -= size;
		}
		return null;
	}

	/**
	 * Every row, headers included, whatever limitCount says.
	 */
	public int getTotalCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	public int getCount() {
		return Math.min(getTotalCount(), limitCount);
	}

	public int getViewTypeCount() {
		// Type 0 is reserved for headers, so the section types start at 1.
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) return TYPE_SECTION_HEADER;
			// The offset is 1 plus the type counts of the earlier sections. For example, if the
			// first section has 2 types, the second section's type 0 becomes 3.
			if (position < size) return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Reached only for a position past the last row.
		return -1;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		// Headers cannot be clicked.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// The same convertView is passed on, which is safe only because ListView recycles
				// views by the distinct types above.
				View header = headers.getView(i, convertView, parent);
				if (themeOptions != null && themeOptions.useTheme) {
					TextView title = (TextView) header.findViewById(R.id.list_header_title);
					// Themed headers take the send colours.
					title.setBackgroundResource(themeOptions.sendColor);
					title.setTextColor(themeOptions.sendTextColor);
				}
				return header;
			}
			if (position < size) return adapter.getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}
}
