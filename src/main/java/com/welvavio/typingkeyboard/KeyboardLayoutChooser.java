/*
 * Activity for ordering, adding and removing the keyboard layouts shown in a drag-sort list.
 * onResume fills the list from the "pref_layouts" preference, or from the settings defaults when
 * that preference is empty. onPause writes the list back as ids joined by semicolons. New layouts
 * are added through two dialogs, first a region and then a keyboard within it. The adapter is the
 * shared state that every step reads or changes.
 */
package com.welvavio.typingkeyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.welvavio.typingkeyboard.KeyboardManager.Keyboard;
import com.welvavio.typingkeyboard.KeyboardManager.Region;

import java.util.List;

public class KeyboardLayoutChooser extends Activity {
	/**
	 * The adapter's order is exactly the order saved in onPause.
	 */
	private ArrayAdapter<Keyboard> mAdapter;
	private KeyboardManager mManager;
	private SharedPreferences mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.keyboard_layout_chooser);
		
	    DragSortListView dslv = findViewById(R.id.list);
	    
	    mManager = new KeyboardManager(this);
	    
	    // TODO: put controller stuff in xml
	    DragSortController controller = new DragSortController(dslv);

	    // mode values as defined by DragSortController
	    controller.setRemoveMode(DragSortController.CLICK_REMOVE);
	    // Drags start only from the handle view, and a tap on the remove view removes the row.
	    controller.setDragHandleId(R.id.drag_handle);
	    controller.setClickRemoveId(R.id.remove);
	    controller.setRemoveEnabled(true);
	    controller.setSortEnabled(true);
	    controller.setDragInitMode(DragSortController.ON_DRAG);

	    
	    // The controller has to be both the touch listener and the float view manager for drags to
	    // be detected and drawn.
	    dslv.setOnTouchListener(controller);
	    dslv.setFloatViewManager(controller);
	    dslv.setDragEnabled(true);
	    
	    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
		mAdapter = new KeyboardLayoutAdapter(this, R.layout.keyboard_layout_listitem, R.id.name);
		dslv.setAdapter(mAdapter);

	    DragSortListView.DropListener dropListener =
	            new DragSortListView.DropListener() {
	                @Override
	                public void drop(int from, int to) {
	                	// A move is a remove followed by an insert at the target index: from 0 to
	                	// 2 in [A,B,C] gives [B,C] and then [B,C,A].
	                	if(from != to){
		                    Keyboard item = mAdapter.getItem(from);
		                    mAdapter.remove(item);
		                    mAdapter.insert(item, to);
	                	}
	                }
	            };
	    dslv.setDropListener(dropListener);

	    DragSortListView.RemoveListener removeListener =
	            new DragSortListView.RemoveListener() {
	                @Override
	                public void remove(int which) {
	                	// With only one row left the removal is refused, so the list never becomes
	                	// empty.
	                	if (mAdapter.getCount() > 1 ){
	                        mAdapter.remove(mAdapter.getItem(which));
	                	}else{
	                		//cant delete last item, refresh the list
	                		mAdapter.notifyDataSetChanged();	 
	                	}
	                    
	                }
	            };
	    dslv.setRemoveListener(removeListener);
	
	    TextView add_layout = findViewById(R.id.add_layout);
	    add_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegionList();				
			}
		});
	}
	
	private void showRegionList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Only regions that have at least one keyboard are listed, because KeyboardManager keeps
	    // no empty regions.
	    final List<Region> regions = mManager.getRegions();

	    String[] region_names = new String[regions.size()];
	    
	    for(int i = 0; i < regions.size(); ++i) {
	    	region_names[i] = regions.get(i).getName();
	    }
	    
		builder.setItems(region_names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes region_names, and those names were built in the same order as
				// regions, so the same index picks the region.
				showLayoutList(regions.get(which));
			}
		});
		builder.setTitle(R.string.choose_region);
		builder.show();
	}

	private void showLayoutList(final Region region) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final List<Keyboard> keyboards = region.keyboards();
		
		String[] keyboard_names = new String[keyboards.size()];
		
	    for(int i = 0; i < keyboards.size(); ++i) {
	    	keyboard_names[i] = keyboards.get(i).getName();
	    }

	    builder.setItems(keyboard_names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The keyboard is appended to the end of the list and gets saved on the next
				// onPause.
				mAdapter.add(keyboards.get(which));
			}
		});
		builder.setTitle(R.string.choose_keyboard);
		builder.show();
	}
	
	/**
	 * Each row shows the keyboard name in R.id.name and its region in R.id.region.
	 */
	class KeyboardLayoutAdapter extends ArrayAdapter<Keyboard> {
		
		public KeyboardLayoutAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
			if(parent == null){
				return null;
			}
			
            // The superclass inflates or reuses the row and fills R.id.name from
            // Keyboard.toString, which is the name.
            ViewGroup v = (ViewGroup) super.getView(position, convertView, parent);
            if (v == null) {
                return null;
            }

            TextView text = v.findViewById(R.id.region);
            text.setText(getItem(position).getRegion());
            return v;
        }
	}
	
	@Override
	protected void onPause() {
		// An empty list leaves the stored preference untouched; ids "a" and "b" are saved as
		// "a;b". commit writes synchronously, before the activity pauses.
		if (!mAdapter.isEmpty()){
			StringBuilder layouts_string = new StringBuilder(mAdapter.getItem(0).getId());
			for(int i = 1; i < mAdapter.getCount(); ++i) {
				layouts_string.append(";").append(mAdapter.getItem(i).getId());
			}
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("pref_layouts", layouts_string.toString());
			edit.commit();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		String layout_string = mPrefs.getString("pref_layouts", null);
		String[] layouts;
		if(layout_string == null || layout_string.equals(""))
			layouts = TypingKeyboardSettings.initLayouts(mPrefs, mManager);
		else
			layouts = layout_string.split(";");
			
		// The adapter is cleared first so that each resume does not add the layouts a second time.
		mAdapter.clear();
		
		for(String l : layouts) {
			Keyboard k = mManager.getKeyboard(l);
			// Stored ids that are no longer in the catalogue are skipped.
			if(k != null) {
				mAdapter.add(k);
			}
		}
		
		super.onResume();
	}
}
