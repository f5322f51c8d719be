/*
 * Shows opening folders grouped under colour labels in an ExpandableListView whose child rows are
 * themselves one-group expandable lists. getChildView reads the colour label from groups, then the
 * folder key from childrenByGroup. It takes that folder's opening keys from keysByChild and builds
 * an OpeningListAdapter over them and statsByOpening. The stored selectedGroup and selectedChild
 * decide which folder row is drawn open. Taps on an inner folder header or opening row are turned
 * into Listener calls carrying the outer positions and the string keys.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talvazo.chessrepertoiretrainer.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.opening.ui.OpeningListAdapter;

/**
 * The three-level opening tree: colour groups, then folder rows, then opening rows. Each folder row
 * is a one-group ExpandableListView whose OpeningListAdapter lists that folder's openings with their
 * stats. Groups are colour labels; childrenByGroup maps a label to its prefixed folder keys;
 * keysByChild maps a folder key to its prefixed opening keys; statsByOpening maps an opening key to
 * its eight stats.
 */
public class OpeningsAdapter extends BaseExpandableListAdapter {

    /**
     * Told of taps in the tree. A folder tap selects the folder and clears the opening; an opening
     * tap reports its row, then its colour label, folder key and opening key.
     */
    public interface Listener {
        void selectOpening(int groupPosition, int childPosition);

        void onChildSelected(ExpandableListView parent, View v, int groupPosition, int childPosition, int position);

        void selectChildByKey(ExpandableListView parent, View v, String colorLabel, String folderKey, String key);

        void clearSelectedOpening(String folderKey, String colorLabel);
    }

    private final Context context;
    private final Listener listener;
    /**
     * The four collections are held as given, not copied, and are replaced together only by
     * updateData. A colour label missing from childrenByGroup counts as having no folders in
     * getChildrenCount.
     */
    private List groups;
    private Map childrenByGroup;
    private Map keysByChild;
    private Map statsByOpening;
    /**
     * A value of -1 means nothing is selected. Only selectedGroup and selectedChild are read here,
     * to choose the folder row that getChildView opens. selectedChildPosition is stored for
     * callers.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;
    private int selectedChildPosition = -1;

    public OpeningsAdapter(Context context, List groups, Map childrenByGroup, Map keysByChild,
                           Listener listener, Map statsByOpening) {
        this.context = context;
        this.listener = listener;
        updateData(groups, childrenByGroup, keysByChild, statsByOpening);
    }

    /**
     * Swaps all four collections and makes the outer list rebuild its rows. The selection indices
     * are not reset, so they keep pointing at the same positions in the new data.
     */
    public void updateData(List groups, Map childrenByGroup, Map keysByChild, Map statsByOpening) {
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.keysByChild = keysByChild;
        this.statsByOpening = statsByOpening;
        notifyDataSetChanged();
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public void setSelectedGroup(int selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    public int getSelectedChild() {
        return selectedChild;
    }

    public void setSelectedChild(int selectedChild) {
        this.selectedChild = selectedChild;
    }

    public int getSelectedChildPosition() {
        return selectedChildPosition;
    }

    public void setSelectedChildPosition(int selectedChildPosition) {
        this.selectedChildPosition = selectedChildPosition;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List children = (List) childrenByGroup.get(groups.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only reached for child positions below getChildrenCount, which is nonzero only when the
        // label has a folder list.
        return ((List) childrenByGroup.get(groups.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so an id does not tell which folder a
        // row held before an updateData.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled group row is reused as it is, and only its label text is set again.
            convertView = LayoutInflater.from(context).inflate(R.layout.on_the_settings_screen_layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.groupName)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    /**
     * A new folder list each time, expanded when it is the selected folder.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh FolderListView is built on every call. Whether a
        // folder is open therefore depends only on the stored selection, not on earlier taps in a
        // reused row.
        final String colorLabel = (String) getGroup(groupPosition);
        final String folderKey = (String) getChild(groupPosition, childPosition);
        Map folder = new HashMap();
        // The inner adapter gets a one-entry map and a one-item group list, so its group 0 is this
        // folder and its children are the folder's opening keys.
        folder.put(folderKey, keysByChild.get(folderKey));
        final FolderListView folderList = new FolderListView(context);
        folderList.setAdapter(new OpeningListAdapter(context, Collections.singletonList(folderKey), folder, statsByOpening));
        folderList.setGroupIndicator(null);
        if (groupPosition == selectedGroup && childPosition == selectedChild) {
            folderList.expandGroup(0);
        }
        folderList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView list, View v, int folderGroup, long id) {
                // The listener hears the folder selection first, then the clearing of the opening.
                // Returning false lets the inner list go on to expand or collapse the folder
                // itself.
                listener.selectOpening(groupPosition, childPosition);
                listener.clearSelectedOpening(folderKey, colorLabel);
                return false;
            }
        });
        folderList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView list, View v, int folderGroup, int position, long id) {
                listener.onChildSelected(list, v, groupPosition, childPosition, position);
                // position indexes the same key list that was handed to the inner adapter, so the
                // reported key is the tapped row's opening. Returning true marks the click as
                // handled.
                listener.selectChildByKey(list, v, colorLabel, folderKey,
                        (String) ((List) keysByChild.get(folderKey)).get(position));
                return true;
            }
        });
        return folderList;
    }

    /**
     * Measures its whole height, so that the expanded folder shows all its openings inside the
     * outer list's row.
     */
    static class FolderListView extends ExpandableListView {
        FolderListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
            // largest size it can carry. AT_MOST with that size lets the list measure every row
            // instead of fitting a bounded height and scrolling.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }
}
