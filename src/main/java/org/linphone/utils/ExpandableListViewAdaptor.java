/*
 * Adapts a list of question strings, plus a map from each question to its answer strings, for an
 * ExpandableListView. Groups come from the header list in order, and children come from the map
 * entry keyed by the group's text. Each row view is inflated once and then reused.
 */
package org.linphone.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.v2.africallshop.R;

import java.util.HashMap;
import java.util.List;

/**
 * FAQ list: each question (group) has its answer as only child.
 */
public class ExpandableListViewAdaptor extends BaseExpandableListAdapter {
    private final List<String> headers;
    private final HashMap<String, List<String>> data;

    public ExpandableListViewAdaptor(List<String> headers, HashMap<String, List<String>> data) {
        this.headers = headers;
        this.data = data;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children are looked up by header text, so two equal headers share one entry, and a
        // header with no entry shows 0 children rather than failing.
        List<String> children = data.get(headers.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Only valid for positions getChildrenCount reported; a header without a map entry reports
        // none to ask for.
        return data.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are bare positions, hence not stable: they shift whenever the header list changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.faq_question)).setText(getGroup(groupPosition));
        // Rotation is set on every bind, not only on inflate, because a reused view may still
        // carry another group's expanded state.
        convertView.findViewById(R.id.faq_expand_icon).setRotation(isExpanded ? 270f : 90f);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_answer, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.faq_answer_text)).setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
