package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Sorts a thread's messages into sections by age: group 0 holds the no-messages placeholder, then
 * today, yesterday, the last week, the last month and older. Empty groups are null in msgGroup.
 */
public class SpaTextSMSListGroup {
	static String[] msgGroupTitle = { "Messages", "Today", "Yesterday", "Last 7 Days", "Last 30 Days", "Older" };

	SpaTextSMSList[] msgGroup = new SpaTextSMSList[msgGroupTitle.length];
	int msgTextSize = SpaTextConsts.txt_med;
	Context spaContext;
	LayoutInflater spaInflater;

	public SpaTextSMSListGroup(Context ctx, LayoutInflater inflater) {
		spaContext = ctx;
		spaInflater = inflater;
		msgGroupTitle[0] = ctx.getString(R.string.smsTextMsgListNoMessages);
	}

	/**
	 * The group a message belongs to: 0 for info entries, otherwise by the calendar days between
	 * its time and now.
	 */
	int groupOf(SpaTextMsg msg) {
		if (msg.isInfoMsg() || msg.msgTimestamp == null) {
			return 0;
		}
		long days = daysAgo(msg.msgTimestamp);
		if (days <= 0) return 1;
		if (days == 1) return 2;
		if (days < 7) return 3;
		if (days < 30) return 4;
		return 5;
	}

	private static long daysAgo(Date date) {
		Calendar then = startOfDay(date);
		Calendar today = startOfDay(new Date());
		return Math.round((today.getTimeInMillis() - then.getTimeInMillis()) / 86400000.0);
	}

	private static Calendar startOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public void insert(SpaTextMsg msg) {
		int idx = groupOf(msg);
		if (msgGroup[idx] == null) {
			addList(idx, msgGroupTitle[idx], new ArrayList<SpaTextMsg>());
		}
		msgGroup[idx].addMsg(msg);
	}

	public void remove(SpaTextMsg msg) {
		int idx = getMsgGroup(msg.msgID);
		if (idx < 0) {
			return;
		}
		List<SpaTextMsg> list = msgGroup[idx].txtMsgList;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).msgID.equals(msg.msgID)) {
				list.remove(i);
				break;
			}
		}
	}

	public SpaTextSMSList getGroup(int idx) {
		return msgGroup[idx];
	}

	public boolean hasGroup(int idx) {
		return msgGroup[idx] != null;
	}

	/**
	 * The index of the group holding the message with this id, or -1.
	 */
	public int getMsgGroup(String msgID) {
		for (int i = 0; i < msgGroup.length; i++) {
			if (msgGroup[i] != null) {
				for (SpaTextMsg msg : msgGroup[i].txtMsgList) {
					if (msg.msgID.equals(msgID)) return i;
				}
			}
		}
		return -1;
	}

	public void addList(int idx, String title, List<SpaTextMsg> msgs) {
		SpaTextSMSList list = new SpaTextSMSList(idx, title, msgs);
		list.msgTextSize = msgTextSize;
		list.getAA(spaContext, spaInflater);
		msgGroup[idx] = list;
	}

	public void removeList(int idx) {
		msgGroup[idx] = null;
	}

	public void clear() {
		for (int i = 0; i < msgGroup.length; i++) {
			msgGroup[i] = null;
		}
	}

	/**
	 * The messages in all groups.
	 */
	public int getMsgCount() {
		int count = 0;
		for (SpaTextSMSList list : msgGroup) {
			if (list != null) count += list.txtMsgList.size();
		}
		return count;
	}

	/**
	 * The rows the groups fill in a sectioned list: their messages plus one header each.
	 */
	public int getCount() {
		int count = 0;
		for (SpaTextSMSList list : msgGroup) {
			if (list != null) count += list.txtMsgList.size() + 1;
		}
		return count;
	}
}
