// Stand-in for the web-bean UI framework's (server core) sorted list: the rows ordered by a property (the default
// sorting field) of the elements.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class SortedGroupList extends GroupList {
    private String sortingField;

    public SortedGroupList(Context context) { super(context); }

    public void setDefaultSortingField(String field) { sortingField = field; }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        super.initializeBean(context, propertyObject);
        if (sortingField == null) return;
        rows.sort((a, b) -> {
            try {
                Object x = getProperty(a, sortingField), y = getProperty(b, sortingField);
                return String.valueOf(x).compareTo(String.valueOf(y));
            } catch (InitializationException e) {
                return 0;
            }
        });
    }
}
