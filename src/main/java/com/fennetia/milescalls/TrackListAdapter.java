/*
 * Feeds an expandable list with three fixed groups of trips (this week, last week and earlier),
 * each held as a pair of a trip list and a distance total. Group rows show the period label with
 * the total converted to the preferred unit. Child rows fill in the description, relative date,
 * start and end times, distance, duration, pace and activity icons for one trip. A two-element
 * [group, child] selection is shared with the caller and matched against each child's position to
 * paint a highlight that depends on the theme.
 */
package com.fennetia.milescalls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TrackListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * 
	 * Type of time period. The numeric value also specifies the 
	 * display order in the list
	 *
	 */
	private enum Period {
		THIS_WEEK(0, R.string.thisWeek),
		LAST_WEEK(1, R.string.lastWeek),
		BEFORE(2, R.string.before);
		
		/**
		 * value is both the SparseArray key in groups and the group position, and getGroup indexes
		 * Period.values() with it, so declaration order must match these numbers.
		 */
		private final int value;
		private final int labelRes;
		
		Period(int value, int labelRes){
			this.value=value;
			this.labelRes=labelRes;
		}
	}
	
	private final int groupLayout;
	private final int childLayout;
	private final Activity activity;
	private final DateFormat timeFormat;
	/**
	 * Keyed by Period.value; first is the live trip list and second the raw total, which getGroup
	 * converts with UnitConverter.convertDistance.
	 */
	private final SparseArray<Pair<List<Trip>, Double>> groups = new SparseArray<Pair<List<Trip>, Double>>();
	private final int distanceUnit;
	private final int theme;
	
	/**
	 * Two-element [group, child] array compared by content in getChildView; it is stored and
	 * returned by reference, not copied.
	 */
	private int[] selection; 
	/**
	 * Negative indices never equal a real position, so this selection highlights no row.
	 */
	private static final int[] DEFAULT_SELECTION = new int[] {-1,-1};
	
	@SuppressLint("SimpleDateFormat")
	public TrackListAdapter(Activity main, Pair<List<Trip>, Double> thisWeek, 
			Pair<List<Trip>, Double> lastWeek, Pair<List<Trip>, Double> older, 
			int theme, int[] selection){
		
		this.selection=selection;
		// Choose correct styles for selected theme
		this.childLayout = theme<3 ? R.layout.list_item:R.layout.list_item_hipster_blue;
		this.groupLayout = theme<3 ? R.layout.list_group_item:R.layout.list_group_item_hipster_blue;
		this.theme=theme;
		activity = main;
		AppPreferences prefs = AppPreferences.getInstance(main);
		// Read once here; child rows use this cached unit, while getGroup reads the preference
		// again on each call.
		final int unit = prefs.getMeasureUnit();
		distanceUnit = unit;
		// Initialise groups with their trips and totals
		groups.put(Period.THIS_WEEK.value, thisWeek);
		groups.put(Period.LAST_WEEK.value, lastWeek);
		groups.put(Period.BEFORE.value, older);
		
		
		// Follows the device's 12 or 24 hour setting and formats the start and end times of child
		// rows.
		timeFormat = android.text.format.DateFormat.getTimeFormat(main);
		
	}
	
	/**
	 * Themes 1, 2 and 3 get fixed colours and any other value gets the grey default; the
	 * eight-digit strings carry a leading alpha byte, so those highlights are translucent, while
	 * the six-digit one is opaque.
	 */
	private int getSelectedColor() {
		
		final String color;
		switch(theme){
		case 1: color="#226698FF";
				break;
		case 2: color="#22736F6E";
				break;
		case 3: color="#ADDFFF";
				break;
		default:color="#77848482";
		}
		
		return Color.parseColor(color);
			
	}
	
	public int[] getSelected() {
		return selection;
	}
	
	/**
	 * groupPosition is used directly as the SparseArray key, which equals Period.value; a null
	 * list changes nothing, and an out-of-range position throws from List.remove.
	 */
	public void removeChild(int groupPosition, int position){
		final List<Trip> trips = groups.get(groupPosition).first;
		if (trips!=null){
			trips.remove(position);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Set totals for all groups before initialising list again
	 *  @param thisWeek total distance for this week
	 *  @param lastWeek total distance for last week
	 *  @param older total distance before these two weeks
	 */
	public void setTotals(double thisWeek, double lastWeek, double older){
		// Pair is immutable, so each group is replaced by a new pair that keeps its trip list; no
		// notifyDataSetChanged is issued here, so the caller must refresh the list.
		groups.put(Period.THIS_WEEK.value, Pair.create(groups.get(Period.THIS_WEEK.value).first, thisWeek));
		groups.put(Period.LAST_WEEK.value, Pair.create(groups.get(Period.LAST_WEEK.value).first, lastWeek));
		groups.put(Period.BEFORE.value, Pair.create(groups.get(Period.BEFORE.value).first, older));
	}
	
	/**
	 * Method to select an item pointed by [groupindex, childindex] and refresh list
	 * @param ind pointer to list item
	 */
	public void setSelected(final int[] ind) {
		selection=ind;			
		Log.e("err","ind:"+ (selection==null ? null:selection[0]+","+selection[1]));
		// Redraws so the highlight moves to the new position.
		notifyDataSetChanged();

	}
	
	public void clearSelection() {
		setSelected(DEFAULT_SELECTION);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).first.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is just the index; hasStableIds returns false, so ids are not relied on across
		// data changes.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		
		// convertView is ignored and each call inflates a fresh row, so GONE states set below
		// never carry over to another trip.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(childLayout, null);
		
		// Highlight selected item
		final int[] pos = {groupPosition,childPosition};
		// For example, selection {1,2} highlights the third trip of last week; a null selection
		// matches no row.
		if (Arrays.equals(pos,selection)) v.setBackgroundColor(getSelectedColor());
		
		try {
			
			final Trip listItem = (Trip) getChild(groupPosition, childPosition);
				
			// Description
			TextView descCtrl = v.findViewById(R.id.descriptionTxt);
			final String description = listItem.getDescription();
			
			// A null or empty description hides the field rather than showing a blank line.
			if (description==null || description.length()<=0) descCtrl.setVisibility(View.GONE);
			else descCtrl.setText(description);
			
			// Date
			final TextView dateCtrl = v.findViewById(R.id.descriptionDate);
			// Relative to the current time, e.g. a span of a few days ago.
			final CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(listItem.getReferenceTime());
			dateCtrl.setText(activity.getString(R.string.dateString, relativeDate));
			
			// Start and end time
			final TextView timeCtrl = v.findViewById(R.id.descriptionTime);
			// The range appears only when both times are positive and differ; readTrack sets the
			// start equal to the reference time when the start column is null, which hides this
			// field.
			if (listItem.getStartTime()<=0 || listItem.getReferenceTime()<=0 || 
					listItem.getStartTime()==listItem.getReferenceTime())
				timeCtrl.setVisibility(View.GONE);
			else
				timeCtrl.setText(
					activity.getString(R.string.timeString, 
							timeFormat.format(new Date(listItem.getStartTime())), 
							timeFormat.format(new Date(listItem.getReferenceTime()))));
			
			// Distance travelled
			TextView distCtrl = v.findViewById(R.id.descriptionKm);
			
			final float distanceInMeters = listItem.getDistance();
			
			// The trip distance is in meters and is converted with the unit cached at
			// construction.
			final double convertedDistance = UnitConverter.convertMeters(distanceInMeters, distanceUnit);
			final String formatedDistance = Utils.formatDistanceFull(convertedDistance,distanceUnit, activity);
			distCtrl.setText(formatedDistance);
			
			TextView timeEllapsedCtrl = v.findViewById(R.id.descriptionDuration);
			TextView avgPace = v.findViewById(R.id.descriptionAvg);
			
			final long duration = listItem.getElapsedTime();			
			// Duration and pace are shown or hidden together; onUpgrade stores 0 for older tracks,
			// which hides both.
			if(duration>0) {
				final String sTime = Utils.formatHoursMinutes(duration);			
				timeEllapsedCtrl.setText(activity.getString(R.string.duration,sTime));
				timeEllapsedCtrl.setVisibility(View.VISIBLE);
				avgPace.setVisibility(View.VISIBLE);
				avgPace.setText(Utils.averagePaceWithIcon(
						duration, listItem.getDistance(), distanceUnit,activity));
			} else {
				timeEllapsedCtrl.setVisibility(View.GONE);
				avgPace.setVisibility(View.GONE);
			}
			
			// Icon -- activity type
			final String key="img"+ActivityTypes.getActivityKey(listItem.getTrackIndex());
			int id = activity.getResources().getIdentifier(key, "id", 
					activity.getPackageName());
			final ImageView img = v.findViewById(id);
			img.setVisibility(View.VISIBLE);
			
			View icon = v.findViewById(R.id.img);
			// The shared img marker is shown only for stopped trips.
			if (listItem.isStopped()) icon.setVisibility(View.VISIBLE);
			else icon.setVisibility(View.GONE);
			
		} catch (Exception e) {
		}
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Reads the live list, so a removeChild is reflected at once.
		return groups.get(groupPosition).first.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		// Relies on values() order matching Period.value.
		Period period = Period.values()[groupPosition];
		final int strId = period.labelRes;
		final double distance = groups.get(groupPosition).second;
		
		// Convert the group total to the selected unit and format it with three decimals
		final int units = AppPreferences.getInstance(activity).getMeasureUnit();
		final double convertedDistance = UnitConverter.convertDistance(distance, units);
		
		final String formatedDistance = Utils.formatDistanceDecimals(convertedDistance,units,activity,3);

		
		// The title is the period label followed by the formatted total in parentheses;
		// getGroupView casts it back to String.
		return activity.getString(strId)+" ("+formatedDistance+")";
	}

	@Override
	public int getGroupCount() {
		// The constructor always puts three keys, so this is 3.
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		final String title = (String)getGroup(groupPosition);
		// Group rows reuse convertView because every field is rewritten below.
		if (convertView==null) {
			
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(groupLayout, null);
		}
		TextView txt = convertView.findViewById(R.id.listTitle);
		txt.setTypeface(null,Typeface.BOLD);
		txt.setText(title);
			
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected, so child clicks reach the list's listeners.
		return true;
	}
	
}
