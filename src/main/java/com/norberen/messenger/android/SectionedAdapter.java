/*
 * Flattens an ordered list of Sections into one ListView adapter. Each non-empty section takes a
 * header row holding its title, followed by one row per item, and empty sections take no rows. A
 * position is mapped to its section by summing the sizes of earlier sections. Headers are String
 * items with view type -2 and are disabled, while item rows use their section's view type and are
 * built by Section.createView.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SectionedAdapter extends BaseAdapter {

	private List<Section> sections;
	private Context context;

	public SectionedAdapter(Context context) {
		this.context = context;
	}

	public static abstract class Section {

		String title;
		List<?> items;
		int viewType;

		public Section(String title, int viewType) {
			this.viewType = viewType;
			this.title = title;

		}

		public int getViewType() {
			return viewType;
		}

		public abstract View createView(int index);

		public void setItems(List<?> items) {
			this.items = items;
		}

		public Object getItem(int index) {
			return items == null ? null : items.get(index);
		}

		public String getTitle() {
			return title;
		}

		public int getItemCount() {
			return items != null ? items.size() : 0;
		}
		
		public List<?> getItems()
		{
			return items;
		}

		/**
		 * Clears the stored list in place. That list is the reference given to setItems, so a
		 * caller holding it sees it emptied, and the adapter is not notified.
		 */
		public void clearItems() {
			if (items != null)
				items.clear();
		}
	}

	public void addSection(Section section) {

		if (sections == null)
			sections = new ArrayList<Section>();

		sections.add(section);
	}

	/**
	 * addSection must have been called first, because sections stays null until then.
	 */
	@Override
	public int getCount() {

		int total = 0;

		for (Section s : sections)
			total += getSectionSize(s);

		return total;
	}

	@Override
	public Object getItem(int i) {

		Object item = null;
		for (Section s : sections) {

			Pair<Integer, Integer> range = getSectionRange(s);			
			
			if (range.first == -1)
				continue;

			if (i == range.first) {
				item = s.getTitle();
				break;
			} else if (i > range.first && i <= range.second) {
				item = s.getItem(i - (range.first + 1));
				break;
			}
		}

		return item;
	}

	@Override
	public long getItemId(int i) {
		return -1;
	}

	@Override
	public int getItemViewType(int i) {
		Object item = getItem(i);
		if (item instanceof String)
			return -2;

		Section s = getSectionForPosition(i);

		return s != null ? s.getViewType() : -1;
	}

	/**
	 * Header views reuse convertView when one is given. Item rows always come fresh from
	 * createView, which receives the index within its own section.
	 */
	@Override
	public View getView(int i, View view, ViewGroup parent) {
		Object item = getItem(i);
		if (item instanceof String) {

			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.list_header, null);
			}

			TextView title = (TextView) view.findViewById(R.id.headerTitle);

			title.setText((String) item);
		} else {
			Section s = getSectionForPosition(i);

			view = s.createView(i - (getSectionRange(s).first + 1));
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return sections.size() + 1;
	}

	/**
	 * True only before any section is added; sections that hold no items still count as not empty.
	 */
	@Override
	public boolean isEmpty() {
		return sections == null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int i) {
		return getItemViewType(i) != -2;
	}

	/**
	 * Returns the inclusive range of flat positions a section covers, header included, or (-1, -1)
	 * when it is empty. Example: sections of 2 and 3 items give ranges (0, 2) and (3, 6), and
	 * position 4 maps to item 4 - (3 + 1) = 0 of the second section.
	 */
	private Pair<Integer, Integer> getSectionRange(Section s) {
		Pair<Integer, Integer> range = null;

		int len = getSectionSize(s);		
		
		if (len == 0) {
			range = new Pair<Integer, Integer>(-1, -1);
		} else {
			int current = sections.indexOf(s);
			int min = 0;
			for (int i = 0; i < current; i++) {

				Section sec = sections.get(i);

				min += getSectionSize(sec);
			}
			range = new Pair<Integer, Integer>(min, min + len - 1);
		}

		return range;
	}

	/**
	 * Item count plus one for the header row, or zero for a section with no items.
	 */
	private int getSectionSize(Section s) {
		int size = s.getItemCount();
		if (size > 0)
			size++;
		else
			size = 0;

		return size;
	}

	public Section getSectionForPosition(int i) {
		Section section = null;

		for (Section s : sections) {
			Pair<Integer, Integer> range = getSectionRange(s);
			// The (-1, -1) range of an empty section can match only -1, which is never a real
			// position.
			if (i >= range.first && i <= range.second) {
				section = s;
				break;
			}
		}

		return section;
	}
}
