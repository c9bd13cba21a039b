/*
 * Parses the keyboards XML resource into regions plus two lookup maps, one keyed by id and one by
 * language, and builds TypingKeyboard objects from that catalogue. The constructor parses right
 * away, and updateKeyboardList rebuilds all three collections. Static helpers fetch a drawable or
 * a color by name from another package's resources, using a local fallback resource when the name
 * can't be resolved. getSkins lists installed skin packages for selection.
 */
package com.welvavio.typingkeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class KeyboardManager {
	private Context mContext;
	
	private List<Region> mRegions;
	/**
	 * keyboardIds maps id to keyboard; keyboardLangs maps a language code to a keyboard, and a
	 * later keyboard with the same language replaces the earlier one.
	 */
	private Map<String, Keyboard> keyboardIds;
	private Map<String, Keyboard> keyboardLangs;
	
	public static class Keyboard {
		private String mName;	
		private String mLanguage;
		private String mId;
		private String mRegion;
		
		public Keyboard(String name, String language, String id, String region){
			mName = name;
			mLanguage = language;
			mId = id;
			mRegion = region;
		}
		
		public String getName() {
			return mName;
		}
		
		public String getLanguage() {
			return mLanguage;
		}
		
		public String getId() {
			return mId;
		}
		
		public CharSequence getRegion() {
			return mRegion;
		}
		
		@Override
		public String toString() {
			return mName;
		}
	}
	
	public static class Region {
		private String mName;
		private List<Keyboard> mKeyboards;
		
		public Region(String name) {
			mName = name;
			mKeyboards = new ArrayList<Keyboard>();
		}
		
		public void addKeyboard(Keyboard kb) {
			mKeyboards.add(kb);
		}
		
		/**
		 * Uses String.compareTo, so the order is case-sensitive and uppercase names sort before
		 * lowercase ones.
		 */
		public void sort() {
			Collections.sort(mKeyboards, new Comparator<Keyboard>() {
				public int compare(Keyboard a, Keyboard b) {
					return a.getName().compareTo(b.getName());
				}
			});
		}
		
		/**
		 * Returns the region's own list, so callers see later sorting and additions.
		 */
		public List<Keyboard> keyboards() {
			return mKeyboards;
		}
		
		public String getName() {
			return mName;
		}
	}
	
	public KeyboardManager(Context c) {
		mContext = c;
		mRegions = new ArrayList<Region>();
		keyboardIds = new HashMap<String, Keyboard>();
		keyboardLangs = new HashMap<String, Keyboard>();

		updateKeyboardList();
	}
	
	public void updateKeyboardList() {
		// Clearing first makes a repeated call rebuild the catalogue instead of adding duplicates.
		mRegions.clear();
		keyboardIds.clear();
		keyboardLangs.clear();
		
		XmlResourceParser parser = mContext.getResources().getXml(R.xml.keyboards);
		Region region = null;

		// Text from the id, lang and name child elements builds up in these strings, which are
		// reset at each keyboard start tag.
		String keyboard_lang = "";
		String keyboard_id = "";
		String keyboard_name = "";
		String name = "";
		
		try {
			for(int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {

				if(event == XmlResourceParser.START_TAG) {
					name = parser.getName();
					// A keyboard is attached to the Region most recently opened.
					if(parser.getName().equals("region")) {
						String region_name = parser.getAttributeValue(null, "name");
						region = new Region(region_name);
					}
					else if(name.equals("keyboard")) {
						keyboard_lang = "";
						keyboard_id = "";
						keyboard_name = "";						
					}
				}
				else if(event == XmlResourceParser.END_TAG) {
					name = parser.getName();
					if(name.equals("keyboard")) {
						// The keyboard is built at its end tag, once all its child text has been
						// collected.
						Keyboard keyboard = new Keyboard(keyboard_name, keyboard_lang, keyboard_id, region.mName);
						keyboardIds.put(keyboard_id, keyboard);
						// A keyboard with no lang can be found only by id.
						if(!keyboard_lang.equals(""))
							keyboardLangs.put(keyboard_lang, keyboard);
						region.addKeyboard(keyboard);
					}
					else if(name.equals("region")) {
						region.sort();
						// Regions with no keyboards are sorted but not kept.
						if(region.keyboards().size() > 0) {
							mRegions.add(region);
						}
					}
				}
				else if(event == XmlResourceParser.TEXT) {
					// name holds the most recent start or end tag, so each text event goes to the
					// field of the element it follows.
					if(name.equals("id"))
						keyboard_id += parser.getText();
					else if(name.equals("lang"))
						keyboard_lang += parser.getText();
					else if(name.equals("name"))
						keyboard_name += parser.getText();
				}
			}
		}
		catch(XmlPullParserException e) {
			e.printStackTrace();
		} 
		catch(IOException e) {
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// The parser is closed on every path, including after an exception.
			parser.close();
		}
	}
	
	public List<Region> getRegions() {
		return mRegions;
	}
	
	public TypingKeyboard getTypingKeyboard(String id, String skin, int height, float curve, boolean skipRow, boolean skipRowSwap) {
		Resources res = mContext.getResources();
		
		try {
			// A null id means the device-language default; the id is then looked up as an xml
			// resource name in this app's package.
			if(id == null)
				id = getDefaultKeyboardId();
			int kb_id = res.getIdentifier(id, "xml", mContext.getPackageName());
			return new TypingKeyboard(mContext, res, skin, id, kb_id, height, curve, skipRow, skipRowSwap);
		}
		catch(Resources.NotFoundException e){
			// If Resources.NotFoundException escapes, the keyboard is rebuilt once with the
			// default id.
			id = getDefaultKeyboardId();
			int kb_id = res.getIdentifier(id, "xml", mContext.getPackageName());
			return new TypingKeyboard(mContext, res, skin, id, kb_id, height, curve, skipRow, skipRowSwap);
		}
	}
	
	public Keyboard getKeyboard(String id) {
		return keyboardIds.get(id);
	}
	
	public boolean hasKeyboard(String id) {
		return keyboardIds.containsKey(id);
	}
	
	public String getDefaultKeyboardId() {
		// Takes the keyboard for the device locale's language, otherwise the one registered for
		// "en".
		Keyboard k = keyboardLangs.get(mContext.getResources().getConfiguration().locale.getLanguage());
		
		if(k == null)
			k = keyboardLangs.get("en");
		
		return k.getId();
	}

	/**
	 * An empty pkg uses the fallback directly; otherwise the drawable is looked up by name in that
	 * package, and an id of 0 (no such package or name) also falls back.
	 */
	public static Drawable getDrawableByName(Context cxt, String name, String pkg, Resources fallback, int fallback_id) {
  		Drawable drawable = null;
		if(pkg == "") {
			drawable = fallback.getDrawable(fallback_id);
		}
    	else {
    		Resources r = null;
    		try {
		    	PackageManager pm = cxt.getPackageManager();
                r = pm.getResourcesForApplication(pkg);
    		} catch (PackageManager.NameNotFoundException e) {}
    		
    		int id = 0;
    		if(r != null){
    			id = r.getIdentifier(name, "drawable", pkg);
    		}
    		
    		if(id == 0)
    			drawable = fallback.getDrawable(fallback_id);
    		else if (fallback_id != 0)
    			drawable = r.getDrawable(id);
    	}
		
		return drawable;
	}
	
	/**
	 * Same lookup as getDrawableByName, but for a color resource.
	 */
	public static int getColorByName(Context cxt, String name, String pkg, Resources fallback, int fallback_id) {
  		int color = 0;
		if(pkg == "") {
			color = fallback.getColor(fallback_id);
		}
    	else {
    		Resources r = null;
    		try {
		    	PackageManager pm = cxt.getPackageManager();
                r = pm.getResourcesForApplication(pkg);
    		} catch (PackageManager.NameNotFoundException e) {}
    		
    		int id = 0;
    		if(r != null)
    			id = r.getIdentifier(name, "color", pkg);

    		if(id == 0)
    			color = fallback.getColor(fallback_id);
    		else
    			color = r.getColor(id);
    	}
		
		return color;
	}

	public class Skins {
		public CharSequence[] skinIds;
		public CharSequence[] skinNames;
	}
	
	public Skins getSkins() {
    	PackageManager pm = mContext.getPackageManager();

        Intent intent = new Intent("com.betterandroid.betterkeyboard.skins");
        List<ResolveInfo> skinApps = pm.queryIntentActivities(intent, 0);
        // Index 0 is a "None" entry with an empty id, so each installed skin sits one slot after
        // its position in skinApps.
        CharSequence[] skinIds = new CharSequence[skinApps.size()+1];
        CharSequence[] skinNames = new CharSequence[skinApps.size()+1];
                
		skinIds[0] = "";
		skinNames[0] = "None";
        
        int i = 1;
        for (ResolveInfo ri : skinApps) {
        	ActivityInfo info = ri.activityInfo;
        	String pname = info.packageName;
        	skinIds[i] = pname;
        	String name = info.applicationInfo.name;
        	if(name == null)
        		name = pname.substring(pname.lastIndexOf('.') + 1, pname.length());
        	skinNames[i] = name;
        	++i;
        }
        
        Skins s = new Skins();
        s.skinIds = skinIds;
        s.skinNames = skinNames;
        
        return s;
	}
}
