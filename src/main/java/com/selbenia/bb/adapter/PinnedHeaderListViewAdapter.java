/*
 * Feeds a contact list grouped under letter sections, with a pinned header at the top of
 * PinnedHeaderListView. initData turns the per-section counts into starting row positions and
 * checks each user whose id matches one in the selection list. getPositionForSection and
 * getSectionForPosition translate between sections and rows through that positions array. getView
 * uses them to show a letter title only on a section's first row, and getPinnedHeaderState uses
 * them to push the header up on a section's last row. onScroll passes the first visible row to the
 * list so it can update the header.
 */
package com.selbenia.bb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selbenia.bb.R;
import com.selbenia.bb.model.User;
import com.selbenia.bb.views.PinnedHeaderListView;

import java.util.Arrays;
import java.util.List;

public class PinnedHeaderListViewAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener, SectionIndexer {
	/**
	 * 所有汉字拼音首字母
	 */
	public static final String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * The same 27 labels as ALL_CHARACTER, one per element.
	 */
	public static String[] ALL_SECTION = { "#", "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z" };

	private List<User> userList;
	private String[] sections;
	/**
	 * Total rows across all sections, the sum of counts; rows at or past it map to section -1.
	 */
	private int count;
	/**
	 * positions[i] is the first row of section i; the values ascend, as binarySearch requires.
	 */
	private int[] positions;
	private Context context;
	private int locationPosition = -1;
	
	public PinnedHeaderListViewAdapter(Context context,
			List<User> userList, List<User> selectUserList, String[] sections, int[] counts) {
		this.context = context;
		this.sections = sections;
		// Sized once from the constructor's counts; updateData refills the same array.
		positions = new int[counts.length];
		initData(userList, selectUserList, counts);
	}
	
	public List<User> getUserList() {
		return this.userList;
	}

	@Override
	public int getCount() {
		return userList == null ? 0 : userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_user_with_check_and_phone_and_name, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.select);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.phone = (TextView) convertView.findViewById(R.id.phone);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		User user = userList.get(position);
		// A row is the first of its section when that section's start equals it; only then is the
		// letter title visible.
		int section = getSectionForPosition(position);
		// 判断是否是第一次出现该字母
		if (getPositionForSection(section) == position) {
			viewHolder.title.setVisibility(View.VISIBLE);
			viewHolder.title.setText(userList.get(position).getCharacter());
		} else {
			viewHolder.title.setVisibility(View.GONE);
		}
		viewHolder.name.setText(user.getUsername());
		viewHolder.checkBox.setChecked(user.isCheck());
		// The phone field shows the user's id.
		viewHolder.phone.setText(user.getId());

		return convertView;
	}

	class ViewHolder {
		TextView title;
		CheckBox checkBox;
		TextView name;
		TextView phone;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}
	
	// 返回值: 0 隐藏, 1 显示, 2 被推上
	@Override
	public int getPinnedHeaderState(int position) {
		if (userList.size() == 0) {
			return 0;
		}
		// 头是隐藏的
		if (position == 0) {
			return 0;
		}
		if (locationPosition != -1 && locationPosition == position) {
			return 0;
		}
		locationPosition = -1;
		// 给下一个Item的字母和当前Item的字母
		int section = getSectionForPosition(position);
		// With counts {2,3,1}, positions are {0,2,5}. Row 4 is in section 1, whose next section
		// starts at 5, so it returns 2 and the header is pushed up; row 3 returns 1. For the last
		// section the next start is -1, so the state stays 1.
		int nextSectionPosition = getPositionForSection(section + 1);
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			return 2;
		}
		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		if (userList.size() > 0) {
			// The header takes the letter of the given row's user.
			TextView textView = (TextView) header.findViewById(R.id.pinned_header_title);
			textView.setText(userList.get(position).getCharacter());
		}
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (section >= 0 && section < sections.length) {
			return positions[section];
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position >= 0 && position < count) {
			// A hit is the section starting exactly at that row. A miss returns -(insertion point)
			// - 1, so -index - 2 is the section before the insertion point: with positions
			// {0,2,5}, row 3 gives index -3 and section 1.
			int index = Arrays.binarySearch(positions, position);
			return index >= 0 ? index : -index - 2;
		}
		return -1;
	}
	
	/**
	 * Recomputes positions and check marks, then redraws the list.
	 */
	public void updateData(List<User> userList, List<User> selectUserList, int[] counts) {
		initData(userList, selectUserList, counts);
		notifyDataSetChanged();
	}
	
	private void initData(List<User> userList, List<User> selectUserList, int[] counts) {
		this.userList = userList;
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			// Section labels are normalised in the caller's own array: null becomes empty and the
			// rest are trimmed.
			if (sections[i] == null) {
				sections[i] = "";
			} else {
				sections[i] = sections[i].trim();
			}
			positions[i] = position;
			position += counts[i];
		}
		count = position;
		
		// Every user is first unchecked, then checked if any selected user has an equal id. A null
		// or empty selection leaves all users unchecked.
		for (int i = 0; i < this.userList.size(); i++) {
			this.userList.get(i).setCheck(false);
			if (selectUserList == null || selectUserList.size() <= 0) {
				continue;
			}
			for (int j = 0; j < selectUserList.size(); j++) {
				if (this.userList.get(i).getId().equals(selectUserList.get(j).getId())) {
					this.userList.get(i).setCheck(true);
				}
			}
		}
	}
}
