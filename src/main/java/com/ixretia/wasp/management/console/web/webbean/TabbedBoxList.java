/*
 * A tabbed box whose value is a collection holding one element per tab, in the same order as the
 * tabs. During initialization it restores the saved state, makes sure a tab is active and then
 * passes on only the element that belongs to the active tab, so the base TabbedBox initializes
 * that tab with its own data.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.TabbedBox;
import com.ixretia.web.webbean.WebBean;

import java.util.Collection;
import java.util.Iterator;

/**
 * Tabbed Box list implementation.
 */
public class TabbedBoxList extends TabbedBox {
    
    protected static Category cat = Category.getCategory(TabbedBoxList.class.getName());
    
    /**
     * Constructor.
     * @param anContext   
     */
    public TabbedBoxList(final Context anContext) {
        super(anContext);
        // Makes the box parse request input, so the active-tab parameter read in initializeBean
        // can take effect.
        setParseAble(true);
    }

    protected void initializeBean(final Context anContext, Object anValue) throws InitializationException {
        // Try to load corresponding active id from request
        String newTab = anContext.getParams().getParameter(getName() + ".activeTab");

        loadState();

        if (newTab == null) {
            loadState();
        }

        // Without a value, the tab state is still restored but no element is selected.
        if (anValue != null) {
            // set current tab to the first tab
            if (getActiveTab() == null) {
                // Falls back to the first tab; with no tabs, get(0) throws
                // IndexOutOfBoundsException.
                TabbedBoxItem firstItem = (TabbedBoxItem) getTabWebBeanList().get(0);
                setActiveTab(firstItem.getWebbean().getName());
            }

            // Pick the collection element that belongs to the active tab
            Iterator tabWebBeanListIterator = getTabWebBeanList().iterator();
            // Tabs and collection elements are walked in step. With tabs a, b, c, active tab b and
            // a collection [x, y, z], the loop stops with y as the value; if no tab matches, the
            // last pair's element is used.
            Iterator collectionIterator = ((Collection)anValue).iterator();
            while (tabWebBeanListIterator.hasNext()) {
                // A collection shorter than the tab list makes next() throw NoSuchElementException
                // before the tabs run out.
                anValue = collectionIterator.next();
                TabbedBoxItem actualTabItem = (TabbedBoxItem) tabWebBeanListIterator.next();
                WebBean actualTab = actualTabItem.getWebbean();
                if (actualTab.getName().equals(getActiveTab())) {
                    break;
                }
            }
        }

        // Passes the selected element rather than the whole collection.
        super.initializeBean(anContext, anValue);
    }

    public String getName() {
        return super.getName();
    }
}
