// Stand-in for the web-bean UI framework's (server core) web bean: a node of a page's tree, initialized from a
// property object, parsed from the posted request and rendered to HTML.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.WebException;

public interface WebBean {
    String getName();

    void setName(String name);

    String getId();

    Context getContext();

    void initialize(Context context, Object propertyObject) throws InitializationException;

    void parse(Context context, Object propertyObject) throws WebException;

    void render(StringBuilder out);

    void setCaption(String caption);

    /** The data type the bean shows its value in (null: plain text). */
    com.ixretia.web.webbean.datatype.DataType getDataType();

    /** Whether the last parse changed the bean's value (or a child's). */
    boolean isChanged();

    /** The bean's text "<name>.<suffix>" of the resource bundle (resName the name), null without one. */
    String getResource(String resName, String suffix);

    /** The text "<taskName>.<resName>.<suffix>" of the resource bundle, null without one. */
    String getResource(String taskName, String resName, String suffix);

    void addWebBean(WebBean bean);

    /** The child beans, in order. */
    java.util.List getChildList();

    /** A copy with its own list of children (the children themselves are shared). */
    Object clone() throws CloneNotSupportedException;
}
