/*
 * Shows one of two configured child beans depending on a property of its property object. A
 * Boolean value picks the true or false bean directly. Any other value picks the true bean only
 * when it equals conditionValue. With no condition property, or with a non-Boolean value and no
 * conditionValue, no child is added.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.util.PropertyAccessException;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanImpl;

public class ConditionalWebBean extends WebBeanImpl
{
  private String conditionProperty = null;
  private Object conditionValue = null;
  
  private WebBean trueWebBean = null;
  private WebBean falseWebBean = null;
  public ConditionalWebBean(Context context)
  {
    super(context);
  }
  
  protected void initializeBean(Context context, Object propertyObject) throws InitializationException
  {
    // A null argument falls back to the stored property object, and the result is stored back
    // before the condition is read.
    if(propertyObject == null)
      propertyObject = getPropertyObject();
    setPropertyObject(propertyObject);
    
    if(conditionProperty != null)
    {
      Object value = null;
      try
      {
        // A PropertyAccessException is swallowed and value stays null. With conditionValue set,
        // that counts as a mismatch: for example, conditionValue "x" and an unreadable property
        // select falseWebBean.
        value = context.getReflectionHelper().readPropertyObject(propertyObject, conditionProperty);
      }
      catch(PropertyAccessException exc)
      {
      }
      if(value != null && value instanceof Boolean)
      {
        if(((Boolean)value).booleanValue())
          addWebBean(trueWebBean);
        else
          addWebBean(falseWebBean);
      }
      else if(conditionValue != null)
      {
        if(conditionValue.equals(value))
          addWebBean(trueWebBean);
        else
          addWebBean(falseWebBean);
      }
      
      // Children are initialized only when a condition property is set.
      initializeChildrens(context, propertyObject);
    }
  }

  public String getConditionProperty()
  {
    return conditionProperty;
  }

  public void setConditionProperty(String conditionProperty)
  {
    this.conditionProperty = conditionProperty;
  }

  public Object getConditionValue()
  {
    return conditionValue;
  }

  public void setConditionValue(Object conditionValue)
  {
    this.conditionValue = conditionValue;
  }

  public WebBean getTrueWebBean()
  {
    return trueWebBean;
  }

  public void setTrueWebBean(WebBean trueWebBean)
  {
    this.trueWebBean = trueWebBean;
  }

  public WebBean getFalseWebBean()
  {
    return falseWebBean;
  }

  public void setFalseWebBean(WebBean falseWebBean)
  {
    this.falseWebBean = falseWebBean;
  }
  
  /**
   * Clones each branch bean that is present, so a copy does not share its true or false bean with
   * the original.
   */
  public Object clone() throws CloneNotSupportedException
  {
    ConditionalWebBean clone = (ConditionalWebBean)super.clone();
    if(falseWebBean != null)
      clone.setFalseWebBean((WebBean)falseWebBean.clone());
    if(trueWebBean != null)
      clone.setTrueWebBean((WebBean)trueWebBean.clone());
    return clone;
  }
}
