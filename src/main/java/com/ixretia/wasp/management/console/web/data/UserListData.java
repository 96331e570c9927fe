/*
 * Serializable holder for a user search: the filter text and the user names it matched, with plain
 * accessors.
 */
package com.ixretia.wasp.management.console.web.data;

import java.io.Serializable;

public class UserListData implements Serializable{
    public String  searchFilter ;
    public String[] users;

    public UserListData(String searchFilter,String[] users )
    {
        this.searchFilter = searchFilter;
        this.users = users;
    }

    /**
     * Leaves both fields null until the setters are called.
     */
    public UserListData( )
    {

    }

    public String[] getUsers() {
        return users;
    }


    public void setUsers(String[] users) {
        this.users = users;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }


}
