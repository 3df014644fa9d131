/*
 * Builds a two-level expandable room list. Each top-level room is a group; its type id is resolved
 * to a RoomType name, and if mLevel2Rooms holds a list under that name the group stands for all
 * rooms of that type, labelled with the name plus "s" and with those rooms as children. Otherwise
 * the group is the single room itself, shown by its own name and with no children. Each group and
 * child call makes a new RoomTypesTableHelper and repeats this lookup.
 */
package com.cynevio.mobile.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevio.mobile.R;
import com.cynevio.mobile.data.RoomTypesTableHelper;
import com.cynevio.mobile.data.dto.RoomType;
import com.cynevio.mobile.domain.PropertyRoom;
import com.cynevio.mobile.misc.Log;

import java.util.HashMap;
import java.util.List;

public class RoomListAdapter extends BaseExpandableListAdapter {
    private List<PropertyRoom> mLevel1Rooms;
    private HashMap<String, List<PropertyRoom>> mLevel2Rooms;
    private Context mContext;

    /**
     * The map is keyed by room type name, not type id, so every method resolves the type before
     * reading it.
     */
    public RoomListAdapter(Context context, List<PropertyRoom> level1Rooms, HashMap<String, List<PropertyRoom>> level2Rooms) {
        mContext = context;
        mLevel1Rooms = level1Rooms;
        mLevel2Rooms = level2Rooms;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object childName = null;

        RoomTypesTableHelper rth = new RoomTypesTableHelper();
        RoomType rt = rth.getById(mLevel1Rooms.get(groupPosition).getType());
        String key = rt.name;
        // With a null type name the child stays null, and getChildView then shows it as empty
        // text.
        if (key != null) {
            List<PropertyRoom> typeRooms = mLevel2Rooms.get(key);
            childName = typeRooms.get(childPosition).getName();
        }

        return childName;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        RoomTypesTableHelper rth = new RoomTypesTableHelper();
        RoomType rt = rth.getById(mLevel1Rooms.get(groupPosition).getType());
        String key = rt.name;
        List<PropertyRoom> typeRooms = mLevel2Rooms.get(key);
        return typeRooms.get(childPosition).getRowId();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_level_2, null);
        }

        TextView childNameView = (TextView) convertView.findViewById(R.id.level2Name);
        childNameView.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int childCount = 0;

        RoomTypesTableHelper rth = new RoomTypesTableHelper();
        RoomType rt = rth.getById(mLevel1Rooms.get(groupPosition).getType());
        String key = rt.name;
        // Returns 0 both for a type without a name and for a type with no child list, so
        // single-room groups have no children.
        if (key != null && mLevel2Rooms.get(key) != null) {
            childCount = mLevel2Rooms.get(key).size();
        }

        return childCount;
    }

    private class RoomListItem {
        boolean group;
        String name;
        String type;
    }

    /**
     * Example: a room whose type resolves to "Bedroom", with two rooms stored under "Bedroom",
     * becomes a group labelled "Bedrooms" with two children; a room whose type name has no entry
     * is shown under its own name.
     */
    @Override
    public RoomListItem getGroup(int groupPosition) {
        RoomListItem rli = new RoomListItem();

        PropertyRoom pr = mLevel1Rooms.get(groupPosition);

        rli.type = pr.getType();
        RoomTypesTableHelper rth = new RoomTypesTableHelper();
        try {
            RoomType rt = rth.getById(pr.getType());

            if (mLevel2Rooms.get(rt.name) != null) {
                rli.group = true;
                rli.name = rt.name + "s";
            } else {
                rli.group = false;
                rli.name = pr.getName();
            }
        } catch (Exception e) {
            Log.e(e);
        }

        return rli;
    }

    @Override
    public int getGroupCount() {
        return mLevel1Rooms.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Type groups get -1 and single rooms their own row id; hasStableIds returns false, so
        // these ids are not treated as stable.
        long groupId = -1;

        PropertyRoom room = mLevel1Rooms.get(groupPosition);

        RoomTypesTableHelper rth = new RoomTypesTableHelper();
        RoomType rt = rth.getById(room.getType());

        if (mLevel2Rooms.get(rt.name) == null) {
            groupId = room.getRowId();
        }

        return groupId;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        RoomListItem rli = getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_level_1, null);
        }

        TextView groupNameView = (TextView) convertView.findViewById(R.id.level1Name);

        groupNameView.setText(rli.name);

        ImageView iv = (ImageView) convertView.findViewById(R.id.icon);

        Resources resources = mContext.getResources();
        // The drawable name is built from the type, so a type of 4 looks for room_type_4;
        // getIdentifier returns 0 when no such drawable exists, and the icon is then left as it
        // was, which on a recycled view is the previous group's icon.
        int resourceId = resources.getIdentifier("room_type_" + rli.type, "drawable", mContext.getPackageName());
        if (resourceId > 0) {
            iv.setImageDrawable(resources.getDrawable(resourceId));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
