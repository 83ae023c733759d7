/*
 * Builds and renders the navigation drawer rows. reload rebuilds the list in a fixed order: an
 * optional upgrade row, home, dictionary, an optional contents row, favorites, recent, a
 * separator, word of the day, invite, settings, another separator, help and about. Each row
 * carries a numeric code that is its item id and picks its icon. getView inflates every row fresh
 * and colors the selected position.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.AppResources.Layouts;
import com.fenlerel.msdict.viewer.AppResources.Strings;
import com.fenlerel.msdict.viewer.AppResources.ViewIds;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.e.DrawableStyles;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private List<ListEntry> items;
    private Context context;
    /**
     * Set by addPremiumItem and read by getView for the row coded 104; it keeps its last value
     * when that row is not added.
     */
    private String premiumLabel;
    /**
     * Only stored; setting it does not refresh the list.
     */
    private int selectedPosition;

    /**
     * Fills the list at once, unlike the two-argument constructor, which uses the given list until
     * reload replaces it.
     */
    public DrawerAdapter(Context context) {
        this(context, new ArrayList<ListEntry>());
        reload();
    }

    public DrawerAdapter(Context context, List<ListEntry> items) {
        this.items = items;
        this.context = context;
    }
    
    private void addDictionaryItem(DictionaryManager dicMgr) {
        String title = dicMgr.getStoreTitle();
        // Falls back to the generic label when the store has no title.
        if (title == null) {
            title = getString(Strings.drawer_dictionary);
        }

        ItemEntry item = new ItemEntry(title, 0, 101);
        items.add(item);
    }
    
    private void addPremiumItem(boolean isRegistered, boolean isSubscribed, DictionaryManager dicMgr) {
        // The second dictionary is unlockable when it is enabled and the user is neither premium
        // nor subscribed; with fewer than two dictionaries this stays false.
        boolean isAmericanHeritageRegistrable = false;
        if (dicMgr.getDictionaries().length > 1) {
            isAmericanHeritageRegistrable = !MSDictApp.isPremiumUser(context) && !MSDictApp.isSubscribedUser(context) && dicMgr.getDictionaries()[1].isEnabled();
        }

        // The row appears for users neither registered nor subscribed, on WordNet without premium,
        // or when the second dictionary is unlockable.
        if ((!isRegistered && !isSubscribed)
                || (MSDictApp.isWordNet(context) && !BillingManager.checkPremium(context))
                || isAmericanHeritageRegistrable) {

            // Each later check overwrites the label, so the last match wins: with both paid mode
            // and isAmericanHeritageFree true, the thesaurus label is shown.
            premiumLabel = getString(Strings.drawer_get_full);
            
            if (dicMgr.isPaidMode()) {
                premiumLabel = getString(Strings.drawer_go_premium);
            }
            
            if(MSDictApp.isCollinsFreemium(context)) {
                premiumLabel = getString(Strings.menu_premium_upgrade);
            }
            
            if (MSDictApp.isWordNet(context)) {
                premiumLabel = getString(Strings.drawer_go_premium);
            }
            
            if (MSDictApp.isAmericanHeritageFree(context)) {
                premiumLabel = getString(Strings.menu_get_thesaurus_ah);
            }
            
            ItemEntry item = new ItemEntry(premiumLabel, 0, 104);
            items.add(item);
        }
    }
    
    private void addContentsItem(DictionaryManager dicMgr) {
        // The contents row is shown only when the store reports itself dirty.
        if (dicMgr.isStoreDirty()) {
            ItemEntry item = new ItemEntry(getString(Strings.drawer_contents),
                    0, 102);
            items.add(item);
        }
    }
    
    private void addAboutItem() {
        ItemEntry item = new ItemEntry(getString(Strings.drawer_about), 0,
                503);
        items.add(item);
    }
    
    private void addFavoritesItem() {
        ItemEntry item = new ItemEntry(getString(Strings.drawer_favorites),
                0, 202);
        items.add(item);
    }
    
    private void addHelpItem() {
        ItemEntry item = new ItemEntry(getString(Strings.drawer_help), 0,
                502);
        items.add(item);
    }

    private void addHomeItem() {
        ItemEntry item = new ItemEntry(getString(Strings.drawer_home),
                0, 100);
        items.add(item);
    }

    private void addInviteItem() {
        ItemEntry item = new ItemEntry(getString(Strings.invite_friends), 0,
                402);
        items.add(item);
    }
    
    private void addRecentItem() {
        ItemEntry item = new ItemEntry(getString(Strings.drawer_recent),
                0, 201);
        items.add(item);
    }
    
    private void addSeparator() {
        // Separators are header rows with an empty title and code 0, so both share id 0.
        HeaderEntry separator = new HeaderEntry("", 0);
        items.add(separator);
    }

    private void addWordOfDayItem()
    {
        ItemEntry item = new ItemEntry(getString(Strings.drawer_word_day), 0,
                301);
        items.add(item);
    }

    private void addSettingsItem() {
        ItemEntry item = new ItemEntry(getString(Strings.drawer_settings), 0,
                501);
        items.add(item);
    }
    
    public void reload() {
        DictionaryManager dicMgr = DictionaryManager
                .getInstance(context);
        
        boolean isRegistered = MSDictApp.isRegisteredUser(context);
        boolean isSubscribed = MSDictApp.isSubscribedUser(context);
        
        // A fresh list per call means repeated reloads do not stack duplicate rows.
        items = new ArrayList<ListEntry>();

        addPremiumItem(isRegistered, isSubscribed, dicMgr);
        addHomeItem();
        addDictionaryItem(dicMgr);
        addContentsItem(dicMgr);
        addFavoritesItem();
        addRecentItem();
        addSeparator();
        
        addWordOfDayItem();
        addInviteItem();
        addSettingsItem();
        
        addSeparator();
        
        addHelpItem();
        addAboutItem();

        this.notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((ListEntry) getItem(position)).getViewType();
    }
    
    /**
     * True only for row 0 when the bulk promotion is due and the dark theme is active.
     */
    private boolean isPromoVisible (int position, View convertView ) {
        return (position == 0 && Notificator.shouldShowBulkPromo(convertView.getContext()) && BaseThemedActivity.isDarkTheme(convertView.getContext()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ListEntry rowItem = (ListEntry) getItem(position);

        int resourceId = Layouts.drawer_list_item;
        String title = rowItem.getLabel();
        
        switch (rowItem.getType()) {
        case TYPE_ITEM:
            resourceId = Layouts.drawer_list_item;
            
            if (rowItem.getViewType() == 104) {
                title  = premiumLabel;
            }
            
            break;
        case TYPE_HEADER:
            resourceId = Layouts.drawer_list_separator; 
            break;
        }
        
        // A new view is inflated on every call; convertView is not reused.
        convertView = inflater.inflate(resourceId, parent, false);
        // Separators are made inert so they cannot be focused or tapped.
        if(rowItem.getType().equals(ListEntry.ItemType.TYPE_HEADER)){
        	convertView.setEnabled(false);
        	convertView.setFocusable(false);
        	convertView.setClickable(false);
        } else {
        	TextView txtTitle = (TextView) convertView.findViewById(ViewIds.drawer_title);
        	TextView txtPromo = (TextView) convertView.findViewById(ViewIds.textGoPremiumOff);
        	ImageView imgIcon = (ImageView) convertView.findViewById(ViewIds.drawer_icon);
        	if ( txtTitle != null ) {
	            txtTitle.setText(title);
	
	            // Row 0 is bold; it is the upgrade row when present, otherwise home.
	            if ( position == 0 ) {
	            	txtTitle.setTypeface(null, Typeface.BOLD);
	            }
	            
	            // Selection coloring is skipped only for row 0 while the bulk promotion is due in
	            // a light theme, leaving the layout's own text color. In the dark theme
	            // isPromoVisible lets row 0 through.
	            if (position != 0 || !Notificator.shouldShowBulkPromo(convertView.getContext()) || isPromoVisible(position, convertView)) {
	            	if ( position == getSelectedPosition() ) {
	            		// The cast requires the adapter's context to be an Activity.
	            		txtTitle.setTextColor(DrawableStyles.getDrawerTextSelectedColor((Activity)context));
	            		if ( imgIcon != null )
	            			imgIcon.setSelected( true );
	            	} else {
	            		txtTitle.setTextColor(DrawableStyles.getDrawerTextColor((Activity)context));
	            		if ( imgIcon != null )
	            			imgIcon.setSelected( false );
	            	}
	            }
        	}
            
            if ( imgIcon != null ) 
        	    imgIcon.setImageDrawable(DrawableStyles.getDrawerIcon((Activity)context, rowItem.getViewType()));
        }
        return convertView;
    }

}
