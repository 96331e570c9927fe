// Stand-in for the web-bean UI framework's (server core) conditional bean: shows its true bean or its false bean by
// the boolean condition property of the object it is initialized with (e.g. a list's row).
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.WebException;

public class ConditionalWebBean extends WebBeanImpl {
    private String conditionProperty;
    private WebBean trueWebBean, falseWebBean, active;

    public ConditionalWebBean(Context context) { super(context); }

    public void setConditionProperty(String conditionProperty) { this.conditionProperty = conditionProperty; }

    public void setTrueWebBean(WebBean trueWebBean) { this.trueWebBean = trueWebBean; }

    public void setFalseWebBean(WebBean falseWebBean) { this.falseWebBean = falseWebBean; }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        Object condition = propertyObject == null ? null : getProperty(propertyObject, conditionProperty);
        active = Boolean.TRUE.equals(condition) || "true".equals(String.valueOf(condition)) ? trueWebBean : falseWebBean;
        if (active != null) active.initialize(context, propertyObject);
    }

    public void parse(Context context, Object propertyObject) throws WebException {
        if (active != null) active.parse(context, propertyObject);
    }

    public void render(StringBuilder out) {
        if (active instanceof WebBeanValue) ((WebBeanValue) active).renderValue(out);
        else if (active != null) active.render(out);
    }
}
